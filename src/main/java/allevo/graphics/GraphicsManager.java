package allevo.graphics;

import communication.handler.internal.MotherboardData;

import java.text.DecimalFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;

import allevo.Locale;
import allevo.Settings;

/**
 * Class used to handle all the GUI elements
 * 
 */
public class GraphicsManager implements GraphicsEnum
{
	private int frameHeight;
	private int frameWidth;

	// various definitions
	private int flagUpdate;
	private static final int UPDATE_ACTIONSTRING = 0x0001;
	private static final int UPDATE_ACTION = 0x0002;
	private static final int UPDATE_VIDEO = 0x0004;
	private static final int UPDATE_MSGACTION = 0x0008;
	private static final int UPDATE_CONTROLMODE = 0x0010;
	private static final int UPDATE_CURRENTMESSAGE = 0x0020;
	private static final int UPDATE_LIGHTS = 0x0040;
	private static final int UPDATE_BATTERYLOGIC = 0x0080;
	private static final int UPDATE_BATTERYMOTORS = 0x0100;
	private static final int UPDATE_TEMPERATURE = 0x0200;

	private int controlMode = 0;
	private int currentMessage = 1;

	private int msgAction = 0;
	private int action = 0;

	private String actionString = "";

	private boolean advancedGui;

	/* variables used for the layout calculation */
	private int screenWidth;
	private int screenHeight;
	private int videoWidth;
	private int videoHeight;
	private int videoResizeFactor;
	private int footer;
	private int header;
	private int miniStep;
	private int arrowStep;

	/* variables used for the layout */
	private Font fontTemp;
	private Font fontMsg;
	private Font fontFlag;
	private int batteryArea;
	private int tempArea;
	private int lightArea;
	private int batteryHeight;
	private int batteryWidth;
	private Color[] arrowColors = new Color[5];

	/* images for interface */
	private Image imgHead;
	private Image imgBase;
	private Image imgSend;
	private Image imgLearn;
	private Image termo;
	private Image luceA;
	private Image luceS;

	private byte[] frame;

	// states
	private boolean stateLights = false;
	private int stateBattLogic = 0;
	private int stateBattMotors = 0;
	private int stateTemperature = -1;

	/* cache values */
	private int xTempIcon;
	private int yTempIcon;
	private int wTempIcon;
	private int xEnvelIcon;
	private int yEnvelIcon;

	/* common values */
	private int fontHeight;
	private Image offScreenImage;
	private GC offScreenImageGC;
	private ImageData	imageData;

	/**
	 * Completely initializes the image handler.
	 * It loads the images used by the GUI.
	 */
	public GraphicsManager()
	{
		termo = ExtendedImage.loadImage("/termometro.png");
		luceA = ExtendedImage.loadImage("/lights-on.png");
		luceS = ExtendedImage.loadImage("/lights-off.png");
		imgHead = ExtendedImage.loadImage("/mode-head.png");
		imgBase = ExtendedImage.loadImage("/mode-base.png");
		imgSend = ExtendedImage.loadImage("/mode-send.png");
		imgLearn = ExtendedImage.loadImage("/mode-learn.png");
	}

	/**
	 * Free the memory used by the class
	 */
	public void dispose()
	{
		// The fonts exist only after calcFixedLayout has run; calling this earlier throws.
		fontTemp.dispose();
		fontMsg.dispose();
		fontFlag.dispose();
		imgHead.dispose();
		imgBase.dispose();
		imgSend.dispose();
		imgLearn.dispose();

		luceA.dispose();
		luceS.dispose();
		termo.dispose();

		if (offScreenImageGC != null && !offScreenImageGC.isDisposed())
			offScreenImageGC.dispose();
		if (offScreenImage != null && !offScreenImage.isDisposed())
			offScreenImage.dispose();
	}

