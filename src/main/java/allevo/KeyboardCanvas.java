package allevo;

import communication.handler.internal.ArmsData;
import communication.handler.internal.ArmsRegister;
import communication.handler.internal.BaseData;
import communication.handler.internal.BaseRegister;
import communication.handler.internal.BrainData;
import communication.handler.internal.BrainRegister;
import communication.handler.internal.HandData;
import communication.handler.internal.HandRegister;
import communication.handler.internal.HeadData;
import communication.handler.internal.HeadRegister;
import communication.handler.internal.InternalHandler;
import communication.handler.internal.InternalModule;
import communication.handler.internal.MotherboardRegister;
import communication.handler.internal.VoiceData;
import communication.handler.internal.VoiceRegister;
import communication.handler.video.VideoHandler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import allevo.graphics.GifAnimator;
import allevo.graphics.GraphicsEnum;
import allevo.graphics.GraphicsManager;
import allevo.graphics.Palette;
import allevo.wrappers.InternalWrapper;
import allevo.wrappers.VideoWrapper;

/**
 * Canvas that shows a splash screen, a connect or disconnect animation, or the robot controls, and
 * turns key releases into register writes through the internal wrapper.
 */
public class KeyboardCanvas extends Canvas implements GraphicsEnum,KeyListener,PaintListener,ControlListener,DisposeListener {
	
	// associate operating mode constants with their modes
	public static final int MODE_SPLASH						= 0;
	public static final int MODE_CONNECTING					= 1;
	public static final int MODE_DISCONNECTING				= 2;
	// operating mode
	private int offlineMode									= MODE_SPLASH;
	/**
	 * Guards offlineMode between the UI thread and the busy-indicator task, so that a disconnect
	 * cannot interleave with video setup and the first register reads.
	 */
	private Object syncMode									= new Object();
	// video rendering
	private GraphicsManager gm;
	// wrappers for communication threads
	private InternalWrapper internal;
	private VideoWrapper video;
	// drivetrain control variables
	private int baseDirection								= 0;
	/**
	 * Filled by the BATTERY_MIND read: index 0 is the logic battery, index 1 the motor battery.
	 */
	private int[] level										= new int[2];
	private int[] temp										= new int[1];
	// head control variables
	private int[] maxMessage								= new int[1];
	// long-press variables
	private long timePressed;
	// splash screen singleton
	private SplashScreen splashScreen;
	// animation for connecting and disconnecting
	private GifAnimator animator;
	
	private Display display;
	
	/**
	 * Constructor.
	 * @param parent - The composite this canvas is placed upon.
	 * @param style - Inherits the style from the parent.
	 */
	public KeyboardCanvas(Composite parent,int style) {
		// NO_BACKGROUND keeps SWT from erasing before paint; every paint path fills the whole
		// client area itself.
		super(parent,style | SWT.NO_BACKGROUND);
		display = getShell().getDisplay();
		// connect to listeners
		addKeyListener(this);
		addPaintListener(this);
		addDisposeListener(this);
		addControlListener(this);
		// load the initial canvas with startup splash screen
		String version = Package.getPackage("allevo").getImplementationVersion();
		splashScreen = new SplashScreen(Locale.getLocale(),version);
		// assume the robot starts with the lights off, both tools off, and 10 messages
		ledState[0] = 0;
		leftTool[0] = 0;
		rightTool[0] = 0;
		maxMessage[0] = 10;
		// initialize object that draws everything
		gm = new GraphicsManager();
		gm.calcFixedLayout(this);
		// initialize tooltip object for color picker
		new ColorTooltip(this,gm);
	}
	
	/**
	 * Sets the internal communications wrapper object used for sending commands.
	 * @param internal	The object for interacting with the internal communications handler.
	 */
	public void setInternal(InternalHandler internal) {
		this.internal = new InternalWrapper(internal);
	}
	
	/**
	 * Sets the video communications wrapper object used for streaming video.
	 * @param video	The object for interacting with the video communications handler.
	 */
	public void setVideo(VideoHandler video) {
		this.video = new VideoWrapper(video,this);
	}
	
	/**
	 * Returns the video wrapper.
	 * @return The video wrapper object.
	 */
	public VideoWrapper getVideoWrapper() {
		return video;
	}
	
