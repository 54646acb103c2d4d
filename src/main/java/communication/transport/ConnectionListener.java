package communication.transport;

/**
 * Listener notified when the transport connection is established or dropped.
 */
public interface ConnectionListener
{
    /** Called when the connection has been established. */
    public void onConnection();
    /** Called when the connection has been dropped. */
    public void onDisconnection();
}
