/*
 * Runs one handshake through both the GNU IO and the javax.comm serial providers: connect, setup,
 * a register write checked in RobotStandIn, and a normal disconnect seen in its log. Each provider
 * reaches the robot through socat at its own pseudo-terminal path. Also checks that a port that
 * does not exist refuses to connect.
 */
package allevo.connection;

import static org.junit.jupiter.api.Assertions.*;

import communication.handler.ProtocolHandler;
import communication.handler.internal.InternalHandler;
import communication.transport.ConnectionProvider;

import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import robot.RobotStandIn;

/** Both serial providers against the robot stand-in behind a pseudo-terminal. */
class SerialConnectionTest
{
    RobotStandIn robot;
    Pty pty;

    @BeforeEach
    void start() throws Exception
    {
        robot = new RobotStandIn(0, Files.createTempDirectory("robot").toFile());
        new Thread(robot).start();
    }

    @AfterEach
    void stop() throws Exception
    {
        pty.close();
        robot.close();
    }

    void handshake(ConnectionProvider provider) throws Exception
    {
        ProtocolHandler protocol = new ProtocolHandler(provider, 9600);
        InternalHandler internal = new InternalHandler();
        protocol.addCapabilityHandler(internal);
        assertTrue(protocol.connect());
        assertTrue(protocol.setup(5000));
        assertTrue(internal.writeRegister(2, 1, new int[] { 1 }));
        assertArrayEquals(new int[] { 1 }, robot.getRegister(2, 1));
        protocol.disconnect(false);
        // disconnect(false) must have sent DISCONNECT, which RobotStandIn logs before ending the
        // link.
        assertTrue(robot.log.contains("DISCONNECT"));
    }

    @Test
    void gnuIo() throws Exception
    {
        pty = new Pty("/tmp/ttyS91", robot.getPort());
        // The provider must list the pty link before that link is opened.
        assertTrue(Collections.list(SerialGnuIoProvider.getPortList()).contains("/tmp/ttyS91"));
        handshake(new SerialGnuIoProvider("/tmp/ttyS91", 115200));
    }

    @Test
    void javaxComm() throws Exception
    {
        pty = new Pty("/tmp/ttyS92", robot.getPort());
        assertTrue(Collections.list(SerialJavaxCommProvider.getPortList()).contains("/tmp/ttyS92"));
        handshake(new SerialJavaxCommProvider("/tmp/ttyS92", 9600));
    }

    @Test
    void missingPortIsRefused() throws Exception
    {
        // No provider opens this link; it exists only so that stop() has a Pty to close, while
        // /tmp/ttyS99 has none.
        pty = new Pty("/tmp/ttyS93", robot.getPort());
        ProtocolHandler protocol = new ProtocolHandler(new SerialGnuIoProvider("/tmp/ttyS99", 9600), 9600);
        assertFalse(protocol.connect());
    }
}
