package communication.handler.internal;

/**
 * Several values repeat here (0x01, 0x00), so each one only has meaning for the BrainRegister it
 * is written to.
 */
public interface BrainData {
    public static final int ENABLE_VISION = 0x01;
    public static final int BUILD_PROGRAM = 0x02;
    public static final int START_PROGRAM = 0x01;
    public static final int STOP_PROGRAM = 0x00;
    public static final int TAKE_PICTURE = 0x01;
    public static final int GOTO_SLEEP = 0xFF;
    public static final int REMOTE_STOP = 0x00;
    /**
     * Remote modes step by 0x20, using bits 5 and 6.
     */
    public static final int REMOTE_LEARN = 0x20;
    public static final int REMOTE_SEND = 0x40;        // << visualization only
    public static final int REMOTE_REPEAT = 0x60;        // << visualization only

    /**
     * If this value is set to be the index in a write exposure command then
     * the exposure will be set automatically.
     * 
     */
    public static final int AUTO_EXPOSURE = 0x01;

    /**
     * If this value is set to be the index in a write white balance command
     * then the white balance will be set automatically.
     * 
     */
    public static final int AUTO_WHITE_BALANCE = 0x02;


}