	/**
	* Initializes the class.
	* Computes the fixed layout elements for the class and updates its environment.
	* @param canvas the canvas to paint inside
	*/
	public synchronized void calcFixedLayout(Canvas canvas)
	{
		Display display = canvas.getShell().getDisplay();
		GC g = new GC(display);

		// fonts initialization
		FontData[] fd = display.getSystemFont().getFontData();
		fontTemp = new Font(display, fd[0].getName(), Settings.FONT_SMALL, SWT.ITALIC);
		fontMsg = new Font(display, fd[0].getName(), Settings.FONT_SMALL, SWT.NORMAL);
		fontFlag = new Font(display, fd[0].getName(), Settings.FONT_SMALL, SWT.BOLD);

		g.setFont(fontTemp);
		// Uses letters with ascenders and descenders to measure the full line height.
		fontHeight = g.stringExtent("MTqp").y;

		// The temperature area reserves room for the icon plus a sample reading, with a 3-pixel
		// gap.
		tempArea = termo.getBounds().width + g.stringExtent("40 C").x + 3;
		lightArea = luceA.getBounds().width + 3;

		g.dispose();
		
		frameWidth = Settings.getVideoWidth();
		frameHeight = Settings.getVideoHeight();
	}

	/**
	* Updates the class layout information.
	* Computes the layout elements for the class and updates its environment.
	* @param canvas where the class can draw
	*/
	public synchronized void calcLayout(Canvas canvas)
	{
		// -1 sets every UPDATE_ bit and also lets drawBackground run, which only happens on a full
		// repaint; each paint method clears its own bit, so flagUpdate never returns to -1 until
		// the next layout.
		flagUpdate = -1;

		screenWidth = canvas.getClientArea().width;
		screenHeight = canvas.getClientArea().height;

		// off-screen image buffer
		if (offScreenImage != null && !offScreenImage.isDisposed())
			offScreenImage.dispose();
		if (offScreenImageGC != null && !offScreenImageGC.isDisposed())
			offScreenImageGC.dispose();

		Display display = canvas.getShell().getDisplay();
		offScreenImage = new Image(display, screenWidth, screenHeight);
		offScreenImageGC = new GC(offScreenImage);

		if (advancedGui) {
			// video position
			videoResizeFactor = Math.min(screenWidth / frameWidth, (screenHeight - 48) / frameHeight);
			videoWidth = frameWidth * videoResizeFactor;
			videoHeight = frameHeight * videoResizeFactor;

			// footer control line and control box
			footer = Math.max(48, (screenHeight - videoHeight) / 3 * 2);
			header = screenHeight - videoHeight - footer;
		} else {
			footer = imgHead.getBounds().height;

			// header battery line and temperature
			header = luceA.getBounds().height;
		}

		// What remains after the temperature and light areas holds the two batteries, each drawn
		// in half of it.
		batteryArea = screenWidth - tempArea - lightArea - 12;

		batteryWidth = Math.max(fontHeight * 2, Math.min((batteryArea - 12) / 2, fontHeight * 4));
		batteryHeight = Math.min(Math.max(fontHeight, header - fontHeight - 4), batteryWidth * 2 / 5);

		// arrow sizes
		arrowStep = (Math.min(screenWidth, screenHeight - header - footer) / 12) & ~1;
		miniStep = (Math.min(screenWidth, footer) / 12) & ~1;
	}

	/**
	*	Computes the current color scheme for the steering arrow
	*/
	private void updateArrowColors()
	{
		for (int i = 0; i < 5; i++)
			arrowColors[i] = Palette.ARROW_OFF;
		
		// action indexes arrowColors directly, so it must lie in 0..4, or this throws; 0 lights
		// the centre octagon.
		arrowColors[action] = Palette.ARROW_ON;
	}

	/** 
	 * Draws the base window background.
	*/
 	private void drawBackground(GC g)
	{
		// The background only paints right after calcLayout; otherwise partial updates draw over
		// the existing off-screen image.
		if (flagUpdate != -1)
			return;

		g.setBackground(Palette.WHITE);
		g.fillRectangle(0, 0, screenWidth, screenHeight);

		// temperature icon
		xTempIcon = 1;
		yTempIcon = 2;
		wTempIcon = termo.getBounds().width;
		g.drawImage(termo, xTempIcon, yTempIcon);

		// envelop icon
		xEnvelIcon = 3;
		yEnvelIcon = screenHeight - Settings.ENVELOPE_HEIGHT - 3;
		g.setForeground(Palette.BLACK);
		g.drawRectangle(xEnvelIcon, yEnvelIcon, Settings.ENVELOPE_WIDTH, Settings.ENVELOPE_HEIGHT);
		g.drawLine(xEnvelIcon, yEnvelIcon, xEnvelIcon + Settings.ENVELOPE_WIDTH / 2, yEnvelIcon + Settings.ENVELOPE_HEIGHT / 2);
		g.drawLine(xEnvelIcon + Settings.ENVELOPE_WIDTH, yEnvelIcon, xEnvelIcon + Settings.ENVELOPE_WIDTH / 2, yEnvelIcon + Settings.ENVELOPE_HEIGHT / 2);

		// video corners
		if (advancedGui)
			drawCorner(g);
	}

