/*
 * Relays bytes between one TCP client and the robot's serial port, and shows the link state in a
 * system tray icon. main runs the SWT event loop on the UI thread, while a daemon worker thread
 * calls proxyLoop again and again. Each proxyLoop waits for a client, opens the serial port,
 * starts two forwarding threads, and then blocks on the exit monitor until a forwarding thread
 * stops or the tray menu asks to exit. The UI thread, the worker and the forwarding threads share
 * the flags cancel, connected and restart and the exit object. When the worker disposes the hidden
 * shell, the event loop and the program end.
 */
package allevo;

import communication.transport.ConnectionProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TrayItem;

import allevo.connection.SerialGnuIoProvider;
import allevo.connection.SerialJavaxCommProvider;
import allevo.connection.ServerSocketProvider;

public class ControlProxy implements Runnable
{
    /**
     * Copies serial input to the client. A negative read is skipped and does not end the loop;
     * only an IOException or cancel set elsewhere stops it.
     */
    private final class ComToSocket implements Runnable
    {
        public void run()
        {
            do {
                try {
                    int ch;
                    ch = inC.read();
                    if (ch >= 0) {
                        // Each byte is flushed at once, so the client gets it without waiting for
                        // a buffer to fill.
                        outS.write(ch);
                        outS.flush();
                    }
                } catch (IOException e) {
                    cancel = true;
                    e.printStackTrace();
                }
            } while (!cancel);
            // The thread sets cancel before it notifies, so proxyLoop's wait condition is already
            // true when it wakes.
            synchronized(exit) {
                exit.notifyAll();
            }
        }
    }

    /**
     * Copies client input to the serial port. End of stream (-1) means the client has closed, so
     * it sets cancel and ends the session.
     */
    private final class SocketToCom implements Runnable
    {
        public void run()
        {
            do {
                try {
                    int ch;
                    ch = inS.read();
                    if (ch >= 0) {
                        outC.write(ch);
                        outC.flush();
                    } else {
                        cancel = true;
                        break;
                    }
                } catch (IOException e) {
                    cancel = true;
                    e.printStackTrace();
                }
            } while (!cancel);
            synchronized(exit) {
                exit.notifyAll();
            }
        }
    }

    /**
     * Static so that main can create it before the instance exists; every thread reaches the UI
     * through it with asyncExec.
     */
    private static Display display;

    private InputStream inS;
    private OutputStream outS;
    private ConnectionProvider socketProvider;

    private InputStream inC;
    private OutputStream outC;
    private ConnectionProvider serialProvider;

    /**
     * Volatile so a write from one thread is seen by the loops running in the others.
     */
    volatile boolean cancel = false;
    /**
     * True from client accept until the next proxyLoop starts. While it is true, Settings does
     * nothing and Exit stops forwarding instead of closing the socket.
     */
    volatile boolean connected = false;
    /**
     * Makes run call proxyLoop again even when proxyLoop returned true.
     */
    volatile boolean restart = false;

    /**
     * Both the monitor that proxyLoop waits on and the holder of flag. Only the Exit menu sets
     * flag and nothing clears it, so after Exit every session ends with proxyLoop returning true.
     */
    class Exit
    {
        private Exit()
        {
        }

        boolean flag = false;
    }
    Exit exit = new Exit();

    private TrayItem trayItem;
    private Shell sShell;
    private Menu menu;

