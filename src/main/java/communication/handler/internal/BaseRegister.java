/*
 * Register ids for the base module: motion, speed, ultrasound, hip and wheel-count registers.
 */
package communication.handler.internal;

public interface BaseRegister {
    public static final int FORWARD = 0x01;
    public static final int BACKWARD = 0x02;
    public static final int ROTATE_FWD_CW = 0x03;
    public static final int ROTATE_BWD_CCW = 0x04;
    public static final int BASIC_BEHAVIOR = 0x05;
    public static final int ULTRASOUND1 = 0x06;
    public static final int ULTRASOUND2 = 0x07;
    public static final int ULTRASOUND3 = 0x08;
    public static final int HIP = 0x09;
    public static final int LEFT_SPEED = 0x0b;
    public static final int RIGHT_SPEED = 0x0c;
    public static final int LEFT_COUNT = 0x0d;
    /**
     * The ids skip 0x0a and 0x0e, so they cannot be walked as a contiguous range.
     */
    public static final int RIGHT_COUNT = 0x0f;
    
}
