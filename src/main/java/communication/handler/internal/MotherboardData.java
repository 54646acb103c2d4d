/*
 * Battery thresholds and LCD control flags for the motherboard. Each battery scale runs MAX > GOOD
 * > LOW > MIN.
 */
package communication.handler.internal;

public interface MotherboardData {
    public static final int BATTERY_LOGIC_MAX = 170;
    public static final int BATTERY_LOGIC_GOOD = 160;
    public static final int BATTERY_LOGIC_LOW = 150;
    public static final int BATTERY_LOGIC_MIN = 140;


    public static final int BATTERY_MOTORS_MAX = 165;
    public static final int BATTERY_MOTORS_GOOD = 150;
    public static final int BATTERY_MOTORS_LOW = 135;
    public static final int BATTERY_MOTORS_MIN = 115;
    
    /**
     * Single-bit LCD flags on bits 7, 4 and 0, which can be combined with OR.
     */
    public static final int LCD_ERROR = 0x80;
    public static final int LCD_WRITE = 0x10;
    public static final int LCD_EXTERNAL = 0x01;
}
