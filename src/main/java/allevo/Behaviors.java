package allevo;

import communication.handler.internal.BaseData;
import communication.handler.internal.BaseRegister;
import communication.handler.internal.BrainData;
import communication.handler.internal.BrainRegister;
import communication.handler.internal.HeadData;
import communication.handler.internal.HeadRegister;
import communication.handler.internal.InternalHandler;
import communication.handler.internal.InternalModule;
import communication.handler.internal.VoiceData;
import communication.handler.internal.VoiceRegister;

/**
 * This "class" describes behavior properties by their names, target register
 * and enable bit. It provides utility methods for getting labels, enabled status, or
 * modifying it.
 */
public class Behaviors
{
    private Behaviors()
    {
    }

    /** Index of the module identifier in a behavior entry */
    private final static short MOD = 0;
    /** Index of the register identifier in a behavior entry */
    private final static short REG = 1;
    /** Index of the enable bit-mask in a behavior entry */
    private final static short BIT = 2;
    /** Index of the current register value in a behavior entry */
    private final static short VAL = 3;
    /** Behavior index enumeration counter. */
    private static short ix = 0;
    /** Sound follower behavior. */
    public final static short SOUND_FOLLOWER = ix++;
    /** Touch action behavior. */
    public final static short TOUCH_ACTION = ix++;
    /** Claps/whistle wake up behavior. */
    public final static short WHISTLE_WAKEUP = ix++;
    /** Voice password behavior. */
    public final static short VOICE_PASSWORD = ix++;
    /** Vision follower behavior. */
    public final static short VISION_FOLLOWER = ix++;
    /** Obstacle avoidance behavior. */
    public final static short OBSTACLE_AVOIDANCE = ix++;
    /** User program behavior. */
    public final static short USER_PROGRAM = ix++;
    /** Number of behaviors. */
    public final static short BEHAVIOR_COUNT = ix;

    /** Localized labels of all {@link #BEHAVIOR_COUNT behaviors}.
     */
    private static String[][] labels;
    /** Table of each behavior properties -
     * The first array size is equal to the behavior count.
     * The second array size is for getting:
     * <ul>
     * <li>Behavior Module identifier
     * <li>Behavior Register identifier
     * <li>Behavior enable bit-mask
     * <li>Current value
     * </ul>
     */
    private static int[][] behavior;
    /**
     * Shared transfer buffer for single-register reads and writes.
     */
    private static final int[] buf1 = new int[1];

    static
    {
    	// labels[idx][0] is the label used when disabled, or the only label
    	// (followed by on/off) if labels[idx][1] is null;
    	// labels[idx][1], if set, is the label used when enabled
    	behavior = new int[BEHAVIOR_COUNT][4];
    	labels = new String[BEHAVIOR_COUNT][2];
    	labels[SOUND_FOLLOWER][0] = Locale.getString("behavior.soundfollow");
        // Sound follower and touch action share the head's behavior register with masks 0x80 and 1;
        // touch action starts enabled in the cache.
        behavior[SOUND_FOLLOWER][MOD] = InternalModule.HEAD;
        behavior[SOUND_FOLLOWER][REG] = HeadRegister.BASIC_BEHAVIOR;
        behavior[SOUND_FOLLOWER][BIT] = HeadData.SOUND_FOLLOWER;
        behavior[SOUND_FOLLOWER][VAL] = 0;
        labels[TOUCH_ACTION][0] = Locale.getString("behavior.touchaction");
        behavior[TOUCH_ACTION][MOD] = InternalModule.HEAD;
        behavior[TOUCH_ACTION][REG] = HeadRegister.BASIC_BEHAVIOR;
        behavior[TOUCH_ACTION][BIT] = HeadData.TOUCH_ACTION;
        behavior[TOUCH_ACTION][VAL] = HeadData.TOUCH_ACTION;
        
        // With a second label, enabled shows "whistle" and disabled shows "claps" instead of
        // appending on/off.
        labels[WHISTLE_WAKEUP][0] = Locale.getString("behavior.clapswakeup");
        labels[WHISTLE_WAKEUP][1] = Locale.getString("behavior.whistlewakeup");
        // Whistle wakeup and voice password share the voice's behavior register, each owning one
        // bit (0x80 and 64).
        behavior[WHISTLE_WAKEUP][MOD] = InternalModule.VOICE;
        behavior[WHISTLE_WAKEUP][REG] = VoiceRegister.BASIC_BEHAVIOR;
        behavior[WHISTLE_WAKEUP][BIT] = VoiceData.ENABLE_WHISTLE;
        behavior[WHISTLE_WAKEUP][VAL] = VoiceData.ENABLE_WHISTLE;
        
        labels[VOICE_PASSWORD][0] = Locale.getString("behavior.voicepassword");
        behavior[VOICE_PASSWORD][MOD] = InternalModule.VOICE;
    	behavior[VOICE_PASSWORD][REG] = VoiceRegister.BASIC_BEHAVIOR;
        behavior[VOICE_PASSWORD][BIT] = VoiceData.ENABLE_PASSWORD;
        behavior[VOICE_PASSWORD][VAL] = 0;

        labels[VISION_FOLLOWER][0] = Locale.getString("behavior.visionfollow");
        behavior[VISION_FOLLOWER][MOD] = InternalModule.BRAIN;
        behavior[VISION_FOLLOWER][REG] = BrainRegister.BASIC_BEHAVIOR;
        behavior[VISION_FOLLOWER][BIT] = BrainData.ENABLE_VISION;
        behavior[VISION_FOLLOWER][VAL] = 0;

        labels[OBSTACLE_AVOIDANCE][0] = Locale.getString("behavior.obstacleavoid");
        behavior[OBSTACLE_AVOIDANCE][MOD] = InternalModule.BASE;
        behavior[OBSTACLE_AVOIDANCE][REG] = BaseRegister.BASIC_BEHAVIOR;
        behavior[OBSTACLE_AVOIDANCE][BIT] = BaseData.ENABLE_OBSTAVOID;
        behavior[OBSTACLE_AVOIDANCE][VAL] = 0;

        labels[USER_PROGRAM][0] = Locale.getString("behavior.userprogr");
        behavior[USER_PROGRAM][MOD] = InternalModule.BRAIN;
        behavior[USER_PROGRAM][REG] = BrainRegister.USER_PROGRAM;
        behavior[USER_PROGRAM][BIT] = BrainData.START_PROGRAM;
        behavior[USER_PROGRAM][VAL] = 0;
    }

