/*
 * Receives a parsed BUS_RESULT chunk with one byte array per entry, or null when the count byte is
 * 0xFF.
 */
package communication.protocol;

public interface BusListener
{
  public void onBusResult(byte[][] result);
}
