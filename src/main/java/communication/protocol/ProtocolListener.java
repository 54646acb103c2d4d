/*
 * Callbacks for session chunks; onChunk receives every chunk code before its specific callback
 * runs.
 */
package communication.protocol;

public interface ProtocolListener
{
  public void onChunk(int code);

  public void onPong();
  public void onPing();

  public void onSetup(int capabilityMask, int maxSpeed);
  public void onDisconnect();
}
