/*
 * Module ids that go with the register ids when addressing internal modules. VOICE and MOTHERBOARD
 * share 0x03.
 */
package communication.handler.internal;

public interface InternalModule {
    public static final int HEAD = 0x01;
    public static final int BASE = 0x02;
    public static final int VOICE = 0x03;
    public static final int MOTHERBOARD = 0x03;

    public static final int ARMS = 0x04;
    public static final int HAND = 0x05;
    public static final int URC = 0x06;
    public static final int BRAIN = 0x00;
}
