package allevo.connection;

import communication.transport.ConnectionProvider;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on a port and serves the first client that connects.
 */
public class ServerSocketProvider implements ConnectionProvider
{
    private String host;
    private int port;
    private volatile ServerSocket server;
    private volatile Socket socket;
    private InputStream input;
    private OutputStream output;

    /**
     * @param host the local address to listen on; empty for every address
     * @param port the port to listen on
     */
    public ServerSocketProvider(String host, int port)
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
     * Waits for one client; closeConnection from another thread ends the wait with an
     * IOException.
     */
    public boolean openConnection() throws IOException
    {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(host.length() == 0 ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
        socket = server.accept();
        input = new SocketInputStream(socket.getInputStream());
        output = new BufferedOutputStream(socket.getOutputStream());
        return true;
    }

    public void closeConnection() throws IOException
    {
        ServerSocket listening = server;
        Socket client = socket;
        server = null;
        socket = null;
        if (client != null)
            client.close();
        if (listening != null)
            listening.close();
    }
}
