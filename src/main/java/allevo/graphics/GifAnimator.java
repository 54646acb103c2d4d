package allevo.graphics;

import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

/**
 * GIF Animator
 */
public class GifAnimator {

	ImageLoader loader;
	ImageData[] imageDataArray;
	private Thread animateThread;
	Image image;
	Device display;
	GC gc;
	Color background;
	boolean useGifBackground;
	
	volatile boolean alive;
	
	/**
	 * Construct an animator for the control which uses the given background color if none is specified in the GIF.
	 * If the useGifBackground flag is true, the GIF background color is used if one was specified.
	 */
	public GifAnimator(Control control, Color bkgnd, boolean useGifBackground) {
		display = control.getShell().getDisplay();
		// This GC is the one the animation thread draws to screen with. Release it with dispose
		// only after stop.
		gc = new GC(control);
		this.background = bkgnd;
		this.useGifBackground = useGifBackground;
	}
	
	public void dispose() {
		gc.dispose();
	}

	public synchronized void load(InputStream stream) {
		if (stream == null) return;
		try {
			loader = new ImageLoader();
			imageDataArray = loader.load(stream);
		} catch (SWTException ex) {
			System.out.println("There was an error loading the GIF");  //$NON-NLS-1$
			// Cleared so that start does nothing after a failed load.
			loader = null;
			imageDataArray = null;
		}
	}
	
	public synchronized Point getSize() {
		// null until a GIF has loaded.
		if (loader == null) return null;
		return new Point(loader.logicalScreenWidth, loader.logicalScreenHeight);
	}
	
	public synchronized void start(final int tx, final int ty) {
		if (isRunning()) return;
		// A single-frame GIF is not animated.
		if (loader == null || imageDataArray == null || imageDataArray.length <= 1) return;
		
		alive = true;
		animateThread = new Thread("Animation") {
			public void run() {

				/* Create an off-screen image to draw on, and a GC to draw with. */
				Image offScreenImage = new Image(display, loader.logicalScreenWidth, loader.logicalScreenHeight);
				GC offScreenImageGC = new GC(offScreenImage);
				offScreenImageGC.setBackground(background);
				offScreenImageGC.fillRectangle(0, 0, loader.logicalScreenWidth, loader.logicalScreenHeight);
				
				try {
					// loader.repeatCount 0 means loop forever; otherwise this copy counts down.
					int repeatCount = loader.repeatCount;

					int imageDataIndex = 0;
					ImageData imageData = imageDataArray[imageDataIndex];
					if (image != null && !image.isDisposed()) image.dispose();
					image = new Image(display, imageData);
					offScreenImageGC.drawImage(image, 0, 0, imageData.width, imageData.height, 
							imageData.x, imageData.y, imageData.width, imageData.height);
					 
					/* Animate until stopped or the repeat count runs out. */
					while (alive && (loader.repeatCount == 0 || repeatCount > 0)) {
						// The disposal method of the frame just shown applies before the next
						// frame is drawn.
						switch (imageData.disposalMethod) {
						case SWT.DM_FILL_BACKGROUND:
							/* Fill with the background color before drawing. */
							Color bgColor = null;
							if (useGifBackground && loader.backgroundPixel != -1) {
								bgColor = new Color(display, imageData.palette.getRGB(loader.backgroundPixel));
							}
							offScreenImageGC.setBackground(bgColor != null ? bgColor : background);
							offScreenImageGC.fillRectangle(imageData.x, imageData.y, imageData.width, imageData.height);
							// A colour is made per frame and freed here so none accumulate.
							if (bgColor != null) bgColor.dispose();
							break;
						case SWT.DM_FILL_PREVIOUS:
							/* Restore the previous image before drawing. */
							offScreenImageGC.drawImage(image, 0, 0, imageData.width, imageData.height, 
								imageData.x, imageData.y, imageData.width, imageData.height);
							break;
						default:
							break;
						}

						imageDataIndex = (imageDataIndex + 1) % imageDataArray.length;
						imageData = imageDataArray[imageDataIndex];
						image.dispose();
						image = new Image(display, imageData);
						offScreenImageGC.drawImage(image, 0, 0, imageData.width, imageData.height, 
							imageData.x, imageData.y, imageData.width, imageData.height);
						
						/* Draw the off-screen buffer to the screen. */
						gc.drawImage(offScreenImage, tx, ty);

						/* Sleep for the specified delay time (adding commonly-used slow-down fudge factors). */
						try {
							// delayTime is in hundredths of a second. The adjustments map 0 to 30
							// ms, 10 to 40 ms and 20 to 30 ms.
							int ms = imageData.delayTime * 10;
							if (ms < 20) ms += 30;
							if (ms < 30) ms += 10;
							Thread.sleep(ms);
						} catch (InterruptedException e) {
						}

						/* If we have just drawn the last image, decrement the repeat count and start again. */
						if (imageDataIndex == imageDataArray.length - 1) repeatCount--;
					}
				} catch (SWTException ex) {
					System.out.println("There was an error animating the GIF");  //$NON-NLS-1$
				} finally {
					if (offScreenImage != null && !offScreenImage.isDisposed()) offScreenImage.dispose();
					if (offScreenImageGC != null && !offScreenImageGC.isDisposed()) offScreenImageGC.dispose();
					if (image != null && !image.isDisposed()) image.dispose();
				}
			}
		};
		// Daemon, so the animation never keeps the JVM alive.
		animateThread.setDaemon(true);
		animateThread.start();
	}

	public synchronized void stop() {
		if (isRunning()) {
			// volatile, so the thread sees it on its next loop test. join can wait up to one frame
			// delay.
			alive = false;
			try {
				animateThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		animateThread = null;
	}
	
	public synchronized boolean isRunning() {
		// Also false once the repeat count has run out and the thread has ended.
		if (animateThread != null && animateThread.isAlive()) return true;
		return false;
	}
}
