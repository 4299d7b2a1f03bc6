/*
 * Steps through the frames of one sequence held in a shared FrameTable, advancing by a
 * caller-supplied clock and drawing the current frame through that table. Each call to update
 * moves frameIndex on once enough time has passed since the last step, wraps it to zero at the
 * sequence end and counts completed loops.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animator {

	private FrameTable frameTable;

	private int sequenceIndex;

	private int frameIndex;

	private int loopCount;

	/**
	 * Clock value at the most recent frame step, compared against the next clock value passed to
	 * update.
	 */
	private long lastTime;

	public Animator(FrameTable frameTable, int sequenceIndex, int mode) {

		this.frameTable = frameTable;
		this.frameIndex = 0;
		this.setSequence(sequenceIndex,true);
	}

	public final void start(int mode) {
		
		frameIndex = 1;
	}

	public final boolean setSequence(int sequenceIndex, boolean force) {

		this.sequenceIndex = sequenceIndex;
		this.frameIndex = 0;
		this.loopCount = 0;
		
		return true;
	}

	public final void reset() {

		frameIndex = 0;
		loopCount = 0;
		lastTime = 0;
	}

	public final Image getCurrentImage() {

        return frameTable.frames[sequenceIndex][frameIndex];
    }

	public final int getSequence() {

		return sequenceIndex;
	}

	public final void draw(Graphics g, int x, int y, boolean mirrored) {
		
		frameTable.drawFrame(g,sequenceIndex, frameIndex, x, y,mirrored);
		
	}

	public final void draw(Graphics g, int x, int y, boolean mirrored, int anchor) {

		frameTable.drawFrame(g,sequenceIndex, frameIndex, x, y, mirrored, anchor);
	}

	/**
	 * Example: a 400 ms sequence of 4 frames gives 100 ms per frame; with lastTime 0, a clock of
	 * 100 does not step because the test is strictly greater, but 101 steps and sets lastTime to
	 * 101. Single-frame or zero-duration sequences never advance.
	 */
	public final void update(long elapsedTime) {
		
		if (frameTable.frames[sequenceIndex].length > 1 && frameTable.getDuration(sequenceIndex) > 0) {

            long millis = elapsedTime - lastTime;            
            if (millis > frameTable.getFrameDuration(sequenceIndex)) {
                frameIndex++;
				lastTime = elapsedTime;
				if (frameIndex >= frameTable.frames[sequenceIndex].length) {
					frameIndex = 0;
					loopCount++;
				}
			}
		}
	}

	public final int getLoopCount() {
		
		return loopCount;
	}
}