    /** Get the label associated to specified behavior index.
     * @param idx the behavior index.
     * @param internal the internal handler (typically, from connection),
     * which can be <b>null</b>.
     * @return a string describing current behavior.
     */
    public static String getLabel(int idx, InternalHandler internal)
    {
    	// Single-label entries append the localized on/off text to the label.
    	if (labels[idx][1]==null){
    		return labels[idx][0]+" "+(get(idx,internal)?
                    Locale.getString("behavior.label.on"):Locale.getString("behavior.label.off"));
    	}else{
    		if (get(idx,internal)) return labels[idx][1];
    		else return labels[idx][0];
    	}
    }

    /** Get the status of specified behavior.
     * @param idx the behavior index.
     * @param internal the internal handler (typically, from connection),
     * which can be <b>null</b>; if given, the register is read from remote.
     * @return <b>true</b> if the behavior enable bit is set in the
     * current value, <b>false</b> otherwise.
     */
    public static boolean get(int idx, InternalHandler internal)
    {
        // A failed remote read keeps the cached value, so the label can show a stale state without
        // any error.
        try {
            if (internal != null) {
                internal.readRegister(behavior[idx][MOD], behavior[idx][REG], buf1);
                behavior[idx][VAL] = buf1[0];
            }
        } catch (Exception e) {
            // Keep the last known value.
        }
        // Any set bit of the enable mask counts as enabled; with a 0x80 mask, a value of 0x81
        // returns true.
        if ((behavior[idx][VAL] & behavior[idx][BIT]) != 0) {
            return true;
        }
        return false;
    }

    /** Disable/enable specified behavior (also on the remote robot,
     * if connected).
     * @param idx the behavior index.
     * @param val <b>true</b> to enable, <b>false</b> to disable the behavior.
     * @param internal the internal handler (typically, from connection),
     * which can be <b>null</b>.
     */
    public static void set(int idx, boolean val, InternalHandler internal)
    {
        // Behaviors sharing this register each bring their own bit from their own cache.
        for (int i = 0; i < BEHAVIOR_COUNT; i++) {
            if (behavior[i][MOD] == behavior[idx][MOD] && behavior[i][REG] == behavior[idx][REG])
                behavior[idx][VAL] = (behavior[idx][VAL] & ~behavior[i][BIT]) | (behavior[i][VAL] & behavior[i][BIT]);
        }
        if (val) {
            behavior[idx][VAL] |= behavior[idx][BIT];
        } else {
            // Clears only this behavior's bit; other behaviors on the same register keep their
            // cached bits, e.g. 0x81 becomes 0x01.
            behavior[idx][VAL] &= ~behavior[idx][BIT];
        }
        // Every behavior on the register caches the value written.
        for (int i = 0; i < BEHAVIOR_COUNT; i++) {
            if (behavior[i][MOD] == behavior[idx][MOD] && behavior[i][REG] == behavior[idx][REG])
                behavior[i][VAL] = behavior[idx][VAL];
        }
        // Shared one-element buffer, so concurrent get/set calls are not safe against each other.
        buf1[0] = behavior[idx][VAL];
        if (internal != null) {
            try {
                internal.writeRegister(behavior[idx][MOD], behavior[idx][REG], buf1);
            } catch (Exception e) {
                // Ignore remote error
            }
        }
    }
}
