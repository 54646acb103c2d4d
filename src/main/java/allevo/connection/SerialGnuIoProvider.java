/*
 * Opens one named serial port through RXTX as 8 data bits, 1 stop bit and no parity at the stored
 * baud rate, and stores its streams in the fields that SerialProvider returns. Those streams are
 * set only after openConnection returns true, and closeConnection releases the port.
 */
package allevo.connection;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Serial port connection through the gnu.io (RXTX) library.
 */
public class SerialGnuIoProvider extends SerialProvider
{
    /**
     * Null before opening and after closing.
     */
    private SerialPort port;

    public SerialGnuIoProvider(String portName, int baudRate)
    {
        super(portName, baudRate);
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
            // Skips parallel and other non-serial ports.
            if (id.getPortType() == CommPortIdentifier.PORT_SERIAL)
                names.addElement(id.getName());
        }
        return names.elements();
    }

    /**
     * @return false when the port is missing, busy or refuses the settings
     */
    public boolean openConnection() throws IOException
    {
        try
        {
            // The second argument makes open wait up to 2000 ms for another owner to release the
            // port before it throws.
            port = (SerialPort) CommPortIdentifier.getPortIdentifier(portName).open("AlleVo", 2000);
            port.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            port.enableReceiveTimeout(RECEIVE_TIMEOUT);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure here leaves input and output as they were.
            return false;
        }
        input = port.getInputStream();
        output = port.getOutputStream();
        return true;
    }

    public void closeConnection()
    {
        if (port != null)
            port.close();
        port = null;
    }
}
