/*
 * Register ids for the brain module. Ids are paired with a module id when sent, so POWER_MODE here
 * can share 0x0A with another module.
 */
package communication.handler.internal;

public interface BrainRegister {
    public static final int BASIC_BEHAVIOR = 0x01;
    public static final int USER_PROGRAM = 0x02;
    public static final int COMMAND = 0x03;
    public static final int PROGRAM_INDEX = 0x04;
    public static final int PICTURE_INDEX = 0x05;
    public static final int VERSION = 0x06;
    public static final int REMOTE_CONTROL = 0x07;
    public static final int CMOS_CONFIG = 0x08;
    public static final int CMOS_EXPOSURE = 0x09;
    public static final int POWER_MODE = 0x0A;
}