	/**
	 * Ease-of-use method that marks the canvas as busy.
	 * @param offlineMode	The operating mode.
	 * 		MODE_CONNECTING: Establishing a new connection.
	 * 		MODE_DISCONNECTING: We've severed the connection.
	 */
	public void setOfflineMode(int offlineMode) {
		int oldOfflineMode;
		synchronized(syncMode) {
			oldOfflineMode = this.offlineMode;
			this.offlineMode = offlineMode;
			if(offlineMode == MODE_DISCONNECTING) {
				// Runs under the lock so that a pending online task sees MODE_DISCONNECTING and
				// skips video connect.
				video.disconnect();
			}
		}
		// The old animator is only replaced when the mode changes; calling again with the same
		// mode creates a second animator without disposing the first.
		if(oldOfflineMode != offlineMode) {
			// stop any running animation if exists
			disposeAnimator();
		}
		// disable the canvas
		setEnabled(false);
		redraw();
		// create a animation for connecting and disconnecting
		if(offlineMode == MODE_CONNECTING || offlineMode == MODE_DISCONNECTING) {
			animator = new GifAnimator(this,Palette.WHITE,false);
			// The animator is only loaded here; paintAnimation starts it on the next paint, once
			// the client size is known.
			animator.load(getClass().getResourceAsStream("/cycle.gif"));
		}
	}
	
	/**
	 * Switches to online mode.
	 */
	public void setOnlineMode() {
		// stop and remove animation, freeing its resources
		disposeAnimator();
		// enable the canvas for operation
		setEnabled(true);
		// get whether to display video
		final boolean useVideo = Settings.getAdvancedGui();
		gm.setAdvancedGui(useVideo);
		// redo the layout of controls
		gm.calcLayout(this);
		
		// Video setup and the register reads run off the UI thread, so the display stays
		// responsive while the busy indicator shows.
		AsyncBusyIndicator.exec(display,new Runnable(){
			public void run() {
				// skip if a disconnect has started meanwhile
				synchronized(syncMode) {
					if(offlineMode != MODE_DISCONNECTING) {
						if(useVideo) {
							video.configure();
							gm.setVideoSize(video.getFrameWidth(),video.getFrameHeight());
							video.connect();
						}
						// Runs under syncMode as well, so a disconnect requested meanwhile waits
						// until these reads finish.
						doOncePerConnection();
					}
				}
			}
		});
	}
	
	/**
	 * Routine that gets called once immediately after we connect to the server.
	 */
	public void doOncePerConnection() {
		// reset the hand force level
		int[] temp = new int[1];
		temp[0] = HandData.FORCE_DEFAULT;
		// Clears the register so each connection starts from a known value.
		internal.writeRegister(InternalModule.HAND,HandRegister.FORCE_LEVEL,temp);
		// get the maximum number of messages allowed
		internal.readRegister(InternalModule.VOICE,VoiceRegister.MAX_MESSAGE,maxMessage);
		// get the current light levels so UI state matches
		internal.readRegister(InternalModule.ARMS,ArmsRegister.LIGHTS,chassisLights);
		gm.setLights(chassisLights[0] == 0 ? false : true);
		// update display with initial robot values
		updateTemperature();
		updateBatteries();
	}
	
	/**
	 * Routine that asks for the temperature and updates the GUI.
	 */
	public void updateTemperature() {
		// A failed read shows -1 as the temperature.
		if(internal.readRegister(InternalModule.ARMS,ArmsRegister.TEMPERATURE,temp) == false) {
			temp[0] = -1;
		}
		gm.setTemperature(temp[0]);
		// This can run on a worker thread, so the redraw is handed to the UI thread.
		display.asyncExec(new Runnable(){
			public void run() {
				redraw();
			}
		});
	}
	
	/**
	 * Routine that asks for the battery levels and updates the GUI.
	 */
	public void updateBatteries() {
		// Reads two consecutive values into level; the return value is not checked, so a failed
		// read leaves the previous levels on screen.
		internal.readRegister(InternalModule.MOTHERBOARD,MotherboardRegister.BATTERY_MIND,level);
		// update the power indicator
		gm.setBatteryLogic(level[0]);
		gm.setBatteryMotors(level[1]);
		// redraw GUI
		display.asyncExec(new Runnable(){
			public void run(){
				redraw();
			}
		});
	}
	