	/**
	 * Paints the steering arrow
	 */
	private void paintArrows(GC g)
	{
		if ((flagUpdate & UPDATE_ACTION) == 0)
			return;
		flagUpdate &= ~UPDATE_ACTION;

		updateArrowColors();

		int cx = screenWidth / 2;
		int cy;

		int step;
		
		int vLen;
		int hLen;
		
		int outerDia;
		int innerDia;
		
		if (advancedGui) {
			cy = screenHeight - footer / 2;
			
			step = miniStep;
			
			vLen = 2;
			hLen = 3;
			
			outerDia = 2 * step + 3;
			innerDia = 2 * step - 1;
		} else {
			cy = (screenHeight - footer + header) / 2;
			
			step = arrowStep;

			vLen = 3;
			hLen = 3;
			
			outerDia = 2 * step + 7;
			innerDia = 2 * step + 1;
		}

		ExtendedGraphics eg = new ExtendedGraphics(g);
		
		eg.setLineColor(Palette.BLACK);

		
		eg.setFillColor(Palette.WHITE);
		eg.drawOctagon(cx, cy, outerDia, step + 1);

		eg.setFillColor(arrowColors[IM_STOP]);
		eg.setLineColor(arrowColors[IM_STOP]);
		eg.drawOctagon(cx, cy, innerDia, step - 1);

		eg.setLineColor(Palette.BLACK);
		
		eg.setFillColor(arrowColors[IM_LEFT]);
		eg.drawArrowLeft(cx-2*step, cy, 2*step + 1, hLen*step, 4*step + 1, step);
		
		eg.setFillColor(arrowColors[IM_RIGHT]);
		eg.drawArrowRight(cx+2*step - 1, cy, 2*step + 1, hLen*step, 4*step + 1, step);
		
		eg.setFillColor(arrowColors[IM_FORWARD]);
		eg.drawArrowUp(cx, cy - 2*step, 2*step + 1, vLen*step, 4*step + 1, step);
		
		eg.setFillColor(arrowColors[IM_BACKWARD]);
		eg.drawArrowDown(cx, cy + 2*step - 1, 2*step + 1, vLen*step, 4*step + 1, step);
	}

	/**
	* Draws the little corners in the border of the video frame
	*/
	private void drawCorner(GC g)
	{
		int cx = screenWidth / 2;
		int cy = (screenHeight - footer + header + 6) / 2;

		g.setForeground(Palette.BLACK);
		
		int x = cx - videoWidth / 2 - 2;
		int y = cy - videoHeight / 2 - 2;
		g.drawLine(x, y, x + 3, y);
		g.drawLine(x, y, x, y + 3);

		x += videoWidth + 3;
		g.drawLine(x, y, x - 3, y);
		g.drawLine(x, y, x, y + 3);

		y += videoHeight + 3;
		g.drawLine(x, y, x - 3, y);
		g.drawLine(x, y, x, y - 3);

		x -= videoWidth + 3;
		g.drawLine(x, y, x + 3, y);
		g.drawLine(x, y, x, y - 3);
	}

	/**
	 * Paints the temperature value
	 */
	private void paintTemperature(GC g)
	{
		if ((flagUpdate & UPDATE_TEMPERATURE) == 0)
			return;
		flagUpdate &= ~UPDATE_TEMPERATURE;

		g.setFont(fontTemp);

		g.setBackground(Palette.WHITE);
		g.fillRectangle(xTempIcon + wTempIcon, yTempIcon, tempArea - (xTempIcon + wTempIcon),
			fontHeight + 1);
		g.setForeground(Palette.BLACK);
		// A negative temperature is shown as "--", so -1, the starting value, means unknown.
		g.drawString((stateTemperature >= 0 ? Integer.toString(stateTemperature) : "--") + "\u00B0C", xTempIcon
			+ wTempIcon, yTempIcon, true);
	}

