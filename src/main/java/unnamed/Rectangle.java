/*
 * Mutable integer rectangle held as a top-left corner plus width and height. Right and bottom are
 * computed as x+width and y+height and act as exclusive edges. The overlap tests and intersection
 * build on those edges, and getTopLeft and getCenter return new Point objects.
 */
package unnamed;

public final class Rectangle {

	private int x;
	private int y;
	private int width;
	private int height;

	public Rectangle() {

	}

	public Rectangle(int width, int height) {

		this.width = width;
		this.height = height;
	}

	public Rectangle(int x, int y, int width, int height) {

		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public Rectangle(Rectangle r) {

		this.x = r.x;
		this.y = r.y;
		this.width = r.width;
		this.height = r.height;
	}

	public final int getX() {

		return x;
	}

	public final int getY() {

		return y;
	}

	public final int getRight() {

		return x + width;
	}

	public final int getBottom() {

		return y + height;
	}

	public final int getWidth() {

		return width;
	}

	public final int getHeight() {

		return height;
	}

	public final Point getTopLeft() {

		return new Point(x, y);
	}

	public final Point getCenter() {

		// The shift halves and rounds down for positive sizes: x 10 with width 5 gives a center x
		// of 12.
		return new Point(x + (width >> 1), y + (height >> 1));
	}

	public final void setPosition(int x, int y) {

		this.x = x;
		this.y = y;
	}

	public final void setSize(int width, int height) {
		
		this.width = width;
		this.height = height;
	}

	public final void translate(int x, int y) {

		this.x += x;
		this.y += y;
	}

	public final boolean intersects(Rectangle r) {

		// Rectangles that only share an edge do not intersect: for x 0 width 10 against r.x 10,
		// the test 10 >= 10 holds, so the result is false.
		return !((x >= r.getRight()) | (r.x >= getRight()) | (r.y >= getBottom()) | (y >= r
				.getBottom()));
	}
	
	public final boolean intersects(int ox, int oy, int ow, int oh) {

		return !((x >= ox + ow) | (ox >= x + width) | (oy >= y + height) | (y >= oy + oh));
	}

	public final Rectangle intersection(Rectangle r) {

		if (!intersects(r)) {
			return null;
		}
		int x1, y1, width, height;
		// the overlap starts at the later left/top edge and ends at the nearer right/bottom edge
		if (x > r.x) {
			x1 = x;
		} else {
			x1 = r.x;
		}
		if (y > r.y) {
			y1 = y;
		} else {
			y1 = r.y;
		}
		// Example: x 0 width 10 against x 5 width 15 gives x1 5, nearer right edge 10, so width 5.
		width = Math.min(getRight(), r.getRight()) - x1;
		height = Math.min(getBottom(), r.getBottom()) - y1;
		return new Rectangle(x1, y1, width, height);
	}
}
