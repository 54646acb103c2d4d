/*
 * For each VIDEO_BLOCK the reader fills the buffer from onVideoGetBlock and passes it to
 * onVideoSetBlock; it reads nothing for a null buffer.
 */
package communication.protocol;

/**
* Listener for the video capability
*/
public interface VideoListener
{
  public void onVideoConfig(int frameWidth, int pixelFormat, int frameRate);
  public void onVideoStart(int bufferLength);
  public void onVideoStop();
  public byte[] onVideoGetBlock();
  public void onVideoSetBlock(byte[] buffer);
}