	/**
	 * Paints the body flag string, when it is available.
	 */
	private void paintBodyFlag(GC g)
	{
		if ((flagUpdate & UPDATE_ACTIONSTRING) == 0)
			return;
		flagUpdate &= ~UPDATE_ACTIONSTRING;

		int x = 3;
		int h = fontHeight;
		int y = screenHeight - 12 - h / 2;

		// erase background
		g.setBackground(Palette.WHITE);
		g.fillRectangle(0, y - h, 48, h);

		// write the current body status
		if (actionString.length() > 0) {
			g.setForeground(Palette.RED);
			g.setFont(fontFlag);
			g.drawString(actionString, x, y - h, true);
		}
	}

	/**
	 * Paints the icon of the mode of the head
	*/
	private void paintModeIndicator(GC g)
	{
		if ((flagUpdate & UPDATE_CONTROLMODE) == 0)
			return;
		flagUpdate &= ~UPDATE_CONTROLMODE;

		int center_x = (screenWidth - imgHead.getBounds().width);
		int center_y = (screenHeight - imgHead.getBounds().height);

		switch (controlMode) {
			case CTRL_BASE:
				g.drawImage(imgBase, center_x, center_y);
				break;
			case CTRL_HEAD:
				g.drawImage(imgHead, center_x, center_y);
				break;
			case CTRL_URC_SEND:
				g.drawImage(imgSend, center_x, center_y);
				break;
			// Mode 5 is the alternate form of mode 2; alternate 3 and 4 draw nothing, leaving the
			// previous icon visible.
			case ALT_URC_LEARN:
				g.drawImage(imgLearn, center_x, center_y);
				break;
			default:
				break;
		}
	}

	/**
	* Paints the lights status.
	*/
	private void paintLights(GC g)
	{
		if ((flagUpdate & UPDATE_LIGHTS) == 0)
			return;
		flagUpdate &= ~UPDATE_LIGHTS;

		int x = screenWidth - lightArea;
		int y = 0;

		if (stateLights)
			g.drawImage(luceA, x, y);
		else
			g.drawImage(luceS, x, y);
	}

	/**
	* Draws a battery symbol with level representation.
	*/
	private void drawBattery(GC g, int x, int y, String idString, int level, double convFactor, int thresGood,
		int thresLow, int rangeMin, int rangeMax)
	{
		int pole_w = Math.max(batteryWidth / 10, 2);
		// Clearing the low bit then adding 1 gives an odd height, so the pole centres exactly on
		// the body; example: height 14 gives 4|1 = 5.
		int pole_h = ((batteryHeight / 3) & ~1) + 1; // force odd
		
		int innerWidth = batteryWidth - pole_w;
		
		int pole_x = x + innerWidth;
		int pole_y = y + (batteryHeight - pole_h)/2;

		// erase previous battery and draw in/out battery
		g.setBackground(Palette.BATTERY_BACK);
		g.fillRectangle(x, y, innerWidth, batteryHeight);
		g.fillRectangle(pole_x, pole_y, pole_w, pole_h);

		// draw battery level
		if (level >= thresGood)
			g.setBackground(Palette.BATTERY_GOOD);
		else if (level >= thresLow)
			g.setBackground(Palette.BATTERY_LOW);
		else
			g.setBackground(Palette.BATTERY_CRITICAL);

		if (level > 0)
			g.fillRectangle(x, y,
				Math.max(Math.min(level, rangeMax) - rangeMin, 0) * innerWidth / (rangeMax-rangeMin),
				batteryHeight);

		// outline battery
		g.setForeground(Palette.BLACK);
		g.drawRectangle(x, y, innerWidth, batteryHeight);
		g.drawRectangle(pole_x, pole_y, pole_w, pole_h);
		g.setForeground(Palette.WHITE);
		g.drawLine(x + 3, y + 2, x + innerWidth - 3, y + 2);

		g.setBackground(Palette.WHITE);
		g.fillRectangle(x, y - 2 - fontHeight, batteryWidth, fontHeight + 1);
		g.setForeground(Palette.BLACK);
		g.setFont(fontMsg);
		// level times convFactor gives the displayed voltage; example: 160 * 0.0247 prints about
		// "3.9V".
		g.drawString(idString + new DecimalFormat(" #.#V").format(level*convFactor), x, y - 2 - fontHeight, true);
	}

