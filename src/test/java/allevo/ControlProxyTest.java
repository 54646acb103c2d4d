/*
 * Runs ControlProxy.main on the test thread while a client thread acts as both the TCP user and
 * the tray user. The relay reaches RobotStandIn through a socat pseudo-terminal, and its settings
 * are saved to allevo.ini first. The client sends a SETUP and a one-value register write through
 * the relay. It then selects Settings, retypes the server port, confirms, connects to the new port
 * and selects Exit. Exceptions are kept in a one-slot array and asserted after main returns.
 */
package allevo;

import static org.junit.jupiter.api.Assertions.*;

import allevo.connection.Pty;
import communication.protocol.Chunk;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Decorations;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import robot.RobotStandIn;

/**
 * Job 14: ControlProxy, as its main joins it, relays a TCP client to the serial robot; its tray
 * menu's Settings restart the listening, and Exit ends it.
 */
class ControlProxyTest
{
    /**
     * SWT widgets may only be touched on the UI thread, so asyncExec queues the runnable there and
     * returns at once.
     */
    static void ui(Runnable runnable)
    {
        Display.getDefault().asyncExec(runnable);
    }

    /** An item of the tray's menu, the only menu of two items. */
    static MenuItem menuItem(int index)
    {
        try {
            // Pop-up menus are kept in the private menus array of Decorations, which is read here
            // by reflection, and its entries may be null. The first two-item menu found is taken,
            // and the test uses item 0 as Settings and item 1 as Exit.
            Field menus = Decorations.class.getDeclaredField("menus");
            menus.setAccessible(true);
            for (Shell shell : Display.getDefault().getShells())
                for (Menu menu : (Menu[]) menus.get(shell))
                    if (menu != null && menu.getItemCount() == 2)
                        return menu.getItem(index);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no tray menu");
    }

    /** Types the new port over the old one in the Settings dialog. */
    static void port(Composite parent, String old, String port)
    {
        // Walks the widgets depth first and overwrites every Text at any depth whose content
        // equals old, so a field showing "5000" becomes "5001".
        for (Control c : parent.getChildren()) {
            if (c instanceof Text && ((Text) c).getText().equals(old))
                ((Text) c).setText(port);
            if (c instanceof Composite)
                port((Composite) c, old, port);
        }
    }

    @Test
    void relaysSessionThenSettingsAndExit() throws Exception
    {
        final RobotStandIn robot = new RobotStandIn(0, Files.createTempDirectory("robot").toFile());
        new Thread(robot).start();
        Pty pty = new Pty("/tmp/ttyS93", robot.getPort());
        Locale.setLocale("en");
        Settings.props.clear();
        Settings.setConnectionType(0);
        Settings.setComPortName("/tmp/ttyS93");
        Settings.setUseRxTx(true);
        Settings.setServerPort(AlleVoTest.freePort());
        // main reads them from allevo.ini
        Settings.saveOptions();

        final int movedPort = AlleVoTest.freePort();
        final byte[] replies = new byte[4];
        final Throwable[] failure = new Throwable[1];
        Thread client = new Thread() {
            public void run() {
                try {
                    Socket socket = UserProgramIpcManagerTest.connect("localhost", Settings.getServerPort());
                    OutputStream out = socket.getOutputStream();
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // RobotStandIn answers with SETUP, the mask ANDed with its capabilities, and
                    // the speed. The assertion expects 0x03 and 1 to come back unchanged through
                    // the relay.
                    out.write(new byte[] { Chunk.SETUP, 0x03, 1 });
                    in.readFully(replies, 0, 3);
                    // (2 << 5) | 1 = 65 addresses module 2, register 1, with the value 1.
                    // RobotStandIn stores it under key 65 and answers INTERNAL_WRITEOK, which is
                    // kept in replies[3].
                    out.write(new byte[] { Chunk.INTERNAL_WRITE1, (2 << 5) | 1, 1 });
                    replies[3] = in.readByte();
                    socket.close();
                } catch (Throwable e) {
                    failure[0] = e;
                }
                try {
                    // Settings from the tray menu: OK with another port restarts the listening.
                    AlleVoTest.sleep(500);
                    ui(() -> menuItem(0).notifyListeners(SWT.Selection, new Event()));
                    ui(() -> {
                        for (Shell shell : Display.getDefault().getShells())
                            if (shell.getDefaultButton() != null) {
                                port(shell, String.valueOf(Settings.getServerPort()), String.valueOf(movedPort));
                                shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
                            }
                    });
                    // Retries for about ten seconds until the relay listens on the moved port.
                    UserProgramIpcManagerTest.connect("localhost", movedPort).close();
                    AlleVoTest.sleep(500);
                } catch (Throwable e) {
                    failure[0] = e;
                }
                // This sits outside both try blocks, so Exit follows even a failure and main
                // returns instead of blocking the test.
                ui(() -> menuItem(1).notifyListeners(SWT.Selection, new Event()));
            }
        };
        client.start();
        ControlProxy.main(new String[0]);
        pty.close();
        robot.close();

        assertNull(failure[0]);
        assertArrayEquals(new byte[] { Chunk.SETUP, 0x03, 1, Chunk.INTERNAL_WRITEOK }, replies);
        assertArrayEquals(new int[] { 1 }, robot.getRegister(2, 1));
        assertEquals(movedPort, Settings.getServerPort());
    }
}
