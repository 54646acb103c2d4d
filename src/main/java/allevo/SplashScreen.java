package allevo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

import allevo.graphics.ExtendedImage;
import allevo.graphics.Palette;

public class SplashScreen {
	private static final int SPACING = 4;
	private static final String TITLE = "PC Control";
	private static final String COPY = "Copyright 2006";
	private Image logoRT, robot;
	private String versionString;
	private int screenWidth, screenHeight;
	private int robotHeight;
	private int logoHeight;
	private Font fontTitle, fontSmall;
	private int titleHeight, cy, logoWidth, smallHeight;
	private boolean hasTitle, hasLogo, hasCopy;
	private int copyWidth, titleWidth, robotWidth;
	private String localeString;

	public SplashScreen(String locale, String version) {
		localeString = locale;
		versionString = "Ver " + version;
		// Load the pictures
		logoRT = ExtendedImage.loadImage("/robotech-logo.png");
		robot = ExtendedImage.loadImage("/robot-intro.png");
		robotHeight = robot.getBounds().height;
		robotWidth = robot.getBounds().width;
		logoHeight = logoRT.getBounds().height;
		logoWidth = logoRT.getBounds().width;
		// Load fonts and compute their height
		Display display = Display.getCurrent();
		GC g = new GC(display);
		FontData fd[] = display.getSystemFont().getFontData();
		fontTitle = new Font(display, fd[0].getName(), Settings.FONT_LARGE,
				SWT.BOLD);
		fontSmall = new Font(display, fd[0].getName(), Settings.FONT_SMALL,
				SWT.NORMAL);
		g.setFont(fontTitle);
		Point p = g.stringExtent(TITLE);
		titleHeight = p.y;
		titleWidth = p.x;
		g.setFont(fontSmall);
		// Measured on a string with both capitals and descenders so the height covers a full line
		// of small text.
		smallHeight = g.stringExtent("MTqp").y;
		copyWidth = g.stringExtent(COPY).x;
		g.dispose();
	}

	protected void dispose() {
		fontSmall.dispose();
		fontTitle.dispose();
		robot.dispose();
		logoRT.dispose();
	}

	public void calcLayout(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		cy = screenHeight - robotHeight;
		hasTitle = false;
		if (cy >= SPACING + titleHeight) {
			cy -= SPACING + titleHeight;
			hasTitle = true;
		}
		hasLogo = false;
		hasCopy = false;
		if (cy >= SPACING + logoHeight) {
			cy -= SPACING + logoHeight;
			hasLogo = true;
			hasCopy = true;
		} else if (cy >= SPACING + smallHeight) {
			cy -= SPACING + smallHeight;
			hasCopy = true;
		}
		cy /= 2;
	}

	public void paint(GC g) {
		// Clear background
		g.setBackground(Palette.WHITE);
		g.fillRectangle(0, 0, screenWidth, screenHeight);
		g.setForeground(Palette.BLACK);
		// Draw contents
		int cx = screenWidth / 2, y = cy;
		// Draw robot
		g.drawImage(robot, cx - robotWidth / 2, y);
		y += robotHeight + SPACING;
		if (hasTitle) {
			// Draw title
			g.setFont(fontTitle);
			g.drawString(TITLE, cx - titleWidth / 2, y, true);
			y += titleHeight + SPACING;
		}
		int x = cx;
		if (hasCopy)
			x -= (copyWidth + SPACING) / 2;
		if (hasLogo) {
			// Draw logo and copyright
			x -= (logoWidth + SPACING) / 2;
			g.drawImage(logoRT, x, y);
			x += logoWidth + SPACING;
			y += (logoHeight - smallHeight) / 2;
		}
		if (hasCopy) {
			g.setFont(fontSmall);
			g.drawString(COPY, x, y, true);
		}
		g.setFont(fontSmall);
		// Print current version
		g.drawText(versionString, screenWidth - SPACING
				- g.stringExtent(versionString).x, SPACING, true);
		// Print current language
		g.drawString(localeString, SPACING, SPACING, true);
	}
}