	/**
	* Draws the battery level for the logic module.
	*/
	private void paintBatteryLogic(GC g)
	{
		if ((flagUpdate & UPDATE_BATTERYLOGIC) == 0)
			return;
		flagUpdate &= ~UPDATE_BATTERYLOGIC;

		int x = tempArea + 6 + batteryArea / 2 - batteryWidth - 6;
		int y = Math.max(2 + fontHeight, (header - batteryHeight + 2 + fontHeight) / 2);

		drawBattery(g, x, y, Locale.getString("gui.flag.logic"), stateBattLogic, 0.024705882352941175,
			MotherboardData.BATTERY_LOGIC_GOOD, MotherboardData.BATTERY_LOGIC_LOW,
			MotherboardData.BATTERY_LOGIC_MIN, MotherboardData.BATTERY_LOGIC_MAX);
	}

	/**
	* Draws the battery level for the actuators module.
	*/
	private void paintBatteryMotors(GC g)
	{
		if ((flagUpdate & UPDATE_BATTERYMOTORS) == 0)
			return;
		flagUpdate &= ~UPDATE_BATTERYMOTORS;

		int x = tempArea + 6 + batteryArea / 2 + 6;
		int y = Math.max(2 + fontHeight, (header - batteryHeight + 2 + fontHeight) / 2);

		drawBattery(g, x, y, Locale.getString("gui.flag.motors"), stateBattMotors, 0.045098039215686274,
			MotherboardData.BATTERY_MOTORS_GOOD, MotherboardData.BATTERY_MOTORS_LOW,
			MotherboardData.BATTERY_MOTORS_MIN, MotherboardData.BATTERY_MOTORS_MAX);
	}

	/**
	* Round Robin Messaging message indicator.
	*/
	private void paintMessage(GC g)
	{
		if ((flagUpdate & UPDATE_CURRENTMESSAGE) == 0)
			return;
		flagUpdate &= ~UPDATE_CURRENTMESSAGE;

		// font
		g.setFont(fontMsg);

		// positions

		String msg = String.valueOf(currentMessage);

		// metric
		int msgWidth = g.stringExtent("00").x;
		int eraseHeight = fontHeight;

		// draw number
		int x = xEnvelIcon + Settings.ENVELOPE_WIDTH + 2;
		g.setBackground(Palette.WHITE);
		g.fillRectangle(x, yEnvelIcon + Settings.ENVELOPE_HEIGHT - eraseHeight, msgWidth + 1, eraseHeight + 1);
		g.setForeground(Palette.BLACK);
		g.drawString(msg, xEnvelIcon + Settings.ENVELOPE_WIDTH + 2, yEnvelIcon, true);
	}

	/**
	* Paints the round robin messaging action indicator.
	*/
	private void paintMessageIcon(GC g)
	{
		if ((flagUpdate & UPDATE_MSGACTION) == 0)
			return;
		flagUpdate &= ~UPDATE_MSGACTION;

		// font
		g.setFont(fontMsg);

		// positions
		int msgWidth = g.stringExtent("00").x;
		int x = xEnvelIcon + Settings.ENVELOPE_WIDTH + 2 + msgWidth + 2;

		int d1 = Math.min(12, fontHeight);
		int d2 = (d1 + 1) / 2;

		g.setBackground(Palette.WHITE);
		g.fillRectangle(x, yEnvelIcon + 2, d1 + 1, d1 + 1);

		switch (msgAction) {
			case MSG_RECORD:
				g.setBackground(Palette.RED);
				g.fillArc(x, yEnvelIcon + 2, d1, d1, 0, 360);
				break;
			case MSG_PLAY:
				g.setBackground(Palette.GREEN);
				g.fillPolygon(new int[] { x, yEnvelIcon + 2, x + d1, yEnvelIcon + d2 + 2, x, yEnvelIcon + d1 + 2 });
				break;
			default:
				g.setBackground(Palette.BLACK);
				g.fillRectangle(x, yEnvelIcon + 2, d1, d1);
				break;
		}
	}

