/*
 * Register ids for the head module: tilt and pan moves, LED on/off/blink, basic behavior, sound
 * and touch, and sleep.
 */
package communication.handler.internal;

public interface HeadRegister {
    public static final int TILT_UP = 0x01;
    public static final int TILT_DOWN = 0x02;
    public static final int PAN_RIGHT = 0x03;
    public static final int PAN_LEFT = 0x04;
    public static final int LED_ON = 0x05;
    public static final int LED_OFF = 0x06;
    public static final int LED_BLINK = 0x07;
    public static final int BASIC_BEHAVIOR = 0x08;
    public static final int SOUND_AND_TOUCH = 0x09;
    public static final int SLEEP = 0x0A;

}
