/*
 * Drives the AlleVo main window with SWT events against a RobotStandIn server that runs on its own
 * thread, and checks the results through that server's log and registers. Before each test,
 * Settings and allevo.ini are reset and pointed at the server, and the window is built by calling
 * createSShell and initSShell through reflection. The window is closed after each test. waitFor
 * and pump run the SWT event loop on the test thread, so that updates queued by connection threads
 * are dispatched. The one Display is disposed only after every test has run.
 */
package allevo;

import static org.junit.jupiter.api.Assertions.*;

import allevo.connection.Pty;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import robot.RobotStandIn;

/** The main window's jobs, built as AlleVo.main builds it, against the robot stand-in. */
class AlleVoTest
{
    static Display display;
    static RobotStandIn robot;
    AlleVo app;

    @BeforeAll
    static void start() throws Exception
    {
        // Its listening port is read back through getPort, which the tests use for every
        // connection.
        robot = new RobotStandIn(0, Files.createTempDirectory("robot").toFile());
        new Thread(robot).start();
    }

    @AfterAll
    static void stop() throws Exception
    {
        robot.close();
        // Runs what the closed windows left queued, so the next program gets a clean display.
        pump(1000);
        display.dispose();
    }

    /**
     * Binds port 0 so that the system picks a free port, then closes the socket. The number is
     * free at that moment, but nothing keeps it free.
     */
    static int freePort() throws Exception
    {
        ServerSocket free = new ServerSocket(0);
        free.close();
        return free.getLocalPort();
    }

    @BeforeEach
    void open() throws Exception
    {
        // Removes settings that earlier tests saved or changed, so each test starts from the same
        // values.
        new File("allevo.ini").delete();
        Settings.props.clear();
        Settings.setConnectionType(1);
        Settings.setServerAddress("localhost");
        Settings.setServerPort(robot.getPort());
        Settings.setSleepDisconnection(false);
        Settings.setIpcPort(freePort());
        Settings.setLocale("en");
        // The language and toolbar tests set this, and the other tests would otherwise inherit it.
        AlleVo.restart = false;
        // Cleared so that the log checks only see this test's traffic.
        robot.log.clear();
        display = Display.getDefault();
        AlleVo.display = display;
        app = new AlleVo();
        build();
    }

    /** The body of main's loop. */
    void build() throws Exception
    {
        // createSShell must run before initSShell. Both are called by reflection because they are
        // not accessible to the test.
        for (String name : new String[] { "createSShell", "initSShell" }) {
            Method m = AlleVo.class.getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(app);
        }
        app.sShell.open();
    }

    @AfterEach
    void close()
    {
        // A test may already have closed the window. close can also be deferred, as when the robot
        // is put to sleep first, so this waits for disposal.
        if (!app.sShell.isDisposed()) {
            app.sShell.close();
            waitFor(() -> app.sShell.isDisposed());
        }
    }

