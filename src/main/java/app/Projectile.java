/*
 * Cell that flies from a fixed launch point (x 150, y 147) into its target cell, then counts down
 * as a block. Positions are kept in fixed point scaled by 1000000. The horizontal speed is
 * constant and covers the distance in about 12 steps. The vertical speed starts at 0 and grows by
 * accelY each step. advance moves it one step at a time, and checkExpired then ticks frameCount
 * down, changing kind and frame.
 */
package app;

import javax.microedition.lcdui.Graphics;

public final class Projectile extends Cell {

	private int kind;
	private int frame;

	private int fixedX, fixedY; // pixel coordinates in fixed point (x1000000)
	private int velX, velY; // fixed point velocity
	private int accelY; // fixed point acceleration

	private int frameCount;

	public Projectile(int row, int col, int kind, boolean firstShot) {
		super(row, col);

		switch(kind) {
		case 1:
		case 2:
			frameCount = 8;
			this.kind = kind;
			frame = 5 + kind;
			break;
		default:
			// Kinds 1 and 2 start with 8 ticks and frames 6 or 7. Any other kind becomes 0 with 5
			// ticks, or 1 to 5 ticks for a first shot.
			frameCount = (firstShot) ? 1 + (Midlet.nextInt() % 5) : 5;
			this.kind = 0;
			frame = frameCount;
			break;
		}

		pixel[0] = 147; // launch position
		pixel[1] = 150;

		fixedX = pixel[1] * 1000000;
		fixedY = pixel[0] * 1000000;

		// Example: column 0 targets x 10, a distance of -140, so velX = -140000000 / 12 =
		// -11666666, about -11.67 px per step.
		velX = (10 + cell[1] * 26 - pixel[1]) * 1000000 / 12;
		// A zero distance would leave velX at 0; this keeps it at one fixed-point unit.
		if(velX == 0) velX = 1 * (10 + cell[1] * 26 - pixel[1] < 0 ? -1 : 1);
		velY = 0;

		// Example: row 0 targets y 42, a distance of -105, so accelY = -105000000 / 64 = -1640625,
		// about 1.64 px added to the speed each step.
		accelY = ((42 + cell[0] * 26) - pixel[0]) * 1000000 / 64;
	}

	public final void paint(Graphics g) {
		g.drawImage(GameScreen2.images[4 + frame], pixel[1] + 13, pixel[0] + 13, Graphics.HCENTER | Graphics.VCENTER);
		if(anim != null) anim.draw(g, pixel[1] + 13, pixel[0] + 13, false, Graphics.HCENTER | Graphics.VCENTER);
	}

	public final void update() {
		if(anim != null) {
			anim.update(MainCanvas.frameTime);
			if(anim.getLoopCount() >= 1) anim = null;
		}
	}

	public final int getPoints() {
		// 8 ticks give 12 points, 5 give 7, and 1 gives 1 (integer division).
		return 15 * frameCount / 10;
	}

	/**
	 * Each axis snaps to the target once it is within one step's speed, so the projectile never
	 * overshoots. It returns -1 only on the step it lands and 0 before and after that.
	 */
	public final int advance() {
		if (pixel[1] == 10 + cell[1] * 26 &&
				pixel[0] == 42 + cell[0] * 26) {
			return 0;
		}

		if (Midlet.abs(pixel[1] - (10 + cell[1] * 26)) <=
				Midlet.abs(velX / 1000000)) {
			pixel[1] = 10 + cell[1] * 26;
		} else {
			fixedX += velX;
			pixel[1] = fixedX / 1000000;
		}

		if (Midlet.abs(pixel[0] - (42 + cell[0] * 26)) <=
				Midlet.abs(velY / 1000000)) {
			pixel[0] = 42 + cell[0] * 26;
		} else {
			fixedY += velY;
			pixel[0] = fixedY / 1000000;
			velY += accelY;
		}

		// -1 once the target cell has just been reached
		if(pixel[1] == 10 + cell[1] * 26 && pixel[0] == 42 + cell[0] * 26) {
			return -1;
		}
		return 0;
	}

	/**
	 * Example from 5 ticks: frames 4, 3, 2, 1, then kind 3 with frame 0 at zero, after which the
	 * count goes negative until Cell.checkExpired removes it. From 8 ticks, the frame stays the
	 * same at 7 and 6, and at 5 the kind becomes 0 with frame 5.
	 */
	public final int checkExpired() {
		--frameCount;
		switch(frameCount) {
		case 0: kind = 3; frame = 0; break;
		case 5: kind = 0; frame = 5; break;
		default: break;
		}
		if(frameCount < 5 && frameCount > 0) frame = frameCount;
		return frameCount;
	}

	public final int getStatus(int which) {
		if(which == 0) return kind;
		else return frameCount;
	}
}
