/*
 * Cell holding an animated figure and at most one child, which attach replaces directly. Its idle
 * sequence 0 replays after a random pause of 3000 to 5999 ms, while other sequences simply
 * advance. timer is counted down by checkExpired and clears extraSteps at zero.
 */
package app;

import javax.microedition.lcdui.Graphics;

public final class Tower extends Cell {

	public int extraSteps;
	public int timer;
	public int[] previousCell;
	public boolean mirrored;

	public long lastShot;
	public int cooldown;
	
	public Tower(int row, int col) {
		super(0, 0);
		previousCell = new int[2];
		extraSteps = 0;
		timer = 0;
	}

	public final void paint(Graphics g) {
		if(child != null) child.paint(g);
		if(anim != null) {
			// Centred horizontally with its bottom 5 px below the cell centre.
			anim.draw(g, pixel[1] + 13, pixel[0] + 13 + 5, mirrored, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	/**
	 * While in sequence 0, the animation is frozen until the pause has passed and the sequence has
	 * looped once; then it restarts and a new pause is drawn.
	 */
	public final void update() {
		if(anim != null) {
			if(anim.getSequence() == 0) {
				if(lastShot + cooldown < MainCanvas.frameTime) {
					if(anim.getLoopCount() > 0) {
						lastShot = MainCanvas.frameTime;
						cooldown = 3000 + Midlet.nextInt() % 3000;
						anim.setSequence(0, true);
						return;
					}
				} else return;
			}
			anim.update(MainCanvas.frameTime);
		}
	}

	/**
	 * Unlike Cell.attach, the object gets no coordinates and the previous child is dropped rather
	 * than chained.
	 */
	public final void attach(Cell object) {
		if(object == null) return;
		
		this.child = object;
	}

	public final int checkExpired() {
		// Counts down once per call and resets extraSteps to 0 on reaching zero. A zero timer stays 0.
		if(timer != 0) {
			--timer;
			if(timer == 0) extraSteps = 0;
		}
		return timer;
	}

	/**
	 * anim must be set before this is called.
	 */
	public final void playSequence(int sequence) {
		anim.setSequence(sequence, true);
	}

	/**
	 * Always -1, so Cell.isReady treats a cell holding a Tower as not ready.
	 */
	public final int getStatus(int which) {
		return -1;
	}
}