	/**
	* Paints the video in the central square of the GUI.
	*/
	private void paintVideoFrame(GC g)
	{
		if ((flagUpdate & UPDATE_VIDEO) == 0)
			return;
		flagUpdate &= ~UPDATE_VIDEO;

		if (imageData != null) {
			Image image = new Image(Display.getCurrent(), imageData);

			final int cx = screenWidth / 2;
			final int cy = (screenHeight - footer + header + 6) / 2;

			g.drawImage(image,
				0, 0, frameWidth, frameHeight, // source
				cx - videoWidth / 2, cy - videoHeight / 2, videoWidth, videoHeight); // destination

			image.dispose();
		}
	}
	
	public synchronized void setVideoSize(int width, int height)
	{
		frameWidth = width;
		frameHeight = height;

		// Clearing these makes the next setVideoFrame allocate for the new frame size.
		frame = null;
		imageData = null;
	}

	/**
	 * Refreshes the GUI. It paints all enabled elements on the GUI and paints the off-screen
	 * image on the screen.
	 */
	public synchronized void paint(GC g)
	{
		// Background must come first, since it wipes the whole buffer that the other elements then
		// paint over.
		drawBackground(offScreenImageGC);
		paintBodyFlag(offScreenImageGC);
		paintMessage(offScreenImageGC);
		paintTemperature(offScreenImageGC);
		paintMessageIcon(offScreenImageGC);
		paintLights(offScreenImageGC);
		paintBatteryLogic(offScreenImageGC);
		paintBatteryMotors(offScreenImageGC);
		paintModeIndicator(offScreenImageGC);
		paintArrows(offScreenImageGC);
		if (advancedGui)
			paintVideoFrame(offScreenImageGC);

		// Only the finished off-screen image reaches the screen, which avoids flicker from partial
		// drawing.
		g.drawImage(offScreenImage, 0, 0);
	}

	/**
	 * Picks a color out of the shown video feed by computing pixel coodinate.
	 * Remeber to properly discriminate if picking outside of the video feed client region.
	 *
	 * @return null if the point is outside the video responding region
	 */
	public synchronized RGB pickColorAt(int x, int y)
	{
		// With no video area (the window is smaller than a frame, or no advanced GUI) there is
		// nothing to pick.
		if (imageData == null || videoWidth == 0 || videoHeight == 0)
			return null;

		final int ox = screenWidth / 2 - videoWidth / 2;
		// Must match the video centre used in paintVideoFrame and drawCorner, or picks land on the
		// wrong pixel.
		final int oy = (screenHeight - footer + header + 6) / 2 - videoHeight / 2;

		// Maps a screen point back into frame pixels by undoing the integer scale; with factor 2,
		// screen x = ox+5 gives fx = 2.
		int fx = (x - ox) * frameWidth / videoWidth;
		int fy = (y - oy) * frameHeight / videoHeight;

		if (fx >= 0 && fy >= 0 && fx < frameWidth && fy < frameHeight) {
			int val[] = new int[4];

			val[0] = imageData.getPixel(fx, fy);
			// Math.abs keeps the neighbour index at 0 on the first row or column (-1 becomes 1),
			// so edge pixels average with their right or lower neighbour instead.
			val[1] = imageData.getPixel(Math.abs(fx - 1), fy);
			val[2] = imageData.getPixel(fx, Math.abs(fy - 1));
			val[3] = imageData.getPixel(Math.abs(fx - 1), Math.abs(fy - 1));
			
			val[0] = average(average(val[0], val[1]), average(val[2], val[3]));

			// Any alpha byte is dropped, and the three channels are split out as red, green and
			// blue.
			return new RGB((val[0] & 0x00FF0000) >>> 16, (val[0] & 0x0000FF00) >>> 8, val[0] & 0x000000FF);
		}

		return null;
	}

	private static int average(int val1, int val2)
	{
		// Per-channel average with no carry between channels: (a^b)>>1 with the low bit of each
		// byte masked off, plus a&b. Example: 0x0000FF and 0x000001 give 0x000080.
		return (((val1 ^ val2) & 0xFEFEFE) >>> 1) + (val1 & val2);
	}

