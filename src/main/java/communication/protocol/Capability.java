/*
 * Capability codes, each a distinct single bit, so several can be combined into one mask, such as
 * the one sent in a SETUP chunk.
 */
package communication.protocol;

public interface Capability
{
  // capability codes
  public static final int INTERNAL  = 0x01;
  public static final int BUS       = 0x02;
  public static final int AUDIO     = 0x04;
  public static final int VIDEO     = 0x08;
  public static final int MESSAGE   = 0x10;
  public static final int DEBUG     = 0x20;
  public static final int TRANSFER	= 0x40;
  public static final int EXTENSION = 0x80;
}
