package communication.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface to abstract the transport layer.<br>
 * Any object that implements this interface provides a pair of streams
 * for a connection that can be opened and closed.
 */
public interface ConnectionProvider
{
    /** Bitfield flag representing an implemented {@link InputStream#available()}. */
    public static final int AVAILABLE_IMPLEMENTED = 0x1;
    /** Bitfield flag representing non-blocking data read methods. */
    public static final int READ_NON_BLOCKING = 0x2;
    /** Bitfield flag representing data read methods that are not interruptible
     * (for example, by {@link Thread#interrupt()} on {@link InputStream#read()}).
     */
    public static final int READ_NON_INTERRUPTIBLE = 0x4;
    /** Return the bitfield of stream properties for this provider.
     * See ConnectionProvider.* constants.
     * @return the combination of supported properties.
     */
    public int getStreamProperties();
    /** Return the InputStream for reading connection content of this provider.
     * @return the input stream.
     */
    public InputStream getInputStream();
    /** Return the OutputStream for writing connection content of this provider.
     * @return the output stream.
     */
    public OutputStream getOutputStream();
    /** Attempt to open the connection.
     * @return true if succeeded, false if cannot be done.
     * @throws IOException on underlying I/O problems.
     */
    public boolean openConnection() throws IOException;
    /** Close the connection.
     * @throws IOException on underlying I/O problems.
     */
    public void closeConnection() throws IOException;
}