	/**
	* Assign a new RGB picture to the GUI.
	* Remember tu update the GUI so it can be drawns.
	*/
	public synchronized void setVideoFrame(byte[] rgbFrame, long time)
	{
		// image transfer
		if (frame == null)
			frame = new byte[rgbFrame.length];

		// Copies frame.length bytes, the size fixed by the first frame received; a later, shorter
		// rgbFrame throws, and a longer one is truncated. setAdvancedGui and setVideoSize reset
		// frame to null, so the size is taken again from the next frame.
		System.arraycopy(rgbFrame, 0, frame, 0, frame.length);

		// update flag
		flagUpdate |= UPDATE_VIDEO;

		// Wraps the copied buffer as 24-bit pixels with masks 0xFF0000/0xFF00/0xFF, so each
		// pixel's bytes are red, green and blue in that order; scanline pad 1 means rows are
		// packed with no padding.
		imageData = new ImageData(frameWidth, frameHeight, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF), 1, frame);
	}

	/**
	* Writes the bodyFlag message
	*/
	public synchronized void setActionString(String as)
	{
		// Reference comparison, not equals: a new String with the same text still triggers a
		// redraw.
		if (actionString != as) {
			actionString = as;
			flagUpdate |= UPDATE_ACTIONSTRING;
		}
	}

	/**
	 * Updates the GUI with the new steering action.
	 */
	public synchronized void setAction(int act)
	{
		if (action != act) {
			action = act;
			flagUpdate |= UPDATE_ACTION;
		}
	}

	/**
	* Updates the GUi with the new message action received.
	*/
	public synchronized void setMsgAction(int msg)
	{
		if (msgAction != msg) {
			msgAction = msg;
			flagUpdate |= UPDATE_MSGACTION;
		}
	}

	/**
	* Returns the current control mode.
	*/
	public synchronized int getControlMode()
	{
		// Values 3..5 mark the alternate form of modes 0..2; callers see only the base mode.
		return controlMode % CTRL_COUNT_MAX;
	}

	public synchronized int cycleControlMode()
	{
		// Cycling drops any alternate offset, so mode returns to 0..2.
		controlMode = ((controlMode % CTRL_COUNT_MAX) + 1) % CTRL_COUNT_MAX;
		flagUpdate |= UPDATE_CONTROLMODE;

		return controlMode;
	}
	
	public synchronized boolean isAlternateMode()
	{
		if (controlMode >= CTRL_COUNT_MAX)
			return true;
		else
			return false;
	}

	public synchronized void toggleAlternateMode()
	{
		if (controlMode < CTRL_COUNT_MAX)
			controlMode += CTRL_COUNT_MAX;
		else
			controlMode %= CTRL_COUNT_MAX;
		flagUpdate |= UPDATE_CONTROLMODE;
	}
	
	/**
	* Returns the current round robin message identifier.
	*/
	public synchronized int getCurrentMessage()
	{
		return currentMessage;
	}

	/**
	* Updates the GUI with the new message id.
	*/
	public synchronized void setCurrentMessage(int message)
	{
		if (currentMessage != message) {
			currentMessage = message;
			// A new message also redraws the action icon next to the number.
			flagUpdate |= UPDATE_CURRENTMESSAGE | UPDATE_MSGACTION;
		}
	}

	/**
	 * Updates the GUi with the status of the new lights
	 */
	public synchronized void setLights(boolean on)
	{
		if (stateLights != on) {
			stateLights = on;
			flagUpdate |= UPDATE_LIGHTS;
		}
	}

	/**
	* Updates the GUi with the state of the battery for the logic module.
	*/
	public synchronized void setBatteryLogic(int level)
	{
		if (stateBattLogic != level) {
			stateBattLogic = level;
			flagUpdate |= UPDATE_BATTERYLOGIC;
		}
	}

	/**
	* Updates the GUi with the state of the battery for the motors of the head.
	*/
	public synchronized void setBatteryMotors(int level)
	{
		if (stateBattMotors != level) {
			stateBattMotors = level;
			flagUpdate |= UPDATE_BATTERYMOTORS;
		}
	}

	/**
	* Updates the GUI with the temperature of the head.
	*/
	public synchronized void setTemperature(int temp)
	{
		if (stateTemperature != temp) {
			stateTemperature = temp;
			flagUpdate |= UPDATE_TEMPERATURE;
		}
	}
	
	public synchronized void setAdvancedGui(boolean mode)
	{	
		advancedGui = mode;

		// Clearing these forces the next setVideoFrame to reallocate for the current frame size.
		frame = null;
		imageData = null;
	}
}
