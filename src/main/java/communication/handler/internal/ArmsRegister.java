package communication.handler.internal;

/**
 * Contains register ids of the arms module. Registers can be written to
 * and read from.
 */
public interface ArmsRegister {
    /**
     * Write only command register id. Sending arm commands like
     * {@link ArmsData#UP_POS} to this register causes the arm to begin the
     * indicated move.
     */
    public static final int LEFT = 1;

    /**
     * Write only command register id. Sending arm commands like
     * {@link ArmsData#UP_POS} to this register causes the arm to begin the
     * indicated move.
     */
    public static final int RIGHT = 2;

    /**
     * Write only light register. Send any combination (as sum) of
     * {@link ArmsData#LIGHTS_ON} and {@link ArmsData#LIGHTS_OFF} to this
     * register to change the lighting.
     */
    public static final int LIGHTS = 3;

    /**
     * Read only local temperature register id. Read this register to get a data
     * array with local temperature values from both arm modules (only if
     * available).
     */
    public static final int TEMPERATURE = 0x04;

    /**
     * Read local digital inputs (same index as in DIGITAL_DIR writable
     * register) only if the particular pin has been declared as input.
     */
    public static final int DIGITAL_IN = 0x05;

    /**
     * Turn on digital pin (declared as output in DIGITAL_DIR register) by
     * writing its index bit to this register.
     */
    public static final int DIGITAL_ON = 0x05;

    /**
     * Turn off digital pin (declared as output) by writing its index bit to this
     * register.
     */
    public static final int DIGITAL_OFF = 0x06;

    /**
     * 8-bit writable register. Bit 1 means the pin is output, bit 0 is for
     * input.
     */
    public static final int DIGITAL_DIR = 0x07;

    /**
     * Read for local analog input1. Note it's only on the right arm.
     */
    public static final int ANALOG_IN1 = 0x08;

    /**
     * Read for local analog input2. Note it's only on the right arm.
     */
    public static final int ANALOG_IN2 = 0x09;

    /**
     * Write to any register and up to 8 bytes to power and control left arm
     * tool.
     */
    public static final int LEFT_TOOL = 0x0B;

    /**
     * Write to any register and up to 8 bytes to power and control right arm
     * tool.
     */
    public static final int RIGHT_TOOL = 0x0C;

}
