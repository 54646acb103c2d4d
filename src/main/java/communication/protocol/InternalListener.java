/*
 * Callbacks for internal register replies; each RegData value is an unsigned byte from 0 to 255.
 */
package communication.protocol;

public interface InternalListener
{
  public void onInternalWriteError();
  public void onInternalWriteOk();

  public void onInternalReadError();
  public void onInternalRegData1(int c1);
  public void onInternalRegData2(int c1, int c2);
  public void onInternalRegData3(int c1, int c2, int c3);
}
