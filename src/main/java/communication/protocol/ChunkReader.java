package communication.protocol;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reader for communication protocol
 */
public class ChunkReader
{
  private volatile InputStream input;

  private final byte[] buf1 = new byte[1];
  private final byte[] buf2 = new byte[2];
  private final byte[] buf3 = new byte[3];
  
  // callback interfaces (may be null)
  private ProtocolListener protocolListener;
  private InternalListener internalListener;
  private VideoListener videoListener;
  private TransferListener transferListener; 
  private BusListener busListener;
  
  /**
   * Listener for basic chunks
   * @param listener
   */
  public void setProtocolListener(ProtocolListener listener)
  {
    this.protocolListener = listener;
  }
  
  /**
   * Listener for the Internal module state
   * @param listener
   */
  public void setInternalListener(InternalListener listener)
  {
    this.internalListener = listener;
  }
  
  /**
   * Listener for the Video module 
   * @param listener
   */
  public void setVideoListener(VideoListener listener)
  {
    this.videoListener = listener;
  }
  
  /**
   * Listener for the file transfer capability
   * @param listener
   */
  public void setTransferListener(TransferListener listener)
  {
    this.transferListener = listener;
  }
  
  /**
   * Listener for the Bus module
   * @param listener
   */
  public void setBusListener(BusListener listener)
  {
    this.busListener = listener;
  }
  
  // Helper functions
  private static int unsigned(byte val)
  {
    return val & 0xFF;
  }

  /**
   * Joins two bytes little-endian, e.g. low 0x34 and high 0x12 give 0x1234.
   */
  private static int unsigned(byte low, byte high)
  {
    return (low & 0xFF) | ((high & 0xFF) << 8);
  }

  /**
   *  Flag used for exit from blocking read functions
   */
  private volatile boolean cancelled;
  private boolean useAvailable;
  
  // These functions must be called under reader lock
  /**
   * Read one byte from the input stream
   * @return the byte value or -1 in case of cancellation
   * @throws IOException
   */
  private int readByte() throws IOException
  {
    int r;
    // the stream is taken once, so a concurrent detach cannot null it between check and read
    InputStream in = this.input;
    
    // do not read if cancelled or detached
    if (this.cancelled || in == null) return -1;
    
    if (this.useAvailable)
    {
      // non-blocking read
      while (in.available() < 1)
      {
        // check if cancelled
        if (this.cancelled) return -1;
      }
    }
  
    // blocking read
    do
    {
      // check if cancelled
      if (this.cancelled) return -1;
    }
    while ((r = in.read()) < 0);
    
    return r;
  }
  
  /**
   * Read several bytes from the input stream
   * @param buf the array for input bytes
   * @return true if successful or false in case of cancellation
   * @throws IOException
   */
  private boolean readBytes(byte[] buf) throws IOException
  {
    // the stream is taken once, so a concurrent detach cannot null it between check and read
    InputStream in = this.input;

    // do not read if cancelled or detached
    if (this.cancelled || in == null) return false;
    
    if (this.useAvailable)
    {
      // non-blocking read
      while (in.available() < buf.length)
      {
        // check if cancelled
        if (this.cancelled) return false;
      }
    }

    // blocking read
    for (int c = 0; c < buf.length;)
    {
      // check if cancelled
      if (this.cancelled) return false;

      int r;
      // A read of zero or end of stream adds nothing and the loop retries; only cancellation
      // leaves early.
      if ((r = in.read(buf, c, buf.length - c)) > 0)
      {
        c += r;
      }
    }
    return true;
  }

  /**
   * Detach input stream and cancel reading
   * @return the detached input stream
   */
  public InputStream detachInput()
  {
    InputStream ret = this.input;
    // Cancels any read in progress before the stream goes, and the flag stays set until
    // attachInput clears it.
    this.cancelled = true;
    this.input = null;
    return ret;
  }
  
  /**
   * Attach input stream
   * @param input {@code InputStream} to read data from
   * @param useAvailable wait until {@code available()} reports enough bytes before reading
   */
  public void attachInput(InputStream input, boolean useAvailable)
  {
    // Clears cancellation after attaching, so reads start again on the new stream.
    this.input = input;
    this.useAvailable = useAvailable;
    this.cancelled = false;
  }
  
  /**
   * Cancel all current and future reading functions
   */
  public void cancel()
  {
    this.cancelled = true;
  }