    public static void main(String[] args)
    {
        Settings.loadOptions();
        Locale.setLocale(Settings.getLocale());
        display = Display.getDefault();

        ControlProxy inst = new ControlProxy();
        inst.createTrayItem();
        inst.createTrayMenu();

        Thread worker = new Thread(inst);
        worker.setDaemon(true);
        worker.start();

        // Runs until the worker disposes sShell at the end of run.
        while (!inst.sShell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        inst.trayItem.dispose();
        display.dispose();
    }

    private void createTrayItem()
    {
        // Never opened; it is the parent of the popup menu, and its disposal is the signal to
        // quit.
        sShell = new Shell(SWT.SHELL_TRIM);

        trayItem = new TrayItem(display.getSystemTray(), SWT.NONE);
        trayItem.setText(Locale.getString("proxy.name"));
        trayItem.setImage(new Image(org.eclipse.swt.widgets.Display.getCurrent(), this.getClass().getResourceAsStream("/robot.ico")));
        trayItem.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                Point p = display.getCursorLocation();
                menu.setLocation(p.x, p.y);
                menu.setVisible(true);
            }});
    }

    private void setStatusText(final String status)
    {
        // Callers run on the worker thread, and SWT widgets may only be touched on the UI thread.
        display.asyncExec(new Runnable() {
            public void run() {
                trayItem.setToolTipText(Locale.getString("proxy.name") + "\n" + status);
            }});
    }

    private void setStatusText(final String local, final String remote)
    {
        setStatusText(Locale.getString("gui.proxy.local") + local + "\n" + Locale.getString("gui.proxy.remote") + remote);
    }

    private void createTrayMenu()
    {
        menu = new Menu(sShell, SWT.POP_UP);

        MenuItem settingsItem = new MenuItem(menu, SWT.NONE);
        settingsItem.setText(Locale.getString("gui.label.settings"));
        settingsItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Settings cannot be changed during an active session.
                if (connected) {
                    return;
                }
                OptionsDialog optDialog = new OptionsDialog();
                optDialog.open();
                // Sets restart and closes the socket provider; if openSock then fails or throws,
                // proxyLoop returns true, and restart makes run call it again with the new
                // settings.
                optDialog.addShellListener(new ShellAdapter() {
                    public void shellClosed(ShellEvent e) {
                        restart = true;
                        closeSock();
                    }});
            }});

        MenuItem exitItem = new MenuItem(menu, SWT.NONE);
        exitItem.setText(Locale.getString("gui.label.exit"));
        exitItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                synchronized(exit) {
                    exit.flag = true;
                    exit.notifyAll();
                }
                // When connected, the flag and notify already wake proxyLoop, and cancel stops the
                // forwarding loops. Otherwise closing the socket provider is the only way to reach
                // the worker while it waits for a client.
                if (connected) {
                    cancel = true;
                } else {
                    closeSock();
                }
            }});
    }

    public void run()
    {
        boolean ret;

        // false means retry; true ends the loop unless restart is set. Example: Exit while idle
        // makes openSock fail, proxyLoop returns true, restart is false, so the loop ends.
        do {
            System.out.println("Proxy Loop");
            restart = false;
            ret = proxyLoop();
        } while (ret == false || restart == true);

        System.out.println("Proxy Quit");
        // Disposing sShell ends main's event loop.
        display.asyncExec(new Runnable() {
            public void run() {
                sShell.dispose();
            }});
    }

    /**
     * Returns true when the proxy should stop (no client, or Exit during a session) and false when
     * it should listen again.
     */
    private boolean proxyLoop()
    {
        setStatusText(Locale.getString("gui.status.disconnected"), Locale.getFormattedString("gui.status.listening", new Object[]{String.valueOf(Settings.getServerPort())}));
        connected = false;
        try {
            System.out.println("Waiting for client connection on port " + Settings.getServerPort() + "...");
            if (openSock(Settings.getServerPort())) {
                connected = true;
                System.out.println("Client connected.");
            } else {
                // No client: true, so run stops unless restart is set.
                return true;
            }
        } catch (IOException e) {
            return true;
        }

        setStatusText(Locale.getFormattedString("gui.status.connecting", new Object[]{Settings.getComPortName()}), Locale.getString("gui.status.served"));

        try {
            System.out.println("Connecting to robot on " + Settings.getComPortName() + "...");
            if (openCom()) {
                System.out.println("Robot connected.");
            } else {
                // The robot port could not be opened, so the client is dropped and false makes run
                // listen again.
                closeSock();
                return false;
            }
        } catch (IOException e) {
            closeSock();
            return false;
        }

        setStatusText(Locale.getFormattedString("gui.status.connected", new Object[]{Settings.getComPortName()}), Locale.getString("gui.status.served"));

        Thread threadS2C = new Thread(new SocketToCom());
        Thread threadC2S = new Thread(new ComToSocket());
        // Reset before the threads start, because the previous session left it true.
        cancel = false;
        threadS2C.setDaemon(true);
        threadS2C.start();
        threadC2S.setDaemon(true);
        threadC2S.start();
        System.out.println("Proxy Started");

        // Wait until a forwarding thread stops or exit is requested
        boolean ret = false;
        synchronized(exit) {
            try {
                // Woken either by a forwarding thread ending, which sets cancel first, or by the exit
                // menu; exit.flag tells the two apart. Both are checked before waiting, so a notify
                // sent before this wait begins is not lost.
                while (!cancel && !exit.flag)
                    exit.wait();
                // After an interrupt ret stays false, so run loops again.
                ret = exit.flag;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        System.out.println("Proxy Stopped");
        // Covers the Exit path, where neither forwarding thread set cancel, so both loops end
        // after their current read.
        cancel = true;
        threadS2C.interrupt();
        threadC2S.interrupt();
        closeCom();
        closeSock();
        return ret;
    }

    private void closeCom()
    {
        try {
            serialProvider.closeConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    final void closeSock()
    {
        try {
            socketProvider.closeConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean openCom() throws IOException
    {
        // Chooses the serial implementation from the settings; both get the same port name and
        // baud rate.
        if (Settings.getUseRxTx()) {
            serialProvider = new SerialGnuIoProvider(Settings.getComPortName(), Settings.getBaudRate());
        } else {
            serialProvider = new SerialJavaxCommProvider(Settings.getComPortName(), Settings.getBaudRate());
        }
        if (serialProvider.openConnection()) {
            inC = serialProvider.getInputStream();
            outC = serialProvider.getOutputStream();
            return true;
        } else {
            serialProvider.closeConnection();
            return false;
        }
    }

    private boolean openSock(int port) throws IOException
    {
        // Listens on the configured port with an empty host string.
        socketProvider = new ServerSocketProvider("", port);
        if (socketProvider.openConnection()) {
            inS = socketProvider.getInputStream();
            outS = socketProvider.getOutputStream();
            return true;
        } else {
            socketProvider.closeConnection();
            return false;
        }
    }
}
