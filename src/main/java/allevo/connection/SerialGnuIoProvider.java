package allevo.connection;

import communication.transport.ConnectionProvider;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Serial port connection through the gnu.io (RXTX) library.
 */
public class SerialGnuIoProvider implements ConnectionProvider
{
    /** Milliseconds after which a read with no data returns -1. */
    static final int RECEIVE_TIMEOUT = 100;

    private String portName;
    private int baudRate;
    private SerialPort port;
    private InputStream input;
    private OutputStream output;

    public SerialGnuIoProvider(String portName, int baudRate)
    {
        this.portName = portName;
        this.baudRate = baudRate;
    }

    /**
     * @return the names of the serial ports
     */
    public static Enumeration getPortList()
    {
        Vector names = new Vector();
        Enumeration ids = CommPortIdentifier.getPortIdentifiers();
        while (ids.hasMoreElements())
        {
            CommPortIdentifier id = (CommPortIdentifier) ids.nextElement();
            if (id.getPortType() == CommPortIdentifier.PORT_SERIAL)
                names.addElement(id.getName());
        }
        return names.elements();
    }

    /**
     * A read returns -1 after the receive timeout, and Thread.interrupt does not end it.
     */
    public int getStreamProperties()
    {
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

    /**
     * @return false when the port is missing, busy or refuses the settings
     */
    public boolean openConnection() throws IOException
    {
        try
        {
            port = (SerialPort) CommPortIdentifier.getPortIdentifier(portName).open("AlleVo", 2000);
            port.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            port.enableReceiveTimeout(RECEIVE_TIMEOUT);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        input = port.getInputStream();
        output = port.getOutputStream();
        return true;
    }

    public void closeConnection() throws IOException
    {
        if (port != null)
            port.close();
        port = null;
    }
}
