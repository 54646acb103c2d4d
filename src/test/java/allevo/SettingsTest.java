/*
 * Checks that the timeout and sleep-disconnection defaults follow the connection type, and that
 * serial is the default type once the properties are cleared. Also checks that window bounds with
 * coordinates in the thousands come back unchanged after saving.
 */
package allevo;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.graphics.Rectangle;
import org.junit.jupiter.api.Test;

/** The settings defaults that the connection type decides. */
class SettingsTest
{
    @Test
    void defaultsFollowTheConnectionType()
    {
        // Cleared so that defaults, not stored values, are read.
        Settings.props.clear();
        Settings.setConnectionType(Settings.USE_COM_CONNECTION);
        assertEquals(10, Settings.getTimeout());
        assertFalse(Settings.getSleepDisconnection());
        Settings.setConnectionType(Settings.USE_NET_CONNECTION);
        assertEquals(30, Settings.getTimeout());
        assertTrue(Settings.getSleepDisconnection());
        // Both serial libraries are found, so serial is the default type.
        Settings.props.clear();
        assertEquals(Settings.USE_COM_CONNECTION, Settings.getConnectionType());
    }

    @Test
    void windowBoundsOfThousandsOfPixelsAreRestored()
    {
        Rectangle bounds = new Rectangle(1200, 10, 1024, 1000);
        Settings.saveWindowBounds("main", bounds);
        assertEquals(bounds, Settings.loadWindowBounds("main"));
    }
}
