package app;

import javax.microedition.lcdui.Graphics;

import unnamed.FrameTable;

public final class Hero extends Actor {

	private long[] timers;
	private int step;
	private int delay;
	private boolean shielded;

	public Hero(FrameTable frames, int width, int height, int offsetX, int offsetY) {
		super(width, height, 0, frames, offsetX, offsetY, false);
		timers = new long[2];
		step = 12;
	}

	public final int getStep() {
		return step;
	}

	public final int getDiagonalStep() {
		// 72% of the step, truncated: 12 gives 8, 15 gives 10.
		return step * 7200 / 10000;
	}

	public final void update(long deltaTime) {
		tickEffects(deltaTime);

		lastTick += deltaTime;
		// the idle animation restarts after a random pause
		if(state == 0) {
			if(delay == 0) {
				if(sprite.getLoopCount() > 0) {
					sprite.reset();
					delay = 1000 + Midlet.nextInt() % 5000;
					return;
				}
			} else {
				delay -= deltaTime;
				if(delay > 0) return;
			}
		}
		delay = 0;
		sprite.update(lastTick);
	}

	public final void activateEffect(int kind) {
		switch(kind) {
		case 0:
			// The step rises only when the effect starts. Re-triggering just refreshes the 6000 ms
			// without stacking.
			if(timers[0] == 0) addStep(3);
			timers[0] = 6000;
			break;
		case 1:
			shielded = true;
			timers[1] = 3000;
		}
	}

	public final boolean isActive() {
		// return false if shield is present
		return !shielded;
	}

	private void addStep(int value) {
		step += value;
	}

	/**
	 * When a timer runs out, its effect is undone: the step drops by 3 or the shield drops.
	 */
	private final void tickEffects(long time) {
		for(int i = 0; i < 2; ++i) {
			if(timers[i] <= 0) continue;
			timers[i] = timers[i] - time;
			if(timers[i] <= 0) {
				timers[i] = 0;
				switch(i) {
				case 0: addStep(-3); break;
				case 1: shielded = false; break;
				}
			}
		}
	}

	public final void paint(int offsetX, int offsetY, Graphics g) {
		// The shadow always draws, centred on position. The sprite is hidden while shielded.
		g.drawImage(game.shadowImage,
				position.getX() + (position.getWidth() >> 1) - offsetX,
				position.getY() + (position.getHeight() >> 1) - offsetY, Graphics.HCENTER | Graphics.VCENTER);
		if(!shielded) super.paint(offsetX, offsetY, g);
	}

	public final void playCaught() {
		setState(2, mirrored, true);
	}

	public final boolean finishCaught() {
		// The caught sequence ends only after it has looped once. Otherwise it returns
		// false.
		if(sprite.getLoopCount() >= 1) {
			sprite.start(1);
			return true;
		} else return false;
	}

	public final void resetTimer() {
		super.resetTimer();
		// expire all running effects
		tickEffects(1000000);
		setState(0, false, true);
		setCell(gridX, gridY);
	}
}
