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
    private String host;
    private int port;
    private Socket socket;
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
        socket = new Socket(host, port);
        input = new SocketInputStream(socket.getInputStream());
        // Chunks are written byte by byte and flushed whole.
        output = new BufferedOutputStream(socket.getOutputStream());
        return true;
    }

    public void closeConnection() throws IOException
    {
        if (socket != null)
            socket.close();
        socket = null;
    }
}
