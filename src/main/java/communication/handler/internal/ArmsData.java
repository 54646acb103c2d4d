package communication.handler.internal;

/**
 * Contains data used by the {@link ArmsRegister#LEFT} and
 * {@link ArmsRegister#RIGHT} registers.
 */
public interface ArmsData {
    /**
     * Constant for stop arm command.
     */
    public static final int STOP = 0;

    /**
     * Constant for moving the arms to up position.
     */
    public static final int UP_POS = 1 << 0;

    /**
     * Constant for moving one step up.
     */
    public static final int UP = 1 << 1;

    /**
     * Constant for moving the arms to down position.
     */
    public static final int DOWN_POS = 3;

    /**
     * Constant for moving one step down.
     */
    public static final int DOWN = 1 << 2;

    /**
     * Constant for the lights on command.
     */
    public static final int LIGHTS_ON = (1 << 0);

    /**
     * Constant for the lights off command.
     */
    public static final int LIGHTS_OFF = (0 << 1);

    /**
     * Constant for the arm tool on command.
     */
    public static final int TOOL_ON = 0xFF;

    /**
     * Constant for the arm tool off command.
     */
    public static final int TOOL_OFF = 0;

}
