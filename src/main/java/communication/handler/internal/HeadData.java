/*
 * Data values for the head module: pan and tilt limits, LED bit flags, power codes and sound/touch
 * fields.
 */
package communication.handler.internal;

public interface HeadData {
    public static final int PAN_MAX = 12;
    public static final int TILT_MAX = 4;
    /**
     * Each LED bit for the right side is the left-side bit shifted up four places, e.g. LEFT_EAR
     * 0x01 and RIGHT_EAR 0x10. An OR of several bits lights several LEDs.
     */
    public static final int LEFT_EAR = 0x01;
    public static final int RIGHT_EAR = 0x10;
    public static final int LEFT_EYE_YELLOW = 0x02;
    public static final int RIGHT_EYE_YELLOW = 0x20;
    public static final int LEFT_EYE_RED = 0x04;
    public static final int RIGHT_EYE_RED = 0x40;
    public static final int LEFT_EYE_GREEN = 0x08;
    public static final int RIGHT_EYE_GREEN = 0x80;
    public static final int POWER_STANDBY = 0xFF;
    public static final int POWER_RESET = 0x55;
    public static final int SOUND_FOLLOWER = 0x80;
    public static final int MICROPHONE_INPUT = 0x40;
    public static final int TOUCH_ACTION = 0x01;
    public static final int TOUCH_BIT = 0x01;
    /**
     * SOUND_MASK keeps bits 1 to 3. The direction codes below are the values that field can take,
     * so they are compared after masking. TOUCH_BIT, MICROPHONE_INPUT and SOUND_FOLLOWER fall
     * outside the mask.
     */
    public static final int SOUND_MASK = 0x0E;

    public static final int SOUND_REAR = 0x02;
    public static final int SOUND_LEFT = 0x04;
    public static final int SOUND_FRONT_LEFT = 0x06;
    public static final int SOUND_FRONT = 0x08;
    public static final int SOUND_FRONT_RIGHT = 0x0A;
    public static final int SOUND_RIGHT = 0x0C;
}
