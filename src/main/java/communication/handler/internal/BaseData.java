/*
 * Numeric command values for the base module, grouped by the comments beside them. Groups reuse
 * numbers (0x11 is both SPIN_45 and SLOW_R2D2), so a bare value does not say which command it is.
 */
package communication.handler.internal;

/**
 * Base module data definitions
 */
public interface BaseData {

    public static final int                   UP = 0x04;                  /* foot lift commands */
    public static final int                 DOWN = 0x08;
    /**
     * SPIN and its angle variants run from 0x10 to 0x14, one step apart.
     */
    public static final int                 SPIN = 0x10;                 /* H-bot's 3 phase commands */
    public static final int              SPIN_45 = 0x11;
    public static final int              SPIN_90 = 0x12;
    public static final int             SPIN_135 = 0x13;

    public static final int             SPIN_180 = 0x14;
    /**
     * Left and right versions differ only in bit 0: 0x20/0x21 and 0x40/0x41.
     */
    public static final int            SOFT_LEFT = 0x20;
    public static final int           SOFT_RIGHT = 0x21;
    public static final int            HARD_LEFT = 0x40;
    public static final int           HARD_RIGHT = 0x41;
    public static final int                 STOP = 0;                    /* motor behavior commands */
    public static final int                 SLOW = 1;
    public static final int                 FAST = 2;
    public static final int             SLOW_R2D2 = 0x11;                 /* R2D2 double cyclic commands */
    public static final int             FAST_R2D2 = 0x12;
    /**
     * The 0x2N values are the Kv-matched speed commands and the 0x4N values the open-loop ones.
     * Within each group, the odd low digits (1 and 3) are the _ENC variants.
     */
    public static final int        MATCH_SPEED_ENC = 0x21;                      /* sets Kv motor speed constants */
    public static final int          MATCH_SPEED = 0x22;
    public static final int      UNMATCH_SPEED_ENC = 0x23;
    public static final int        UNMATCH_SPEED = 0x24;
    public static final int    RAW_MATCH_SPEED_ENC = 0x41;                      /* Open Loop motor commands */
    public static final int      RAW_MATCH_SPEED = 0x42;
    public static final int  RAW_UNMATCH_SPEED_ENC = 0x43;
    public static final int    RAW_UNMATCH_SPEED = 0x44;
    /**
     * Single-bit flags that can be combined, e.g. ENABLE_OBSTAVOID | ENABLE_ULTRASOUND = 3.
     */
    public static final int       ENABLE_OBSTAVOID = (1<<0);
    public static final int     ENABLE_ULTRASOUND = (1<<1);


}