	/**
	 * Updates the canvas with the next frame of video.
	 * @param rgbFrame	The array of RGB video to display.
	 * @param time		The time delta between frames in ms.
	 */
	public void updateVideo(final byte[] rgbFrame,final long time) {
		// update buffer
		gm.setVideoFrame(rgbFrame,time);
		// redraw GUI
		display.asyncExec(new Runnable(){
			public void run() {
				redraw();
			}
		});
	}
	
	/**
	 * Standard SWT paint method.
	 */
	public void paintControl(PaintEvent e) {
		GC g = e.gc;
		if(!isEnabled()) {
			// offlineMode is read here without the lock; a stale value only affects which screen
			// is drawn.
			if(offlineMode == MODE_SPLASH) {
				// draw initial screen
				splashScreen.calcLayout(getClientArea().width,getClientArea().height);
				splashScreen.paint(g);
			}
			else {
				paintAnimation(g);
			}
		}
		else {
			gm.paint(g);
		}
	}
	
	/**
	 * Used when connecting or disconnecting. Shows an animation on the screen.
	 * @param g		Graphics context.
	 */
	public void paintAnimation(GC g) {
		// clear the screen
		int screenWidth = getClientArea().width;
		int screenHeight = getClientArea().height;
		String msg = offlineMode == MODE_CONNECTING ? Locale.getString("gui.label.connecting") : Locale.getString("gui.label.disconnecting");
		g.setBackground(Palette.WHITE);
		g.fillRectangle(0,0,screenWidth,screenHeight);
		// draw the message below the animation
		Point p = animator.getSize();
		int cx = g.stringExtent(msg).x;
		// The text sits just below the animation: with a 400 px high client area and a 32 px
		// frame, y = (400+32)/2 = 216.
		g.drawString(msg,(screenWidth - cx) / 2,(screenHeight + p.y) / 2,true);
		// make sure its running
		if(!animator.isRunning()) {
			// Centered and lifted 10 px; with a 400x400 area and a 32x32 frame the animation
			// starts at (184,174).
			animator.start((screenWidth - p.x) / 2,((screenHeight - p.y) / 2) - 10);
		}
	}
	
	/**
	 * Method required by KeyListener. Starts the timer for a long-press.
	 */
	public void keyPressed(KeyEvent e) {
		// Auto-repeat sends more presses; only the first one sets the start time.
		if(timePressed == 0) {
			timePressed = System.currentTimeMillis();
		}
	}
	
	/**
	 * Method required by KeyListener. Processes the long-press and calls keyPushed.
	 */
	public void keyReleased(KeyEvent e) {
		boolean hold = false;
		// A release more than 500 ms after the first press counts as a long press.
		if(System.currentTimeMillis() > (timePressed + Settings.TIME_HOLD)) {
			hold = true;
		}
		keyPushed(e,hold);
		// Resetting after handling lets the next press start a new timing.
		timePressed = 0;
	}
	
	/**
	 * This method is called on keyReleased and processes the input commands.
	 * @param e		The key release event.
	 * @param hold	true=long-press, false=normal.
	 */
	private void keyPushed(KeyEvent e,boolean hold) {
		// check for control mode-independent keys
		switch(e.character) {
			// Letter keys control video recording in every control mode and skip the redraw.
			case 'R':
			case 'r':
				video.startVideoFile();
				return;
			case 'S':
			case 's':
				video.stopVideoFile();
				return;
			case 'C':
			case 'c':
				video.exitVideoFile();
				return;
		}
		// check for control-mode independent function keys
		switch(e.keyCode) {
			// cycle the control mode
			case SWT.KEYPAD_0:
				if(!hold) {
					// The URC mode is page-based, so the prompt shows the current page, e.g. ">
					// 3-".
					if(gm.cycleControlMode() == CTRL_URC_SEND) {
						gm.setActionString("> " + current_page + "-");
					}
					else {
						gm.setActionString("");
					}
				}
				break;
			default: {
				// forward to current control mode
				int controlBase = gm.getControlMode();
				if(controlBase == CTRL_BASE) {
					keyPushedBase(e,hold);
				}
				else if(controlBase == CTRL_HEAD) {
					keyPushedHead(e,hold);
				}
				else if(controlBase == CTRL_URC_SEND) {
					keyPushedUrcx(e,hold);
				}
				break;
			}
		}
		// redraw canvas
		redraw();
	}
	
