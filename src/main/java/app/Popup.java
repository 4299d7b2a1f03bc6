/*
 * Timed message box at the bottom of a 176 x 208 screen. The text is wrapped to 150 px in font
 * 101, and the frame is sized from the number of lines, with an image standing on its top edge
 * either on the left or mirrored on the right. update counts the remaining time down by the
 * elapsed milliseconds, isFinished reports when it has run out, and reset restarts it with the
 * original time.
 */
package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Popup {

	private Image image;
	private String[] lines;
	private int startTime;
	private int timeLeft;
	private boolean imageOnLeft, finished;
	private int textY, textX;

	public Popup(String rawText, Image image, int time, boolean imageOnLeft) {
		this.image = image;
		this.startTime = time;
		this.timeLeft = time;
		this.imageOnLeft = imageOnLeft;
		textX = 3;
		lines = TextRenderer.wrapText(rawText, 150, 101);
		// Text is placed so that its last line ends at y 202: with n lines of height h, textY =
		// 202 - n * h. The frame starts 6 px above that.
		textY = 202 - (lines.length * TextRenderer.getMetric(101));
	}

	public final void update(long deltaTime) {
		// finished stays true after the time runs out until reset is called.
		timeLeft -= deltaTime;
		if(timeLeft <= 0) finished = true;
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void paint(Graphics g) {
		GameScreen.drawFrame(0, textY - 6, 176, 208 - textY + 12, false, g);

		if(imageOnLeft) {
			// The image sits on the frame's top edge.
			g.drawImage(image, 3, textY - 6, Graphics.BOTTOM | Graphics.LEFT);
			TextRenderer.drawLines(g, lines, textX + 6, textY, Graphics.TOP | Graphics.LEFT, 101);
		} else {
			TextRenderer.drawLines(g, lines, 9 , textY, Graphics.TOP | Graphics.LEFT, 101);
			// image mirrored, anchored to the right edge
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, 173, textY - 6, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	public final void reset() {
		finished = false;
		timeLeft = startTime;
	}
}
