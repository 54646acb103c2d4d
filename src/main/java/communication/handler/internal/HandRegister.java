/*
 * Register ids for the hand module's command, current and force settings.
 */
package communication.handler.internal;

public interface HandRegister {
    public static final int COMMAND = 0x01;
    public static final int OPEN_CURRENT = 0x02;
    public static final int CLOSE_CURRENT = 0x03;
    public static final int FORCE_LEVEL = 0x04;
}
