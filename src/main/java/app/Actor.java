/*
 * Base for moving game objects. It keeps a logical rectangle (position) and a drawing rectangle
 * (bounds) shifted from it by offsetX and offsetY, and an Animator that supplies the frames.
 * setCell and moveBy change both rectangles together so they never drift apart. paint draws at
 * bounds relative to a view origin, and setState switches the animation sequence together with the
 * mirroring.
 */
package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animator;
import unnamed.FrameTable;
import unnamed.Point;
import unnamed.Rectangle;

public abstract class Actor {

	protected int state;
	protected Rectangle position;
	
	private Rectangle bounds;
	protected Animator sprite;
	private int offsetX, offsetY;
	
	protected boolean mirrored;
	public static GameScreen game;
	
	protected int gridX, gridY;
	protected long lastTick;
	public boolean solid;

	public Actor(int width, int height, int z, FrameTable frames,
			int offsetX, int offsetY, boolean solid) {
		position = new Rectangle(width, height);
		state = 0;
		sprite = new Animator(frames, 0, 0);
		
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		
		this.solid = solid;
		Image img = sprite.getCurrentImage();
		// bounds takes its size from the sprite's current image at construction, and nothing later
		// resizes it when the sequence changes.
		bounds = new Rectangle(position.getX() + offsetX, position.getY() + offsetY, img.getWidth(), img.getHeight());
		lastTick = System.currentTimeMillis();
	}
	
	/**
	 * gridX and gridY remember the last cell set here, so a subclass can snap back with
	 * setCell(gridX, gridY) after moveBy has shifted the pixels.
	 */
	public final void setCell(int x, int y) {
		gridX = x;
		gridY = y;
		position.setPosition(x, y);
		bounds.setPosition(x + offsetX, y + offsetY);
	}
	
	/**
	 * Only the pixel rectangles move; gridX and gridY stay at the last cell.
	 */
	public final void moveBy(int dx, int dy) {
		position.translate(dx, dy);
		bounds.translate(dx, dy);
	}
	
	public final Rectangle getPosition() {
		return position;
	}
	
	public final Rectangle getBounds() {
		return bounds;
	}
	
	public final boolean isMirrored() {
		return mirrored;
	}
	
	public final Point getPath() {
		return position.getCenter();
	}

	/**
	 * The parameters shadow the fields and act as the view origin; the field offsets are already
	 * inside bounds.
	 */
	public void paint(int offsetX, int offsetY, Graphics g) {
		sprite.draw(g, (bounds.getX() - offsetX), (bounds.getY() - offsetY), mirrored);
	}

	/**
	 * Returns true only when the sequence was actually changed. Example: with state 0, setState(0,
	 * mirrored, true) returns false; setState(2, false, false) also returns false while the
	 * current sequence has not looped once.
	 */
	public final boolean setState(int frame, boolean mirror, boolean overwrite) {
		if(frame != state || mirror != mirrored) {
			if(sprite.getLoopCount() >= 1 || overwrite) {
				sprite.setSequence(frame, true);
				mirrored = mirror;
				state = frame;
			} else return false;
		} else return false;

		return true;
	}

	public void resetTimer() {
		lastTick = System.currentTimeMillis();
	}
}
