/*
 * Draws arrows and octagons on an SWT GC held from construction, using a fill color and a line
 * color set through the accessors. Each shape method builds a closed outline as a flat x,y array,
 * fills it piecewise with rectangles and triangles when a fill color is set, then hands the
 * outline to drawPolygon, which strokes it only when a line color is set. Leaving either color
 * null skips that half of the drawing.
 */
package allevo.graphics;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;

public class ExtendedGraphics {
	
	private GC g;
	private Color fillColor, lineColor;
	
	public ExtendedGraphics(GC g) {
		this.g = g;
	}
	
	public static Font chooseFontSizeToFit(String fontname, int style, int width, int height, int change) {
		
		return null;
	}
	
	/**
	 * Strokes the edge between each pair of consecutive x,y points, then the closing edge from the
	 * last point back to the first; with a null line color nothing is drawn.
	 */
	public void drawPolygon(int[] xy) {
		if (lineColor != null) {
			g.setForeground(lineColor);
			for (int i = 3; i < xy.length; i+=2) g.drawLine(xy[i-3], xy[i-2], xy[i-1], xy[i]);
			g.drawLine(xy[xy.length-2], xy[xy.length-1], xy[0], xy[1]);
			return;
		}
	}
	/**
	 * Builds a seven-point outline: a trunk of thickness h from x to x+trunkLength, a head base of
	 * width w, and the tip at x+trunkLength+headLength on row y. Odd sizes put the extra pixel
	 * above the centre, so h 5 spans y-3 to y+2. The fill is the trunk rectangle plus the head
	 * triangle made of the third, fourth and fifth points.
	 */
	public void drawArrowRight(int x, int y, int h, int trunkLength, int w, int headLength) {
		int[] xy = new int[]{x,y-(h-h/2),x+trunkLength,y-(h-h/2),x+trunkLength,y-(w-w/2),x+trunkLength+headLength,y,x+trunkLength,y+w/2,x+trunkLength,y+h/2,x,y+h/2};
		if (fillColor != null) {
			g.setBackground(fillColor);
			g.fillRectangle(xy[0], xy[1], trunkLength, h);
			g.fillPolygon(new int[]{xy[4],xy[5],xy[6],xy[7],xy[8],xy[9]});
		}
		drawPolygon(xy);
	}
	public void drawArrowLeft(int x, int y, int h, int trunkLength, int w, int headLength) {
		int[] xy = new int[]{x,y-(h-h/2),x-trunkLength,y-(h-h/2),x-trunkLength,y-(w-w/2),x-trunkLength-headLength,y,x-trunkLength,y+w/2,x-trunkLength,y+h/2,x,y+h/2};
		if (fillColor != null) {
			g.setBackground(fillColor);
			// The trunk extends leftward, so the rectangle starts from the second point at
			// x-trunkLength rather than from x.
			g.fillRectangle(xy[2], xy[3], trunkLength, h);
			g.fillPolygon(new int[]{xy[4],xy[5],xy[6],xy[7],xy[8],xy[9]});
		}
		drawPolygon(xy);
	}
	public void drawArrowUp(int x, int y, int h, int trunkLength, int w, int headLength) {
		int[] xy = new int[]{x-(h-h/2),y,x-(h-h/2),y-trunkLength,x-(w-w/2),y-trunkLength,x,y-trunkLength-headLength,x+w/2,y-trunkLength,x+h/2,y-trunkLength,x+h/2,y};
		if (fillColor != null) {
			g.setBackground(fillColor);
			g.fillRectangle(xy[2], xy[3], h, trunkLength);
			g.fillPolygon(new int[]{xy[4],xy[5],xy[6],xy[7],xy[8],xy[9]});
		}
		drawPolygon(xy);
	}
	public void drawArrowDown(int x, int y, int h, int trunkLength, int w, int headLength) {
		int[] xy = new int[]{x-(h-h/2),y,x-(h-h/2),y+trunkLength,x-(w-w/2),y+trunkLength,x,y+trunkLength+headLength,x+w/2,y+trunkLength,x+h/2,y+trunkLength,x+h/2,y};
		if (fillColor != null) {
			g.setBackground(fillColor);
			g.fillRectangle(xy[0], xy[1], h, trunkLength);
			g.fillPolygon(new int[]{xy[4],xy[5],xy[6],xy[7],xy[8],xy[9]});
		}
		drawPolygon(xy);
	}
	/**
	 * h is the full width and height, and trunkLength is the length of each straight edge; the
	 * fill is a tall and a wide band crossing at the centre plus four corner triangles fanned from
	 * (x,y).
	 */
	public void drawOctagon(int x, int y, int h, int trunkLength) {
		int[] xy = new int[]{x-(trunkLength-trunkLength/2),y-(h-h/2),x+trunkLength/2,y-(h-h/2),x+h/2,y-(trunkLength-trunkLength/2),x+h/2,y+trunkLength/2,x+trunkLength/2,y+h/2,x-(trunkLength-trunkLength/2),y+h/2,x-(h-h/2),y+trunkLength/2,x-(h-h/2),y-(trunkLength-trunkLength/2)};
		if (fillColor != null) {
			g.setBackground(fillColor);
			g.fillRectangle(xy[0], xy[1], trunkLength, h);
			g.fillRectangle(xy[14], xy[15], h, trunkLength);
			g.fillPolygon(new int[]{x,y,xy[2],xy[3],xy[4],xy[5]});
			g.fillPolygon(new int[]{x,y,xy[6],xy[7],xy[8],xy[9]});
			g.fillPolygon(new int[]{x,y,xy[10],xy[11],xy[12],xy[13]});
			g.fillPolygon(new int[]{x,y,xy[14],xy[15],xy[0],xy[1]});
		}
		drawPolygon(xy);
	}
	
	public Color getFillColor() {
		return fillColor;
	}
	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
	}
	public Color getLineColor() {
		return lineColor;
	}
	public void setLineColor(Color lineColor) {
		this.lineColor = lineColor;
	}
}
