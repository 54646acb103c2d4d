package communication.handler.internal;

public interface HandData {
    public static final int STOP = 0;                  /* hand act commands */
    public static final int OPEN = 1;                  /* hand move open at full torque */
    public static final int CLOSE = 2;                 /* hand move close at program's torque */
    public static final int OPEN_CUR = 3;              /* hand move open and reach the given current consumption */
    public static final int CLOSE_CUR = 4;             /* hand move close and reach the given current consumption  */

    /**
     * MOVING is the single bit 0x20, so it is tested with a mask.
     */
    public static final int UNKNOWN = 0;
    public static final int MOVING = 1 << 5;

    /**
     * Force levels run from 1 to 10; FORCE_DEFAULT 0 lies outside that range.
     */
    public static final int FORCE_MAX = 10;
    public static final int FORCE_MIN = 1;
    public static final int FORCE_DEFAULT = 0;

    public static final int CURRENT_MAX = 80;

}
