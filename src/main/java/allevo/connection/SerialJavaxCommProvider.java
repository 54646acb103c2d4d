/*
 * Opens one named serial port through javax.comm at the stored baud rate with 8 data bits, 1 stop
 * bit and no parity, and stores its streams in the fields that SerialProvider returns. The streams
 * exist only once openConnection has returned true; closeConnection gives the port back.
 */
package allevo.connection;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Serial port connection through the javax.comm library.
 */
public class SerialJavaxCommProvider extends SerialProvider
{
    /**
     * Null before opening and after closing.
     */
    private SerialPort port;

    public SerialJavaxCommProvider(String portName, int baudRate)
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
            // Only serial ports are listed; parallel and other types are skipped.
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
            // open waits up to 2000 ms for another owner to release the port before it throws.
            port = (SerialPort) CommPortIdentifier.getPortIdentifier(portName).open("AlleVo", 2000);
            port.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            port.enableReceiveTimeout(RECEIVE_TIMEOUT);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        // The streams are taken only after every setting succeeded.
        input = port.getInputStream();
        output = port.getOutputStream();
        return true;
    }

    public void closeConnection()
    {
        if (port != null)
            port.close();
        // Clearing it makes a second closeConnection do nothing.
        port = null;
    }
}
