/*
 * Stand-in for javax.comm.CommPortIdentifier, which no package registry serves: the members that
 * AlleVo calls, handing the work on to gnu.io.
 */
package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier
{
    public static final int PORT_SERIAL = gnu.io.CommPortIdentifier.PORT_SERIAL;

    private gnu.io.CommPortIdentifier id;

    private CommPortIdentifier(gnu.io.CommPortIdentifier id)
    {
        this.id = id;
    }

    public static Enumeration getPortIdentifiers()
    {
        Vector ids = new Vector();
        Enumeration iter = gnu.io.CommPortIdentifier.getPortIdentifiers();
        while (iter.hasMoreElements())
            ids.addElement(new CommPortIdentifier((gnu.io.CommPortIdentifier) iter.nextElement()));
        return ids.elements();
    }

    public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException
    {
        try
        {
            return new CommPortIdentifier(gnu.io.CommPortIdentifier.getPortIdentifier(name));
        }
        catch (gnu.io.NoSuchPortException e)
        {
            throw new NoSuchPortException();
        }
    }

    public String getName()
    {
        return id.getName();
    }

    public int getPortType()
    {
        return id.getPortType();
    }

    /**
     * Unlike javax.comm, where open returns a CommPort, this stub returns its own SerialPort by
     * casting the gnu.io port.
     */
    public SerialPort open(String appName, int timeout) throws PortInUseException
    {
        try
        {
            return new SerialPort((gnu.io.SerialPort) id.open(appName, timeout));
        }
        catch (gnu.io.PortInUseException e)
        {
            throw new PortInUseException();
        }
    }
}
