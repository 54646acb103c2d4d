/*
 * Integer codes grouped by name prefix; values repeat across prefixes, e.g. 0 is CTRL_BASE,
 * IM_STOP and MSG_STOP, so a code only means something together with its group.
 */
package allevo.graphics;

public interface GraphicsEnum {
	public static final int CTRL_BASE = 0;
	public static final int CTRL_HEAD = 1;
	public static final int CTRL_URC_SEND = 2;
	public static final int CTRL_COUNT_MAX = 3;
	
	public static final int ALT_URC_LEARN = 5;
	
	public static final int IM_STOP = 0;
	public static final int IM_RIGHT = 1;
	public static final int IM_LEFT = 2;
	public static final int IM_FORWARD = 3;
	public static final int IM_BACKWARD = 4;
	
	public static final int MSG_STOP = 0;
	public static final int MSG_RECORD = 1;
	public static final int MSG_DELETE = 2;
	public static final int MSG_PLAY = 3;
}