    static void waitFor(BooleanSupplier condition)
    {
        // The test fails after 20 seconds without the condition.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            // With 0 ms, the do-while in pump runs exactly one dispatch pass.
            pump(0);
        }
    }

    static void pump(long ms)
    {
        long end = System.currentTimeMillis() + ms;
        do {
            try {
                // readAndDispatch returns false when nothing is queued, and the 10 ms sleep keeps
                // the loop from spinning.
                if (!display.readAndDispatch())
                    sleep(10);
            } catch (SWTException e) {
                // a timer's redraw of a window that an earlier test closed
            }
        } while (System.currentTimeMillis() < end);
    }

    static void sleep(long ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    String status()
    {
        // The status label is the third child of the shell.
        return ((CLabel) app.sShell.getChildren()[2]).getText();
    }

    ToolBar toolbar(int index)
    {
        // Item 0 holds Connect and Settings. Item 1 is enabled only once connected.
        return (ToolBar) app.coolBar.getItems()[index].getControl();
    }

    void connect()
    {
        // startConnection returns before the link is up, so the status label shows when it is up.
        app.startConnection();
        waitFor(() -> status().startsWith("Connected"));
        // The first reads after connecting end with the batteries.
        waitFor(() -> robot.log.contains("READ module=3 register=7 size=2"));
    }

    void key(int keyCode, boolean hold)
    {
        Event e = new Event();
        e.keyCode = keyCode;
        app.canvasKeyboard.notifyListeners(SWT.KeyDown, e);
        // Holding 100 ms past Settings.TIME_HOLD makes the press count as long.
        if (hold)
            sleep(Settings.TIME_HOLD + 100);
        e = new Event();
        e.keyCode = keyCode;
        app.canvasKeyboard.notifyListeners(SWT.KeyUp, e);
    }

    void assertRegister(int module, int register, int... value)
    {
        // On failure, the message shows the register's actual contents.
        assertArrayEquals(value, robot.getRegister(module, register), Arrays.toString(robot.getRegister(module, register)));
    }

    @Test
    void windowOpens()
    {
        assertEquals("Disconnected", status());
        assertEquals("Connect", toolbar(0).getItem(0).getText());
        assertEquals("Settings", toolbar(0).getItem(1).getText());
        assertTrue(toolbar(0).isEnabled());
    }

    @Test
    void connectReadSensorsAndDisconnect()
    {
        connect();
        assertEquals("Connected to localhost", status());
        assertTrue(toolbar(1).isEnabled());
        assertTrue(robot.log.contains("READ module=4 register=4 size=1"));
        app.stopConnection();
        waitFor(() -> status().equals("Disconnected"));
        assertTrue(robot.log.contains("DISCONNECT"));
    }

    @Test
    void refusedConnectReturnsToDisconnected() throws Exception
    {
        // Nothing listens on a free port, so the connection is refused.
        Settings.setServerPort(freePort());
        app.startConnection();
        waitFor(() -> !app.isConnecting());
        // Lets the status update queued by the failed attempt be dispatched.
        pump(200);
        assertEquals("Disconnected", status());
        assertTrue(toolbar(0).isEnabled());
    }

    @Test
    void keyboardModes()
    {
        connect();
        // Base mode: short and long presses
        key(SWT.ARROW_UP, false);
        // A short press writes 1 and a long press writes 2 to module 2, register 1.
        assertRegister(2, 1, 1);
        key(SWT.ARROW_UP, true);
        assertRegister(2, 1, 2);
        // Head mode: an LED, then the message number wraps below 1 to the robot's maximum (8)
        key(SWT.KEYPAD_0, false);
        key(SWT.KEYPAD_9, false);
        assertRegister(1, 5, 128);
        key(SWT.KEYPAD_2, false);
        key(SWT.KEYPAD_2, true);
        // 0x80 | 8 is 136: the high bit set together with message 8.
        assertRegister(3, 3, 0x80 | 8);
        // URC mode: the page wraps below 0 to 24
        key(SWT.KEYPAD_0, false);
        key(SWT.ARROW_DOWN, false);
        key(SWT.KEYPAD_3, false);
        assertRegister(0, 7, 96, 243);
        key(SWT.KEYPAD_3, true);
        // The long press of the same key changes the first byte from 96 to 99 and leaves 243 as it
        // was.
        assertRegister(0, 7, 99, 243);
    }

    @Test
    void videoRecordingAndColorTooltip() throws Exception
    {
        File folder = Files.createTempDirectory("capture").toFile();
        // The $ becomes a counter, so the two recordings are named cap001.avi and cap002.avi.
        Settings.setCaptureVideoPath(folder + "/cap$.avi");
        Settings.setCaptureFrameRate(10);
        connect();
        // The colour under the pointer, in the middle of the video, once a frame is drawn
        waitFor(() -> {
            Event hover = new Event();
            hover.x = app.canvasKeyboard.getSize().x / 2;
            hover.y = app.canvasKeyboard.getSize().y / 2;
            // The hover is repeated until a visible shell shows an RGB label, which happens only
            // once a frame has been drawn.
            app.canvasKeyboard.notifyListeners(SWT.MouseHover, hover);
            boolean tooltip = false;
            for (Shell shell : display.getShells())
                for (Control c : shell.getChildren())
                    tooltip |= shell.isVisible() && c instanceof CLabel && ((CLabel) c).getText().startsWith("RGB = (");
            return tooltip;
        });

        // notifyListeners does not change the selection itself, so it is set first.
        app.toolRecord.setSelection(true);
        app.toolRecord.notifyListeners(SWT.Selection, new Event());
        assertTrue(app.toolPause.isEnabled());
        pump(1000);
        app.toolRecord.setSelection(false);
        app.toolRecord.notifyListeners(SWT.Selection, new Event());
        // A second file, paused by S and closed by C
        app.toolRecord.setSelection(true);
        app.toolRecord.notifyListeners(SWT.Selection, new Event());
        pump(500);
        Event c = new Event();
        c.character = 'S';
        // S and C arrive as characters on KeyUp, not as key codes.
        app.canvasKeyboard.notifyListeners(SWT.KeyUp, c);
        c.character = 'C';
        app.canvasKeyboard.notifyListeners(SWT.KeyUp, c);

        for (String name : new String[] { "cap001.avi", "cap002.avi" }) {
            RandomAccessFile avi = new RandomAccessFile(new File(folder, name), "r");
            byte[] fourcc = new byte[4];
            avi.readFully(fourcc);
            assertEquals("RIFF", new String(fourcc));
            // RandomAccessFile reads big-endian, and the AVI fields are little-endian, hence
            // reverseBytes. The RIFF size counts everything after its first 8 bytes.
            assertEquals(avi.length() - 8, Integer.reverseBytes(avi.readInt()));
            avi.seek(48);
            // The frame count is at offset 48, and the width and height are at 64 and 68.
            int frames = Integer.reverseBytes(avi.readInt());
            assertTrue(frames > 0);
            avi.seek(64);
            assertEquals(80, Integer.reverseBytes(avi.readInt()));
            assertEquals(60, Integer.reverseBytes(avi.readInt()));
            // Each frame is a chunk of 80 x 60 pixels after the 4096 bytes of headers, then the
            // index with one 16-byte entry a frame.
            assertEquals(4096 + frames * (8 + 80 * 60 * 3) + 8 + frames * 16, avi.length());
            avi.close();
        }
        // A canvas narrower than a frame has no video area: the hover shows no colour.
        app.canvasKeyboard.setSize(60, app.canvasKeyboard.getSize().y);
        Event hover = new Event();
        hover.x = hover.y = 20;
        app.canvasKeyboard.notifyListeners(SWT.MouseHover, hover);
    }

    @Test
    void behaviorsReadAndToggle()
    {
        connect();
        app.showBehaviors();
        waitFor(() -> robot.log.contains("READ module=0 register=2 size=1"));
        // Lets the window apply the register value it read before the boxes are toggled.
        pump(300);
        app.behaviors[1].setSelection(true);
        app.behaviors[1].notifyListeners(SWT.Selection, new Event());
        // Behaviour 1 owns bit 0x01 and behaviour 0 owns bit 0x80 of module 1, register 8, so the
        // writes go 1, 0x81, 0x80.
        assertRegister(1, 8, 1);
        // Sound follower shares the register and keeps touch action's bit.
        app.behaviors[0].setSelection(true);
        app.behaviors[0].notifyListeners(SWT.Selection, new Event());
        assertRegister(1, 8, 0x81);
        app.behaviors[1].setSelection(false);
        app.behaviors[1].notifyListeners(SWT.Selection, new Event());
        assertRegister(1, 8, 0x80);
        app.menuBehavior.setVisible(false);
    }

    @Test
    void closingWhileConnectedSleepsRobotFirst()
    {
        Settings.setSleepDisconnection(true);
        connect();
        app.sShell.close();
        // The window stays open until the sleep command has been sent.
        assertFalse(app.sShell.isDisposed());
        waitFor(() -> app.sShell.isDisposed());
        // Sleeping writes 0xFF to module 0, register 10, instead of sending DISCONNECT.
        assertRegister(0, 10, 0xFF);
        assertFalse(robot.log.contains("DISCONNECT"));
    }

    @Test
    void lostLinkReturnsToDisconnected() throws Exception
    {
        // A separate server, so closing it leaves the shared robot running.
        RobotStandIn leaving = new RobotStandIn(0, Files.createTempDirectory("robot").toFile());
        new Thread(leaving).start();
        Settings.setServerPort(leaving.getPort());
        app.startConnection();
        waitFor(() -> status().startsWith("Connected"));
        leaving.close();
        waitFor(() -> status().equals("Disconnected"));
    }

    OptionsDialog settings()
    {
        OptionsDialog dialog = new OptionsDialog();
        // open returns with the dialog still shown, so the test can fill it in.
        dialog.open();
        return dialog;
    }

    void press(OptionsDialog dialog, String text)
    {
        // The dialog's buttons sit in its second child. Every button named here closes the dialog.
        Control[] panel = ((org.eclipse.swt.widgets.Composite) dialog.sShell.getChildren()[1]).getChildren();
        for (Control c : panel)
            if (c instanceof Button && ((Button) c).getText().equals(text)) {
                c.notifyListeners(SWT.Selection, new Event());
                break;
            }
        assertTrue(dialog.sShell.isDisposed());
    }

    @Test
    void settingsDialogOkApplyEscape() throws Exception
    {
        OptionsDialog dialog = settings();
        dialog.textVidFile.setText("ok.avi");
        press(dialog, "OK");
        String ini = Files.readString(new File("allevo.ini").toPath());
        // OK saves to allevo.ini, including the dialog's window geometry.
        assertTrue(ini.contains("capture.filePath=ok.avi"), ini);
        assertTrue(ini.contains("window.options="), ini);

        dialog = settings();
        dialog.textVidFile.setText("apply.avi");
        press(dialog, "Apply");
        assertEquals("apply.avi", Settings.getCaptureVideoPath());
        // Apply changes Settings but does not write the file.
        assertFalse(Files.readString(new File("allevo.ini").toPath()).contains("apply.avi"));

        dialog = settings();
        dialog.textVidFile.setText("escape.avi");
        Event escape = new Event();
        escape.detail = SWT.TRAVERSE_ESCAPE;
        dialog.sShell.notifyListeners(SWT.Traverse, escape);
        assertTrue(dialog.sShell.isDisposed());
        // Escape drops the edit, so the path is still the applied one.
        assertEquals("apply.avi", Settings.getCaptureVideoPath());
    }

    @Test
    void settingsDialogListsSerialPorts() throws Exception
    {
        // The finally block closes the Pty even if an assertion fails.
        Pty pty = new Pty("/tmp/ttyS93", robot.getPort());
        try {
            Settings.setConnectionType(0);
            Settings.setUseRxTx(true);
            OptionsDialog dialog = settings();
            org.eclipse.swt.widgets.Combo ports = (org.eclipse.swt.widgets.Combo)
                ((org.eclipse.swt.widgets.Composite) dialog.groupCom).getChildren()[2];
            // The list must include the Pty's path while the Pty is open.
            assertTrue(Arrays.asList(ports.getItems()).contains("/tmp/ttyS93"), Arrays.toString(ports.getItems()));
            dialog.sShell.close();
        } finally {
            pty.close();
        }
    }

    /** The window closes itself when activated, and main's loop builds it again. */
    void restart() throws Exception
    {
        // An already disposed window is only rebuilt.
        if (!app.sShell.isDisposed())
            app.sShell.notifyListeners(SWT.Activate, new Event());
        waitFor(() -> app.sShell.isDisposed());
        build();
    }

    @Test
    void languageAndToolbarTextRebuildTheWindow() throws Exception
    {
        OptionsDialog dialog = settings();
        dialog.comboLanguage.select(1);
        // Selecting a language only marks the window for rebuilding. The new texts appear after
        // restart.
        dialog.comboLanguage.notifyListeners(SWT.Selection, new Event());
        assertTrue(AlleVo.restart);
        press(dialog, "OK");
        restart();
        assertEquals("Disconnesso", status());
        assertEquals("Connetti", toolbar(0).getItem(0).getText());

        dialog = settings();
        // The language stays the one chosen above, so the tooltip reads Connetti.
        dialog.checkButtonText.setSelection(false);
        dialog.checkButtonText.notifyListeners(SWT.Selection, new Event());
        assertTrue(AlleVo.restart);
        press(dialog, "OK");
        restart();
        ToolItem connect = toolbar(0).getItem(0);
        // Without button text, the item's label appears only as its tooltip.
        assertEquals("", connect.getText());
        assertEquals("Connetti", connect.getToolTipText());
    }
}
