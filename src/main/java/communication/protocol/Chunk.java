/*
 * Chunk codes are the leading byte of each protocol message; ChunkReader.receiveChunk switches on
 * them and each ChunkWriter method writes one before its payload.
 */
package communication.protocol;

public interface Chunk
{
	// Common chunk codes
	public static final int PING        = 0x01;
	public static final int PONG        = 0x02;
	/**
	 * Followed by a capability mask byte and a speed byte in 9600 bit/s units, so a speed byte of
	 * 12 means 115200.
	 */
	public static final int SETUP       = 0x03;
	public static final int DISCONNECT  = 0x04;
	
	// Video chunk codes
	public static final int VIDEO_CONFIG = 0x0A;
	public static final int VIDEO_START = 0x0B;
	public static final int VIDEO_STOP  = 0x0C;
	/**
	 * Has no length field; the reader fills exactly the buffer the video listener supplies, so
	 * both sides must agree on the block length.
	 */
	public static final int VIDEO_BLOCK = 0x0D;
	
	// Internal chunk codes
	public static final int INTERNAL_WRITE3   = 0x11;
	public static final int INTERNAL_WRITE2   = 0x12;
	public static final int INTERNAL_WRITE1   = 0x13;
	public static final int INTERNAL_WRITEERR = 0x14;
	public static final int INTERNAL_WRITEOK  = 0x15;
	public static final int INTERNAL_READ3    = 0x1B;
	public static final int INTERNAL_READ2    = 0x1C;
	public static final int INTERNAL_READ1    = 0x1D;
	public static final int INTERNAL_READERR  = 0x1E;
	public static final int INTERNAL_DATA1    = 0x1F;
	public static final int INTERNAL_DATA2    = 0x20;
	public static final int INTERNAL_DATA3    = 0x21;
	
  // Bus capability codes
  public static final int BUS_TRANSFER = 0x23;
  public static final int BUS_RESULT   = 0x24;
  public static final int BUS_PAUSE    = 0x25;
  
  // File transfer codes
  public static final int FILE_OPEN      = 0x28;
  public static final int FILE_CLOSE     = 0x29;
  public static final int FILE_RESULT    = 0x2A;
  public static final int FILE_WRITE     = 0x2B;
  public static final int FILE_READ      = 0x2C;
  /**
   * Header is a token byte and a 2-byte little-endian size, followed by that many data bytes.
   */
  public static final int FILE_DATA      = 0x2D;
  public static final int DIR_NEXT       = 0x2E;
  public static final int DIR_ENTRY      = 0x2F;
  public static final int FILE_FLUSH     = 0x30;
}
