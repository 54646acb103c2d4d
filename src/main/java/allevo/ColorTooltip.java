package allevo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Shell;

import allevo.graphics.GraphicsManager;

/**
 * ColorTooltip provides Tooltip functionality to a KeyboardCanvas, showing
 * the color under the mouse. The "Tooltip" is actually a borderless Shell.
 * The constructor installs the needed listeners on the canvas.
 */
public class ColorTooltip implements MouseTrackListener, DisposeListener, FocusListener{
	private CLabel label;
	private GraphicsManager gm;
	private Shell shell;
	private Canvas canvas;

	/**
	 * The unique constructor requires a reference to the widget class that is linked
	 */
	public ColorTooltip(KeyboardCanvas canvas, GraphicsManager gm) {
		this.gm = gm;
		this.canvas = canvas;
		shell = new Shell(canvas.getShell(), SWT.ON_TOP | SWT.TOOL | SWT.NO_TRIM);
		shell.setLayout(new FillLayout());
		// Disabled so the tooltip cannot take input or focus away from the canvas.
		shell.setEnabled(false);
		label = new CLabel(shell, SWT.SHADOW_OUT);
		label.addDisposeListener(this);
		// Install the listener
		canvas.addMouseTrackListener(this);
		canvas.addDisposeListener(this);
		canvas.addFocusListener(this);
	}

	/** Make shell visible, and capture mouse events */
	private void show() {
		// Capture keeps mouse events on the canvas while the tooltip shell is showing.
		canvas.setCapture(true);
		shell.setVisible(true);
	}

	/** Make shell invisible, and revoke mouse capture */
	private void hide() {
		shell.setVisible(false);
		canvas.setCapture(false);
	}

	/**
	 * Focus listeners
	 */
	public void focusGained(FocusEvent e) {
	}

	public void focusLost(FocusEvent e) {
		// Hiding on focus loss also releases the mouse capture taken in show.
		hide();
	}

	/**
	 * Mouse listeners: NOT NEEDED
	 */
    public void mouseEnter(MouseEvent e) {}

    public void mouseExit(MouseEvent e) {
	}

    /**
     * The MouseHover event is used for hovering the mouse over the canvas. Obtains
     * the RGB data at the specified position of the mouse, creates a small image
     * filled with that color and puts it in the tooltip window, which is then shown.
     */
    public void mouseHover(MouseEvent e) {
    	Image img = label.getImage();
    	label.setImage(null);
    	// Disposes the previous swatch before making a new one, so repeated hovers do not leak
    	// images.
    	if (img != null && !img.isDisposed()) img.dispose();
        RGB rgb = gm.pickColorAt(e.x, e.y);
        if (rgb == null) {
        	hide();
        } else {
        	// A 1-bit 16x16 image whose two palette entries are both the colour, so every pixel
        	// shows it whatever the bits.
        	img = new Image(null, new ImageData(16, 16, 1, new PaletteData(new RGB[] { rgb, rgb })));
        	label.setImage(img);
        	label.setText("RGB = ( " + rgb.red + " , " + rgb.green + " , " + rgb.blue + " )");
            Point size = label.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            Point loc = canvas.toDisplay(e.x, e.y);
        	// Offsets by half the label height on both axes; for a 20px-tall label the window
        	// starts 10px left and above the pointer.
        	shell.setBounds(shell.computeTrim(loc.x - size.y / 2, loc.y - size.y / 2, size.x, size.y));
        	show();
        }
    }

    /**
     * Releases the last swatch when the label is disposed, and detaches the listeners when the
     * canvas is disposed.
     */
    public void widgetDisposed(DisposeEvent e) {
    	// The label goes with the tooltip shell, and its last swatch with it.
    	if (e.widget == label) {
    		Image img = label.getImage();
    		if (img != null && !img.isDisposed()) img.dispose();
    		return;
    	}
        // Some cleanup
    	canvas.removeDisposeListener(this);
    	canvas.removeMouseTrackListener(this);
    	canvas.removeFocusListener(this);
    }
}
