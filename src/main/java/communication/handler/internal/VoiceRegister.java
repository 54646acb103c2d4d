/*
 * Register ids for the voice module. TEMPERATURE and MAX_MESSAGE share 0x02.
 */
package communication.handler.internal;

public interface VoiceRegister {
    public static final int PHRASE = 0x01;
    public static final int TEMPERATURE = 0x02;
    public static final int MAX_MESSAGE = 0x02;
    public static final int MESSAGE = 0x03;
    public static final int WORDSET = 0x04;
    public static final int COMMAND = 0x05;
    public static final int SNDEXTRA = 0x06;
    public static final int BASIC_BEHAVIOR = 0x09;
    public static final int PARAMETER = 0x0F;

}
