package allevo;

import static org.junit.jupiter.api.Assertions.*;

import allevo.connection.Pty;
import communication.protocol.Chunk;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import robot.RobotStandIn;

/** Job 14: ControlProxy, as its main joins it, relays a TCP client to the serial robot. */
class ControlProxyTest
{
    @Test
    void relaysSession() throws Exception
    {
        final RobotStandIn robot = new RobotStandIn(0, Files.createTempDirectory("robot").toFile());
        new Thread(robot).start();
        Pty pty = new Pty("/tmp/ttyS93", robot.getPort());
        Locale.setLocale("en");
        Settings.props.clear();
        Settings.setConnectionType(0);
        Settings.setComPortName("/tmp/ttyS93");
        Settings.setUseRxTx(true);
        ServerSocket free = new ServerSocket(0);
        Settings.setServerPort(free.getLocalPort());
        free.close();
        // main reads them from allevo.ini
        Settings.saveOptions();

        final byte[] replies = new byte[4];
        final Throwable[] failure = new Throwable[1];
        Thread client = new Thread() {
            public void run() {
                try {
                    Socket socket = UserProgramIpcManagerTest.connect("localhost", Settings.getServerPort());
                    OutputStream out = socket.getOutputStream();
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    out.write(new byte[] { Chunk.SETUP, 0x03, 1 });
                    in.readFully(replies, 0, 3);
                    out.write(new byte[] { Chunk.INTERNAL_WRITE1, (2 << 5) | 1, 1 });
                    replies[3] = in.readByte();
                    socket.close();
                } catch (Throwable e) {
                    failure[0] = e;
                }
                // Ends the tray program's event loop, once the proxy has gone back to listening.
                AlleVoTest.sleep(500);
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        for (Shell shell : Display.getDefault().getShells())
                            shell.dispose();
                    }
                });
            }
        };
        client.start();
        ControlProxy.main(new String[0]);
        pty.close();
        robot.close();

        assertNull(failure[0]);
        assertArrayEquals(new byte[] { Chunk.SETUP, 0x03, 1, Chunk.INTERNAL_WRITEOK }, replies);
        assertArrayEquals(new int[] { 1 }, robot.getRegister(2, 1));
    }
}