	// arrays for local copies of drivetrain-specific registers
	private int[] leftTool = new int[1];
	private int[] rightTool = new int[1];
	private int[] chassisLights = new int[1];
	
	/**
	 * This method makes calls to InternalWrapper to execute drivetrain commands.
	 * @param e		The keypress event.
	 * @param hold	true=long-press.
	 */
	private void keyPushedBase(KeyEvent e,boolean hold) {
		int[] regValue = new int[1];
		switch(e.keyCode) {
			// stop
			case ' ':
				regValue[0] = BaseData.STOP;
				// Speed 0 written to the forward register stops the drivetrain.
				internal.writeRegister(InternalModule.BASE,BaseRegister.FORWARD,regValue);
				gm.setActionString("");
				gm.setAction(IM_STOP);
				baseDirection = IM_STOP;
				break;
			// move forward
			case SWT.ARROW_UP:
				// update canvas graphics
				gm.setActionString("");
				gm.setAction(IM_FORWARD);
				// update robot
				regValue[0] = hold ? BaseData.FAST : BaseData.SLOW;
				internal.writeRegister(InternalModule.BASE,BaseRegister.FORWARD,regValue);
				baseDirection = IM_FORWARD;
				break;
			// move backward
			case SWT.ARROW_DOWN:
				// update canvas graphics
				gm.setActionString("");
				gm.setAction(IM_BACKWARD);
				// update robot
				regValue[0] = hold ? BaseData.FAST : BaseData.SLOW;
				internal.writeRegister(InternalModule.BASE,BaseRegister.BACKWARD,regValue);
				baseDirection = IM_BACKWARD;
				break;
			// turn left
			case SWT.ARROW_LEFT:
				// update canvas graphics
				gm.setActionString("");
				gm.setAction(IM_LEFT);
				// update robot
				// depending on the current direction, turn using different registers
				if(baseDirection == IM_STOP) {
					regValue[0] = hold ? BaseData.SPIN : BaseData.SPIN_90;
					internal.writeRegister(InternalModule.BASE,BaseRegister.ROTATE_BWD_CCW,regValue);
				}
				else {
					// Left and right turns differ only in the low bit: 64/32 for left, 65/33 for
					// right.
					regValue[0] = hold ? BaseData.HARD_LEFT : BaseData.SOFT_LEFT;
					internal.writeRegister(InternalModule.BASE,baseDirection == IM_FORWARD ? BaseRegister.ROTATE_FWD_CW : BaseRegister.ROTATE_BWD_CCW,regValue);
				}
				break;
			// turn right
			case SWT.ARROW_RIGHT:
				// update canvas graphics
				gm.setActionString("");
				gm.setAction(IM_RIGHT);
				// update robot
				// depending on the current direction, turn using different registers
				if(baseDirection == IM_STOP) {
					regValue[0] = hold ? BaseData.SPIN : BaseData.SPIN_90;
					internal.writeRegister(InternalModule.BASE,BaseRegister.ROTATE_FWD_CW,regValue);
				}
				else {
					regValue[0] = hold ? BaseData.HARD_RIGHT : BaseData.SOFT_RIGHT;
					internal.writeRegister(InternalModule.BASE,baseDirection == IM_FORWARD ? BaseRegister.ROTATE_FWD_CW : BaseRegister.ROTATE_BWD_CCW,regValue);
				}
				break;
			// toggle the right tool
			case SWT.KEYPAD_MULTIPLY:
				// XOR with 0xFF flips the cached value between 0 and 0xFF; the robot state is
				// assumed to start off.
				rightTool[0] ^= ArmsData.TOOL_ON;
				internal.writeRegister(InternalModule.ARMS,ArmsRegister.RIGHT_TOOL,rightTool);
				break;
			// toggle the left tool
			case SWT.KEYPAD_DIVIDE:
				leftTool[0] ^= ArmsData.TOOL_ON;
				internal.writeRegister(InternalModule.ARMS,ArmsRegister.LEFT_TOOL,leftTool);
				break;
			// left flag
			case SWT.KEYPAD_1:
				regValue[0] = ArmsData.DOWN;
				internal.writeRegister(InternalModule.ARMS,ArmsRegister.LEFT,regValue);
				gm.setActionString(Locale.getString("gui.flag.left"));
				gm.setAction(IM_BACKWARD);
				break;
			// base
			case SWT.KEYPAD_2:
				regValue[0] = BaseData.DOWN;
				internal.writeRegister(InternalModule.BASE,BaseRegister.HIP,regValue);
				gm.setActionString(Locale.getString("gui.flag.base"));
				gm.setAction(IM_BACKWARD);
				break;
			// right flag, or hand command on long-press
			case SWT.KEYPAD_3:
				// A long press on 3, 6 or 9 closes, stops or opens the hand instead of moving the flag.
				if(hold) {
					regValue[0] = HandData.CLOSE;
					internal.writeRegister(InternalModule.HAND,HandRegister.COMMAND,regValue);
				}
				else {
					regValue[0] = ArmsData.DOWN;
					internal.writeRegister(InternalModule.ARMS,ArmsRegister.RIGHT,regValue);
					gm.setActionString(Locale.getString("gui.flag.right"));
					gm.setAction(IM_BACKWARD);
				}
				break;
			// left flag
			case SWT.KEYPAD_4:
				regValue[0] = ArmsData.STOP;
				internal.writeRegister(InternalModule.ARMS,ArmsRegister.LEFT,regValue);
				gm.setActionString(Locale.getString("gui.flag.left"));
				gm.setAction(IM_STOP);
				break;
			// toggle the chassis lights
			case SWT.KEYPAD_5:
				// update local copy and write it to robot
				chassisLights[0] ^= ArmsData.LIGHTS_ON;
				internal.writeRegister(InternalModule.ARMS,ArmsRegister.LIGHTS,chassisLights);
				// update lights indicator
				gm.setLights(chassisLights[0] == 0 ? false : true);
				break;
			// right flag, or hand command on long-press
			case SWT.KEYPAD_6:
				if(hold) {
					regValue[0] = HandData.STOP;
					internal.writeRegister(InternalModule.HAND,HandRegister.COMMAND,regValue);
				}
				else {
					regValue[0] = ArmsData.STOP;
					internal.writeRegister(InternalModule.ARMS,ArmsRegister.RIGHT,regValue);
					gm.setActionString(Locale.getString("gui.flag.right"));
					gm.setAction(IM_STOP);
				}
				break;
			// left flag
			case SWT.KEYPAD_7:
				regValue[0] = ArmsData.UP;
				internal.writeRegister(InternalModule.ARMS,ArmsRegister.LEFT,regValue);
				gm.setActionString(Locale.getString("gui.flag.left"));
				gm.setAction(IM_FORWARD);
				break;
			// base
			case SWT.KEYPAD_8:
				regValue[0] = BaseData.UP;
				internal.writeRegister(InternalModule.BASE,BaseRegister.HIP,regValue);
				gm.setActionString(Locale.getString("gui.flag.base"));
				gm.setAction(IM_FORWARD);
				break;
			// right flag, or hand command on long-press
			case SWT.KEYPAD_9:
				if(hold) {
					regValue[0] = HandData.OPEN;
					internal.writeRegister(InternalModule.HAND,HandRegister.COMMAND,regValue);
				}
				else {
					regValue[0] = ArmsData.UP;
					internal.writeRegister(InternalModule.ARMS,ArmsRegister.RIGHT,regValue);
					gm.setActionString(Locale.getString("gui.flag.right"));
					gm.setAction(IM_FORWARD);
				}
				break;
		}
	}
	
