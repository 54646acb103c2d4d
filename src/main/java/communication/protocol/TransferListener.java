/*
 * Callbacks for file and directory transfer chunks; ChunkReader delivers results, file data and
 * directory entries through the last three methods.
 */
package communication.protocol;

/**
 * Listener for the file transfer capability
 */
public interface TransferListener
{
  public void onTransferOpen(int flags, String name);
  public void onTransferClose(int token);
  public void onTransferWrite(int token, byte[] data);
  public void onTransferRead(int token, int size);
  public void onDirectoryNext();
  
  public void onTransferResult(int status, int token);
  public void onTransferData(int token, byte[] data);
  /**
   * The name arrives as up to 255 bytes and is decoded with the default charset.
   */
  public void onDirectoryEntry(int flags, String name, int token);
}
