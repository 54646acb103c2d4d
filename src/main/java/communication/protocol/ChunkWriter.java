package communication.protocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writer for communication protocol
 */
public class ChunkWriter
{
  private volatile OutputStream output;

  private static int regaddr(int module, int register)
  {
    // Packs a 3-bit module and a 5-bit register into one byte, e.g. module 2, register 5 gives
    // 0x45.
    return ((module & 0x07) << 5) | (register & 0x1F);
  }
  
  private static byte[] word2bytes(int word)
  {
    byte[] buf2 = new byte[2];
    buf2[0] = (byte)(word & 0xFF);
    // Low byte first, and only the low 16 bits are kept, e.g. 0x1234 is sent as 0x34 then 0x12.
    buf2[1] = (byte)(word >> 8);
    return buf2;
  }
  
  /**
   * Detach output stream
   * @return the detached output stream
   */
  public OutputStream detachOutput()
  {
    OutputStream ret = this.output;
    this.output = null;
    return ret;
  }
  
  /**
   * Attach output stream
   * @param output {@code OutputStream} to write data to
   */
  public void attachOutput(OutputStream output)
  {
    this.output = output;
  }

  // Session functions
  /**
   * Write SETUP chunk
   * @param capabilityMask bitmask of the IOBox capabilities
   * @param maxSpeed maximum communication speed in bits per second
   * @throws IOException
   */
  public synchronized void sendSetup(int capabilityMask, int maxSpeed) throws IOException
  {
    this.output.write(Chunk.SETUP);
    this.output.write(capabilityMask);
    // Speed is sent in units of 9600 bit/s, rounded down, e.g. 115200 is sent as 12.
    this.output.write(maxSpeed / 9600);
    this.output.flush();
  }
  
  /**
   * Write PING chunk
   * @throws IOException
   */
  public synchronized void sendPing() throws IOException
  {
    this.output.write(Chunk.PING);
    this.output.flush();
  }
  
  /**
   * Write PONG chunk
   * @throws IOException
   */
  public synchronized void sendPong() throws IOException
  {
    this.output.write(Chunk.PONG);
    this.output.flush();
  }
  
  /**
   * Write DISCONNECT chunk 
   * @throws IOException
   */
  public synchronized void sendDisconnect() throws IOException
  {
    this.output.write(Chunk.DISCONNECT);
    this.output.flush();
  }

  // Internal functions
  /**
   * Write INTERNAL_READ1 chunk
   * @param module number of the IOBox module (or regs module)
   * @param register number of the internal register
   * @throws IOException
   */
  public synchronized void sendReadInternalReg1(int module, int register) throws IOException
  {
    this.output.write(Chunk.INTERNAL_READ1);
    this.output.write(regaddr(module, register));
    this.output.flush();
  }
  
  /**
   * Write INTERNAL_READ2 chunk
   * @param module number of the IOBox module (or regs module)
   * @param register number of the internal register
   * @throws IOException
   */
  public synchronized void sendReadInternalReg2(int module, int register) throws IOException
  {
    this.output.write(Chunk.INTERNAL_READ2);
    this.output.write(regaddr(module, register));
    this.output.flush();
  }
  
  /**
   * Write INTERNAL_READ3 chunk
   * @param module number of the IOBox module (or regs module)
   * @param register number of the internal register
   * @throws IOException
   */
  public synchronized void sendReadInternalReg3(int module, int register) throws IOException
  {
    this.output.write(Chunk.INTERNAL_READ3);
    this.output.write(regaddr(module, register));
    this.output.flush();
  }

  /**
   * Write INTERNAL_WRITE1 chunk
   * @param module number of the IOBox module (or regs module)
   * @param register number of the internal register
   * @param value to write
   * @throws IOException
   */
  public synchronized void sendWriteInternalReg1(int module, int register, int value) throws IOException
  {
    this.output.write(Chunk.INTERNAL_WRITE1);
    this.output.write(regaddr(module, register));
    this.output.write(value);
    this.output.flush();
  }
  
  /**
   * Write INTERNAL_WRITE2 chunk
   * @param module number of the IOBox module (or regs module)
   * @param register number of the internal register
   * @param value1 first byte of the value
   * @param value2 second byte of the value
   * @throws IOException
   */
  public synchronized void sendWriteInternalReg2(int module, int register, int value1, int value2)
     throws IOException
  {
    this.output.write(Chunk.INTERNAL_WRITE2);
    this.output.write(regaddr(module, register));
    this.output.write(value1);
    this.output.write(value2);
    this.output.flush();
  }
  
  /**
   * Write INTERNAL_WRITE3 chunk
   * @param module number of the IOBox module (or regs module)
   * @param register number of the internal register
   * @param value1 first byte of the value
   * @param value2 second byte of the value
   * @param value3 third byte of the value
   * @throws IOException
   */
  public synchronized void sendWriteInternalReg3(int module, int register, int value1, int value2, int value3)
     throws IOException
  {
    this.output.write(Chunk.INTERNAL_WRITE3);
    this.output.write(regaddr(module, register));
    this.output.write(value1);
    this.output.write(value2);
    this.output.write(value3);
    this.output.flush();
  }