	// local copy of the head LED state
	private int[] ledState = new int[1];
	
	/**
	 * This method makes calls to InternalWrapper to execute head commands.
	 * @param e		The keypress event.
	 * @param hold	true=long-press.
	 */
	private void keyPushedHead(KeyEvent e,boolean hold) {
		boolean change_leds = false;
		int[] led_switch = new int[1];
		int[] regValue = new int[1];
		switch(e.keyCode) {
			case ' ':
				if(hold) {
					int[] temp = new int[1];
					temp[0] = BrainData.TAKE_PICTURE;
					internal.writeRegister(InternalModule.BRAIN,BrainRegister.COMMAND,temp);
				}
				else {
					// send the temperature to the head
					int[] temp = new int[1];
					temp[0] = -1;
					// temp starts at -1, so if the read does not fill it, -1 is sent.
					internal.readRegister(InternalModule.ARMS,ArmsRegister.TEMPERATURE,temp);
					internal.writeRegister(InternalModule.VOICE,VoiceRegister.TEMPERATURE,temp);
				}
				break;
			// move head up
			case SWT.ARROW_UP:
				// update canvas graphics
				gm.setActionString("");
				gm.setAction(IM_FORWARD);
				// update robot
				regValue[0] = hold ? 4 : 2;
				internal.writeRegister(InternalModule.HEAD,HeadRegister.TILT_UP,regValue);
				break;
			// move head down
			case SWT.ARROW_DOWN:
				// update canvas graphics
				gm.setActionString("");
				gm.setAction(IM_BACKWARD);
				// update robot
				regValue[0] = hold ? 4 : 2;
				internal.writeRegister(InternalModule.HEAD,HeadRegister.TILT_DOWN,regValue);
				break;
			// move head left
			case SWT.ARROW_LEFT:
				// update canvas graphics
				gm.setActionString("");
				gm.setAction(IM_LEFT);
				// update robot
				regValue[0] = hold ? 6 : 3;
				internal.writeRegister(InternalModule.HEAD,HeadRegister.PAN_LEFT,regValue);
				break;
			// move head right
			case SWT.ARROW_RIGHT:
				// update canvas graphics
				gm.setActionString("");
				gm.setAction(IM_RIGHT);
				// update robot
				regValue[0] = hold ? 6 : 3;
				internal.writeRegister(InternalModule.HEAD,HeadRegister.PAN_RIGHT,regValue);
				break;
			case SWT.KEYPAD_MULTIPLY:
				change_leds = true;
				led_switch[0] = HeadData.RIGHT_EAR;
				break;
			case SWT.KEYPAD_DIVIDE:
				change_leds = true;
				led_switch[0] = HeadData.LEFT_EAR;
				break;
			case SWT.KEYPAD_1:
				change_leds = true;
				led_switch[0] = HeadData.LEFT_EYE_RED;
				break;
			// cycle to previous message
			case SWT.KEYPAD_2:
				int currentMessage = gm.getCurrentMessage();
				if(hold) {
					// The top bits pick the message command (0x80, 0x40 or 0x20) and the low 5
					// bits the message number, so numbers above 31 wrap; message 5 with 0x80 gives
					// 0x85.
					regValue[0] = VoiceData.PLAY | (currentMessage & VoiceData.MESSAGE_MASK);
					internal.writeRegister(InternalModule.VOICE,VoiceRegister.MESSAGE,regValue);
					gm.setMsgAction(MSG_PLAY);
				}
				else {
					currentMessage--;
					// Messages are numbered 1 to maxMessage and wrap at both ends.
					if(currentMessage < 1) {
						currentMessage = maxMessage[0];
					}
					gm.setCurrentMessage(currentMessage);
				}
				break;
			case SWT.KEYPAD_3:
				change_leds = true;
				led_switch[0] = HeadData.RIGHT_EYE_RED;
				break;
			case SWT.KEYPAD_4:
				change_leds = true;
				led_switch[0] = HeadData.LEFT_EYE_YELLOW;
				break;
			// play or stop message
			case SWT.KEYPAD_5:
				if(hold) {
					currentMessage = gm.getCurrentMessage();
					regValue[0] = VoiceData.DELETE | (currentMessage & VoiceData.MESSAGE_MASK);
					internal.writeRegister(InternalModule.VOICE,VoiceRegister.MESSAGE,regValue);
					gm.setMsgAction(MSG_DELETE);
				}
				else {
					regValue[0] = VoiceData.STOP;
					internal.writeRegister(InternalModule.VOICE,VoiceRegister.MESSAGE,regValue);
					gm.setMsgAction(MSG_STOP);
				}
				break;
			case SWT.KEYPAD_6:
				change_leds = true;
				led_switch[0] = HeadData.RIGHT_EYE_YELLOW;
				break;
			case SWT.KEYPAD_7:
				change_leds = true;
				led_switch[0] = HeadData.LEFT_EYE_GREEN;
				break;
			// cycle forward to next message
			case SWT.KEYPAD_8:
				currentMessage = gm.getCurrentMessage();
				if(hold) {
					regValue[0] = VoiceData.RECORD | (currentMessage & VoiceData.MESSAGE_MASK);
					internal.writeRegister(InternalModule.VOICE,VoiceRegister.MESSAGE,regValue);
					gm.setMsgAction(MSG_RECORD);
				}
				else {
					currentMessage++;
					if(currentMessage > maxMessage[0]) {
						currentMessage = 1;
					}
					gm.setCurrentMessage(currentMessage);
				}
				break;
			case SWT.KEYPAD_9:
				change_leds = true;
				led_switch[0] = HeadData.RIGHT_EYE_GREEN;
				break;
		}
		if(change_leds) {
			change_leds = false;
			// Each LED is one bit in ledState: LED_ON turns a bit on and LED_OFF turns it off,
			// so the cache must change together with the write.
			if((ledState[0] & led_switch[0]) == 0) {
				// turn led on
				internal.writeRegister(InternalModule.HEAD,HeadRegister.LED_ON,led_switch);
				ledState[0] |= led_switch[0];
			}
			else {
				// turn led off
				internal.writeRegister(InternalModule.HEAD,HeadRegister.LED_OFF,led_switch);
				ledState[0] &= ~led_switch[0];
			}
		}
	}
	
