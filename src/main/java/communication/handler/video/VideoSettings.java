/*
 * Frame size limits and pixel format codes for the video handler.
 */
package communication.handler.video;

public interface VideoSettings
{
  // Video frame sizes
  public static final int WIDTH_DEFAULT = 80;
  /**
   * VideoHandler derives height as width * 60 / 80, so width 160 gives 120.
   */
  public static final int HEIGHT_DEFAULT = 60;
  public static final int WIDTH_MAX = 160;
  public static final int HEIGHT_MAX = 120;

  // Video pixel format
  public static final int FMT_RGB656 = 0;
  public static final int FMT_RGB656_SMOOTH = 1;
}