  /**
   * Receive a chunk of data from the input stream
   * @return false if reading was cancelled or the disconnect chunk is received.
   * True indicates that chunk has been received and processed successfully.
   * @throws IOException
   */
  public synchronized boolean receiveChunk() throws IOException
  {
    int chunk = readByte();
    if (chunk < 0) return false;
    
    // Every chunk code is reported, including unknown ones that the default case ignores.
    if (this.protocolListener != null) this.protocolListener.onChunk(chunk);
    
    byte[][] bdata;
    byte[] tdata, ddata;
    
    switch (chunk)
    {
      // Common control chunks
      case Chunk.PING: 
        if (this.protocolListener != null) this.protocolListener.onPing();
        break;
      case Chunk.PONG:
        if (this.protocolListener != null) this.protocolListener.onPong();
        break;
      case Chunk.SETUP:
        if (!readBytes(this.buf2)) return false;
        if (this.protocolListener != null)
          this.protocolListener.onSetup(unsigned(this.buf2[0]), 9600 * unsigned(this.buf2[1]));
        break;
      case Chunk.DISCONNECT:
        if (this.protocolListener != null) this.protocolListener.onDisconnect();
        return false;
        
      // Video chunks
      case Chunk.VIDEO_CONFIG:
        if (!readBytes(this.buf3)) return false;
        if (this.videoListener != null)
          this.videoListener.onVideoConfig(8 * unsigned(this.buf3[0]), unsigned(this.buf3[1]), this.buf3[2]);
        break;
      case Chunk.VIDEO_START:
        if (!readBytes(this.buf2)) return false;
        if (this.videoListener != null)
          this.videoListener.onVideoStart(unsigned(this.buf2[0], this.buf2[1]));
        break;
      case Chunk.VIDEO_STOP:
        if (this.videoListener != null) this.videoListener.onVideoStop();
        break;
      case Chunk.VIDEO_BLOCK:
        if (this.videoListener != null)
        {
          // The block length is not in the chunk; it is the length of the buffer the listener
          // returns.
          byte[] buf = this.videoListener.onVideoGetBlock();
          // With no buffer or no listener the block data is not consumed and stays in the stream.
          if (buf != null)
          {
            if (!readBytes(buf)) return false;
            this.videoListener.onVideoSetBlock(buf);
          }
        }
        break;
        
      // Internal module chunks
      case Chunk.INTERNAL_READERR:
        if (this.internalListener != null)
          this.internalListener.onInternalReadError();
        break;
      case Chunk.INTERNAL_WRITEERR:
        if (this.internalListener != null)
          this.internalListener.onInternalWriteError();
        break;
      case Chunk.INTERNAL_WRITEOK:
        if (this.internalListener != null)
          this.internalListener.onInternalWriteOk();
        break;
      case Chunk.INTERNAL_DATA1:
        if (!readBytes(this.buf1)) return false;
        if (this.internalListener != null)
          this.internalListener.onInternalRegData1(unsigned(this.buf1[0]));
        break;
      case Chunk.INTERNAL_DATA2:
        if (!readBytes(this.buf2)) return false;
        if (this.internalListener != null)
          this.internalListener.onInternalRegData2(unsigned(this.buf2[0]), unsigned(this.buf2[1]));
        break;
      case Chunk.INTERNAL_DATA3:
        if (!readBytes(this.buf3)) return false;
        if (this.internalListener != null)
          this.internalListener.onInternalRegData3(unsigned(this.buf3[0])
              , unsigned(this.buf3[1]), unsigned(this.buf3[2]));
        break;
      
      // Bus module chunks
      case Chunk.BUS_RESULT:
        int n = readByte();
        if (n < 0) return false;
        bdata = null;
        // A count of 0xFF reads no results and passes null to the listener.
        if (n < 0xFF)
        {
          bdata = new byte[n][];
          for (int i = 0; i < n; i++)
          {
            int m = readByte();
            if (m < 0) return false;
            bdata[i] = new byte[m];
            if (!readBytes(bdata[i])) return false;
          }
        }
        if (this.busListener != null)
          this.busListener.onBusResult(bdata);
        bdata = null;
        break;

      // File transfer chunks
      case Chunk.FILE_RESULT:
        if (!readBytes(this.buf2)) return false;
        if (this.transferListener != null)
          this.transferListener.onTransferResult(unsigned(this.buf2[0])
              , unsigned(this.buf2[1]));
        break;
      case Chunk.FILE_DATA:
        // read header
        if (!readBytes(this.buf3)) return false;
        int size = unsigned(this.buf3[1], this.buf3[2]);
        tdata = new byte[size];
        if (!readBytes(tdata)) return false;
        if (this.transferListener != null)
          this.transferListener.onTransferData(unsigned(this.buf3[0]), tdata);
        tdata = null;
        break;
      case Chunk.DIR_ENTRY:
        if (!readBytes(this.buf3)) return false;
        int ssize = unsigned(this.buf3[2]);
        ddata = new byte[ssize];
        if (!readBytes(ddata)) return false;
        if (this.transferListener != null)
          this.transferListener.onDirectoryEntry(unsigned(this.buf3[0])
              , new String(ddata), unsigned(this.buf3[1]));
        ddata = null;
        break;
        
      // Unknown codes read no data after the code byte.
      default: ;
    }
    return true;
  }
}
