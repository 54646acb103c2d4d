package allevo.connection;

import communication.transport.ConnectionProvider;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * TCP client connection to the robot (or to a ControlProxy in front of it).
 */
public class SocketProvider implements ConnectionProvider
{
    String host;
    int port;
    /**
     * Volatile so that a closeConnection on another thread sees the socket that attach stored.
     */
    private volatile Socket socket;
    private InputStream input;
    private OutputStream output;

    public SocketProvider(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    /**
     * A read blocks until data arrives; only closing the socket ends it.
     */
    public int getStreamProperties()
    {
        // No READ_NON_BLOCKING, because a socket read waits for data with no timeout.
        return READ_NON_INTERRUPTIBLE;
    }

    public InputStream getInputStream()
    {
        return input;
    }

    public OutputStream getOutputStream()
    {
        return output;
    }

    /**
     * A refused connection throws an IOException.
     */
    public boolean openConnection() throws IOException
    {
        attach(new Socket(host, port));
        return true;
    }

    /**
     * Shared by the client path and by ServerSocketProvider for the socket that accept returns.
     */
    void attach(Socket socket) throws IOException
    {
        this.socket = socket;
        input = new SocketInputStream(socket.getInputStream());
        // Chunks are written byte by byte and flushed whole.
        output = new BufferedOutputStream(socket.getOutputStream());
    }

    public void closeConnection() throws IOException
    {
        // Taken into a local and cleared first, so a second close is a no-op. Closing the socket
        // ends a blocked read with an exception.
        Socket connected = socket;
        socket = null;
        if (connected != null)
            connected.close();
    }
}
