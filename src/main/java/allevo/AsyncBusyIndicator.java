package allevo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * AsyncBusyIndicator provides a simple mechanism to indicate that the UI is
 * busy during a lengthy operation.
 *
 * A new daemon thread is created to execute the original Runnable object.
 * Before that, the cursor of every shell of the display that is not already
 * marked busy is changed to the {@link org.eclipse.swt.SWT#CURSOR_WAIT wait cursor}
 * via {@link org.eclipse.swt.widgets.Display#asyncExec Display.asyncExec()}.
 * After execution of the Runnable object completes, the cursor is reset on
 * the shells marked by this call.
 */
public class AsyncBusyIndicator {
    static int nextBusyId = 1; // A different busy id for each launch
    static final String BUSYID_NAME = "MyBusyIndicator";

    /**
     * Execute a Runnable object in a new thread while making the cursor of
     * each shell "busy" (wait cursor).
     *
     * @param display A reference to the widget's root display object
     * @param runnable A reference to a Runnable object to execute asynchronously
     *
     * @exception SWTException <ul>
     *      <li>ERROR_NULL_ARGUMENT - if the runnable is null</li>
     *      <li>ERROR_NULL_ARGUMENT - if the display is null</li>
     * </ul>
     */
    public static void exec(final Display display, final Runnable runnable) {
        if (runnable == null) SWT.error(SWT.ERROR_NULL_ARGUMENT);
        if (display == null) SWT.error(SWT.ERROR_NULL_ARGUMENT);

        final Integer busyId = new Integer(nextBusyId);
        // Unsynchronized increment, so two threads calling exec at once can receive the same id
        // and clear each other's cursors.
        nextBusyId++;	// Not synchronized

        // Runs on the UI thread through asyncExec and marks only the shells that have no busy id
        // yet.
        final Runnable prerun = new Runnable() {
            public void run() {
                Cursor cursor = display.getSystemCursor(SWT.CURSOR_WAIT);
                Shell[] shells = display.getShells();
                // For all the existing Shells
                for (int i=0; i < shells.length; i++) {
                    // If not already "busy set" by someone else
                    Integer id = (Integer) shells[i].getData(BUSYID_NAME);
                    // A shell already marked by another call keeps its owner, so only that call
                    // will restore its cursor.
                    if (id == null) {
                        shells[i].setCursor(cursor);
                        shells[i].setData(BUSYID_NAME, busyId);
                    }
                }
            }
        };
        // Shells opened after prerun carry no id and are left alone here.
        final Runnable postrun = new Runnable() {
            public void run() {
                Shell[] shells = display.getShells();
                // For all the existing shells
                for (int i=0; i < shells.length; i++) {
                    Integer id = (Integer) shells[i].getData(BUSYID_NAME);
                    // Revoke the "busy" only if set by this AsyncBusyIndicator.exec() call
                    if (id == busyId) {
                        shells[i].setCursor(null);
                        shells[i].setData(BUSYID_NAME, null);
                    }
                }
            }
        };

        // Daemon worker; posting postrun in finally restores the cursors even when the runnable
        // throws.
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                display.asyncExec(prerun);
                try {
                    runnable.run();
                } finally {
                    display.asyncExec(postrun);
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
