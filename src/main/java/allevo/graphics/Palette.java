/*
 * Shared SWT colors, created once with a null device, that GraphicsManager uses for backgrounds,
 * outlines, steering arrows and battery fills.
 */
package allevo.graphics;

import org.eclipse.swt.graphics.Color;

public interface Palette
{
	// colors
	public final static Color BLACK = new Color(null, 0, 0, 0);
	public final static Color WHITE = new Color(null, 255, 255, 255);
	
	public final static Color RED = new Color(null, 255, 0, 0);
	public final static Color BLUE = new Color(null, 0, 0, 255);
	public final static Color GREEN = new Color(null, 0, 255, 0);

	/**
	 * The slot for the current action gets ARROW_ON; the other four get ARROW_OFF.
	 */
	public final static Color ARROW_ON = new Color(null, 192, 0, 0);
	public final static Color ARROW_OFF = new Color(null, 168, 168, 168);

	public final static Color BATTERY_BACK = new Color(null, 224, 224, 224);
	/**
	 * drawBattery picks GOOD at or above the good threshold, LOW at or above the low one,
	 * otherwise CRITICAL.
	 */
	public final static Color BATTERY_GOOD = new Color(null, 64, 224, 32);
	public final static Color BATTERY_LOW = new Color(null, 192, 192, 64);
	public final static Color BATTERY_CRITICAL = new Color(null, 192, 64, 64);
}
