/*
 * Loads images from class-path resources and converts raw pixel buffers: nearest-neighbour scaling
 * for 32, 16 and 8-bit arrays, and expansion of 16-bit 5-6-5 pixels to 24-bit. The three resize
 * methods share one integer stepping scheme and differ only in element type; callers supply both
 * arrays, each at least its width times its height.
 */
package allevo.graphics;

import java.io.InputStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class ExtendedImage {
	
	/**
	 * The name resolves against this class's package, or against the class-path root when it
	 * starts with a slash, and the image is bound to the current thread's display; any failure is
	 * printed and returns null instead of throwing.
	 */
	public static Image loadImage(String filename) {
		try {
			Display device = Display.getCurrent();
			try (InputStream stream = ExtendedImage.class.getResourceAsStream(filename)) {
				return new Image(device, stream);
			}
		} catch (Exception e) {
			System.err.println("Error on loading image: "+filename);
			e.printStackTrace();
			return null;
		}
	}
	
	public static void resizeImage32(int[] in, int width_in, int height_in, int[] out, int width_out, int height_out) {
		int x_in = 0;
		int c_x = width_out;
		
		int y_in = 0;
		int c_y = height_out;
		
		for (int y_out = 0; y_out < height_out; y_out++) {
			x_in = 0;
			c_x = width_out;
			for (int x_out = 0; x_out < width_out; x_out++) {
				// Nearest-neighbour copy driven by an integer error term. E.g. width_in 4 to
				// width_out 8: c_x goes 8, 4, 0, so each input pixel is used twice; width_in 4 to
				// width_out 2 steps the input twice for each output pixel.
				out[x_out+width_out*y_out] = in[x_in+width_in*y_in];
				c_x -= width_in;
				while (c_x <= 0) {
					x_in++;
					c_x += width_out;
				}
			}
			c_y -= height_in;
			while (c_y <= 0) {
				y_in++;
				c_y += height_out;
			}
		}
	}
	
	public static void resizeImage16(short[] in, int width_in, int height_in, short[] out, int width_out, int height_out) {
		int x_in = 0;
		int c_x = width_out;
		
		int y_in = 0;
		int c_y = height_out;
		
		for (int y_out = 0; y_out < height_out; y_out++) {
			x_in = 0;
			c_x = width_out;
			for (int x_out = 0; x_out < width_out; x_out++) {
				out[x_out+width_out*y_out] = in[x_in+width_in*y_in];
				c_x -= width_in;
				while (c_x <= 0) {
					x_in++;
					c_x += width_out;
				}
			}
			c_y -= height_in;
			while (c_y <= 0) {
				y_in++;
				c_y += height_out;
			}
		}
	}
	
	public static void resizeImage8(byte[] in, int width_in, int height_in, byte[] out, int width_out, int height_out) {
		int x_in = 0;
		int c_x = width_out;
		
		int y_in = 0;
		int c_y = height_out;
		
		for (int y_out = 0; y_out < height_out; y_out++) {
			x_in = 0;
			c_x = width_out;
			for (int x_out = 0; x_out < width_out; x_out++) {
				out[x_out+width_out*y_out] = in[x_in+width_in*y_in];
				c_x -= width_in;
				while (c_x <= 0) {
					x_in++;
					c_x += width_out;
				}
			}
			c_y -= height_in;
			while (c_y <= 0) {
				y_in++;
				c_y += height_out;
			}
		}
	}
	
	/**
	 * Reads each byte pair as a 5-6-5 pixel with the high byte first and writes three bytes,
	 * copying each channel's top bits into its low bits so a full channel becomes 0xff. The length
	 * check demands room for one and a half times the input; e.g. 4 input bytes write 6 and return
	 * 6.
	 */
	public static int convertBuffer16To24(byte[] in16, byte[] out24, int offset24) {
		if ((out24.length-offset24)*2 < in16.length*3) throw new IllegalArgumentException("Incompatible array dimensions");
		
		int index24 = offset24;
		for (int index = 0; index < in16.length; index++) {
			byte b1 = in16[index++];
			byte b0 = in16[index];
			out24[index24++] = (byte)((b1 & 0xf8) | ((b1 & 0xf8) >>> 5));
			out24[index24++] = (byte)(((b1 & 0x7) << 5) | ((b0 & 0xe0) >>> 3) | ((b1 & 0x7) >>> 1));
			out24[index24++] = (byte)(((b0 & 0x1f) << 3) | ((b0 & 0x1f) >>> 2));
		}
		return (in16.length*3)/2;
	}
	
}