	/**
	 * Page index from 0 to 24; the digit keys send page*10 plus the digit.
	 */
	int current_page = 0;
	
	private void keyPushedUrcx(KeyEvent e,boolean hold) {
		int[] urc = new int[2];
		// Alternate mode always sends 32; otherwise a long press sends 99 and a short press 96.
		urc[0] = gm.isAlternateMode() ? 32 : hold ? 99 : 96;
		// For example, page 3 and keypad 7 give 37; '*' gives the next multiple of ten, 40.
		urc[1] = current_page * 10;
		switch(e.keyCode) {
			case ' ':
				urc[1] = 0;
				break;
			case SWT.KEYPAD_MULTIPLY:
				urc[1] += 10;
				break;
			case SWT.KEYPAD_1:
				urc[1] += 1;
				break;
			case SWT.KEYPAD_2:
				urc[1] += 2;
				break;
			case SWT.KEYPAD_3:
				urc[1] += 3;
				break;
			case SWT.KEYPAD_4:
				urc[1] += 4;
				break;
			case SWT.KEYPAD_5:
				urc[1] += 5;
				break;
			case SWT.KEYPAD_6:
				urc[1] += 6;
				break;
			case SWT.KEYPAD_7:
				urc[1] += 7;
				break;
			case SWT.KEYPAD_8:
				urc[1] += 8;
				break;
			case SWT.KEYPAD_9:
				urc[1] += 9;
				break;
			default: {
				// arrow keys switch the page, nothing is sent
				switch(e.keyCode) {
					case SWT.ARROW_UP:
						current_page++;
						// Stepping past either end jumps to the other end instead of clamping,
						// e.g. page 22 plus 5 becomes 0, not 2.
						if(current_page > 24) {
							current_page = 0;
						}
						break;
					case SWT.ARROW_DOWN:
						current_page--;
						if(current_page < 0) {
							current_page = 24;
						}
						break;
					case SWT.ARROW_LEFT:
						current_page -= 5;
						if(current_page < 0) {
							current_page = 24;
						}
						break;
					case SWT.ARROW_RIGHT:
						current_page += 5;
						if(current_page > 24) {
							current_page = 0;
						}
						break;
					case SWT.KEYPAD_DIVIDE:
						gm.toggleAlternateMode();
						break;
					default:
						// other keys are ignored
						return;
				}
				gm.setActionString("> " + current_page + "-");
				// Page changes only update the prompt; nothing is written to the robot.
				return;
			}
		}
		internal.writeRegister(InternalModule.BRAIN,BrainRegister.REMOTE_CONTROL,urc);
	}
	
	/**
	 * Not used.
	 */
	public void controlMoved(ControlEvent e) {
	}
	
	/**
	 * Called when a control is resized.
	 */
	public void controlResized(ControlEvent e) {
		gm.calcLayout(this);
		redraw();
	}
	
	/**
	 * Releases the graphics resources.
	 */
	public void widgetDisposed(DisposeEvent e) {
		gm.dispose();
		disposeAnimator();
		splashScreen.dispose();
	}
	
	/**
	 * Stops the connect or disconnect animation, if any, and releases it.
	 */
	private void disposeAnimator() {
		if(animator != null) {
			animator.stop();
			animator.dispose();
			animator = null;
		}
	}
}
