/*
 * Register ids for the motherboard: two battery readings, power mode, the two LCD lines, LCD
 * control and keyboard.
 */
package communication.handler.internal;

public interface MotherboardRegister {
    public static final int BATTERY_MIND = 0x07;
    public static final int BATTERY_BODY = 0x08;
    public static final int POWER_MODE = 0x0A;
    public static final int LCD_LINE1 = 0x0B;
    public static final int LCD_LINE2 = 0x0C;
    public static final int LCD_CONTROL = 0x0D;
    public static final int KEYBOARD = 0x0E;
    
}