  // Bus module functions
  /**
   * Write BUS_TRANSFER chunk
   * @param addr array of transfer addresses
   * @param readFlag true for read operation
   * @param data array of values for writing operations; for read operations
   * the first byte holds the number of bytes to read
   * @throws IOException
   */
  public synchronized void sendBusTransfer(int[] addr, boolean[] readFlag, byte[][] data)
      throws IOException
  {
    this.output.write(Chunk.BUS_TRANSFER);
    // Only the low 8 bits of the count are sent, so more than 255 addresses are cut short.
    final int n = addr.length & 0xFF; 
    this.output.write(n);
    for (int i = 0; i < n; i++)
    {
      // Address in the low 7 bits, with bit 7 set for a read.
      this.output.write((addr[i] & 0x7F) | (readFlag[i] ? 0x80 : 0));
      // A read sends its requested length from data[i][0]; a write sends the length of its data.
      final int m = readFlag[i] ? data[i][0] & 0xFF : data[i].length & 0xFF; 
      this.output.write(m);
      if (!readFlag[i])
      {
        this.output.write(data[i], 0, m);
      }
    }
    this.output.flush();
  }
  
  /**
   * Write BUS_PAUSE chunk
   * @param millisecs number of milliseconds to pause the bus (the maximum value is
   * 0xFFFF)
   * @throws IOException
   */
  public synchronized void sendBusPause(int millisecs) throws IOException
  {
    this.output.write(Chunk.BUS_PAUSE);
    // Unlike the other senders this does not flush, so the chunk may stay buffered until a later
    // write.
    this.output.write(word2bytes(millisecs));
  }
  
  // Video functions
  /**
   * Write VIDEO_CONFIG chunk
   * @param frameWidth in pixels must be divisible by 8
   * @param pixelFormat in the protocol's encoding
   * @param frameRate in frames/sec
   * @throws IOException
   */
  public synchronized void sendConfigVideo(int frameWidth, int pixelFormat, int frameRate) throws IOException
  {
    this.output.write(Chunk.VIDEO_CONFIG);
    // Width is sent in units of 8 pixels, e.g. 160 is sent as 20.
    this.output.write(frameWidth / 8);
    this.output.write(pixelFormat);
    this.output.write(frameRate);
    this.output.flush();
  }

  /**
   * Write VIDEO_START chunk
   * @param blockLength in bytes
   * @throws IOException
   */
  public synchronized void sendStartVideo(int blockLength) throws IOException
  {
    this.output.write(Chunk.VIDEO_START);
    this.output.write(word2bytes(blockLength));
    this.output.flush();
  }

  /**
   * Write VIDEO_STOP chunk
   * @throws IOException
   */
  public synchronized void sendStopVideo() throws IOException
  {
    this.output.write(Chunk.VIDEO_STOP);
    this.output.flush();
  }
  
  // File transfer functions
  /**
   * Write FILE_OPEN chunk
   * @param flags open flags
   * @param name full file name
   * @throws IOException
   */
  public synchronized void sendFileOpen(int flags, String name) throws IOException
  {
    // Uses the platform default charset.
    byte[] nameBytes = name.getBytes();
    this.output.write(Chunk.FILE_OPEN);
    this.output.write(flags);
    // Only the low 8 bits of the name length are written.
    this.output.write(nameBytes.length);
    this.output.write(nameBytes);
    this.output.flush();
  }

  /**
   * Write FILE_CLOSE chunk
   * @param token file or directory handle
   * @throws IOException
   */
  public synchronized void sendFileClose(int token) throws IOException
  {
    this.output.write(Chunk.FILE_CLOSE);
    this.output.write(token);
    this.output.flush();
  }
  
  /**
   * Write FILE_WRITE chunk
   * @param token file handle
   * @param data to write
   * @throws IOException
   */
  public synchronized void sendFileWrite(int token, byte[] data) throws IOException
  {
    this.output.write(Chunk.FILE_WRITE);
    this.output.write(token);
    this.output.write(word2bytes(data.length));
    this.output.write(data);
    this.output.flush();
  }

  /**
   * Write FILE_READ chunk
   * @param token file handle
   * @param size max data size to read
   * @throws IOException
   */
  public synchronized void sendFileRead(int token, int size) throws IOException
  {
    this.output.write(Chunk.FILE_READ);
    this.output.write(token);
    this.output.write(word2bytes(size));
    this.output.flush();
  }

  /**
   * Write FILE_FLUSH chunk
   * @param token file handle
   * @throws IOException
   */
  public synchronized void sendFileFlush(int token) throws IOException
  {
    this.output.write(Chunk.FILE_FLUSH);
    this.output.write(token);
    this.output.flush();
  }
  
  /**
   * Write DIR_NEXT chunk
   * @param token directory handle
   * @throws IOException
   */
  public synchronized void sendDirectoryNext(int token) throws IOException
  {
    this.output.write(Chunk.DIR_NEXT);
    this.output.write(token);
    this.output.flush();
  }
}
