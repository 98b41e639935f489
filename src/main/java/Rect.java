/**
 * Integer rectangle; constructors set only width and height, and intersects uses strict
 * comparisons, so rectangles that only touch edges don't overlap.
 */
public final class Rect {
	public int x = 0;
	public int y = 0;
	public int width;
	public int height;
	
	public Rect() {
		this(0, 0, 0, 0);
	}
	
	private Rect(int x, int y, int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public Rect(int width, int height) {
		this(0, 0, width, height);
	}
	public final boolean intersects(Rect r) {
		return (r.x + r.width > x) && (r.y + r.height > y)	&& (r.x < x + width) && (r.y < y + height);
	}
}
