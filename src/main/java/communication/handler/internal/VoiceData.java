/*
 * Command bits, enable flags and phrase codes for the voice module.
 */
package communication.handler.internal;

public interface VoiceData {
    public static final int STOP = 0x00;
    public static final int PLAY = (1<<7);
    public static final int RECORD = (1<<6);
    public static final int DELETE = (1<<5);
    /**
     * The message number sits in the low 5 bits, under the PLAY/RECORD/DELETE bits. For example,
     * PLAY | 3 = 0x83.
     */
    public static final int MESSAGE_MASK = (0x1F);

    public static final int ENABLE_WHISTLE = (1<<7);
    public static final int ENABLE_PASSWORD = (1<<6);

    public static final int PHRASE_NUMBERS = 0x01;
    public static final int PHRASE_SPEECH = 'C';
    public static final int PHRASE_EFFECTS = 0xCF;
    public static final int PHRASE_BEEP = 0xFF;

}
