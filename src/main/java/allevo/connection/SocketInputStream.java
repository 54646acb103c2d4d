package allevo.connection;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A socket's input that throws at the end of the stream, since the chunk reader retries a read
 * that returns -1.
 */
class SocketInputStream extends FilterInputStream
{
    SocketInputStream(InputStream input)
    {
        super(input);
    }

    public int read() throws IOException
    {
        int r = super.read();
        // A socket's -1 means the peer closed. The chunk reader would retry it forever, so it
        // becomes an exception.
        if (r < 0)
            throw new EOFException("The peer closed the connection");
        return r;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        // A zero-length request returns 0, not -1, so it never throws.
        int r = super.read(b, off, len);
        if (r < 0)
            throw new EOFException("The peer closed the connection");
        return r;
    }
}
