/*
 * Stand-in for javax.comm.SerialPort, which no package registry serves: the members that AlleVo
 * calls, handing the work on to a gnu.io port.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike javax.comm, where SerialPort is an abstract subclass of CommPort, this stub is a concrete
 * class that extends nothing and passes each call to a gnu.io port.
 */
public class SerialPort
{
    public static final int DATABITS_8 = gnu.io.SerialPort.DATABITS_8;
    public static final int STOPBITS_1 = gnu.io.SerialPort.STOPBITS_1;
    public static final int PARITY_NONE = gnu.io.SerialPort.PARITY_NONE;

    private gnu.io.SerialPort port;

    SerialPort(gnu.io.SerialPort port)
    {
        this.port = port;
    }

    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
        throws UnsupportedCommOperationException
    {
        try
        {
            port.setSerialPortParams(baudRate, dataBits, stopBits, parity);
        }
        catch (gnu.io.UnsupportedCommOperationException e)
        {
            throw new UnsupportedCommOperationException();
        }
    }

    public void enableReceiveTimeout(int millisecs) throws UnsupportedCommOperationException
    {
        try
        {
            port.enableReceiveTimeout(millisecs);
        }
        catch (gnu.io.UnsupportedCommOperationException e)
        {
            throw new UnsupportedCommOperationException();
        }
    }

    public InputStream getInputStream() throws IOException
    {
        return port.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return port.getOutputStream();
    }

    public void close()
    {
        port.close();
    }
}
