package allevo.connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * Listens on a port and serves the first client that connects.
 */
public class ServerSocketProvider extends SocketProvider
{
    private volatile ServerSocket server;

    /**
     * @param host the local address to listen on; empty for every address
     * @param port the port to listen on
     */
    public ServerSocketProvider(String host, int port)
    {
        super(host, port);
    }

    /**
     * Waits for one client; closeConnection from another thread ends the wait with an
     * IOException.
     */
    public boolean openConnection() throws IOException
    {
        server = new ServerSocket();
        // Set before bind so the port can be bound again right after an earlier listener closed.
        server.setReuseAddress(true);
        // An empty host binds the wildcard address.
        server.bind(host.length() == 0 ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
        attach(server.accept());
        return true;
    }

    public void closeConnection() throws IOException
    {
        // Read once, because closeConnection can run on another thread while openConnection is
        // still in accept.
        ServerSocket listening = server;
        server = null;
        super.closeConnection();
        // Closing the listener is what ends a pending accept with an IOException.
        if (listening != null)
            listening.close();
    }
}
