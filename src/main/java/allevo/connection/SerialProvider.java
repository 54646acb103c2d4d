package allevo.connection;

import communication.transport.ConnectionProvider;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * What the serial connections of both libraries share: the port's settings and streams.
 */
abstract class SerialProvider implements ConnectionProvider
{
    /** Milliseconds after which a read with no data returns -1. */
    static final int RECEIVE_TIMEOUT = 100;

    String portName;
    int baudRate;
    /**
     * Set by the subclass's openConnection; the getters return null until a port has opened.
     */
    InputStream input;
    OutputStream output;

    SerialProvider(String portName, int baudRate)
    {
        this.portName = portName;
        this.baudRate = baudRate;
    }

    /**
     * A read returns -1 after the receive timeout, and Thread.interrupt does not end it.
     */
    public int getStreamProperties()
    {
        // Readers must treat -1 as "no data yet", not as the end of the stream.
        return READ_NON_BLOCKING | READ_NON_INTERRUPTIBLE;
    }

    public InputStream getInputStream()
    {
        return input;
    }

    public OutputStream getOutputStream()
    {
        return output;
    }
}
