/*
 * Mutable integer x,y pair compared by coordinates in isSamePosition and printed space-separated,
 * for example "3 4".
 */
package unnamed;

public final class Point {

	private int x;
	private int y;


	public Point() {

	}

	public Point(int x, int y) {

		this.x = x;
		this.y = y;
	}

	public final int getX() {

		return x;
	}

	public final int getY() {
			
		return y;
	}

	public final void setPosition(int x, int y) {
		
		this.x = x;
		this.y = y;
	}

	/**
	 * A null p throws NullPointerException.
	 */
	public final boolean isSamePosition(Point p) {

		if (x == p.x && y == p.y)
			return true;
		else
			return false;
	}

	public final String toString() {

		return new StringBuffer().append(x).append(" ").append(y).toString();
	}

}
