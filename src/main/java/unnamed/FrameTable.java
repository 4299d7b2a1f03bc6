/*
 * Stores animation sequences as parallel arrays indexed by sequence number: the frame images, a
 * total duration, and the width and height of the first frame. addSequence appends a sequence,
 * growing all four arrays by one slot when the count reaches capacity. Sequences are then read by
 * index through getDuration, getFrameDuration and the drawFrame overloads. drawFrame keeps the
 * last looked-up image in currentImage and draws it either directly or mirrored with
 * Sprite.TRANS_MIRROR.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class FrameTable {

    private int[] durations;
    private int[] widths;
    private int[] heights;
    public Image[][] frames;
    private Image currentImage;
    private int count;

    /**
     * num is the starting capacity, and each frames row stays null until addSequence fills it.
     */
    public FrameTable(int num) {

        this.durations = new int[num];
        this.widths = new int[num];
        this.heights = new int[num];
        this.frames = new Image[num][];
    }

    /**
     * Needs a non-empty frames array, since the stored size is read from frames[0]. Appends past
     * the starting capacity copy all four arrays each time.
     */
    public final void addSequence(Image[] frames, int duration) {

        if (count >= this.frames.length) {

            this.durations = growArray(this.durations, 1);
            this.widths = growArray(this.widths, 1);
            this.heights = growArray(this.heights, 1);
            this.frames = growArray(this.frames, 1);
        }

        this.durations[count] = duration;
        this.widths[count] = frames[0].getWidth();
        this.heights[count] = frames[0].getHeight();
        this.frames[count] = frames;
        count++;
    }

    public final int getDuration(int sequenceIndex) {

        return durations[sequenceIndex];
    }

    public final int getFrameDuration(int sequenceIndex) {

        // Integer division drops the remainder: 500 ms over 3 frames gives 166 ms per frame.
        return durations[sequenceIndex] / frames[sequenceIndex].length;
    }

    public final void drawFrame(Graphics g, int sequenceIndex, int frameIndex, int x, int y, boolean flip) {

        currentImage = frames[sequenceIndex][frameIndex];
        if (currentImage != null) {
            if (flip) {
                g.drawRegion(currentImage, 0, 0, currentImage.getWidth(), currentImage.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(currentImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    public final void drawFrame(Graphics g, int sequenceIndex, int frameIndex, int x, int y, boolean flip, int anchor) {

        // On a bad index the catch prints the count and each stored sequence's length, duration,
        // width and height, and drawing then uses whatever image currentImage held before.
        try {
            currentImage = frames[sequenceIndex][frameIndex];
        } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
            System.out.println(count);
            for (int j = 0; j < count; j++) {
                System.out.println(frames[j].length);
                System.out.println(durations[j]);
                System.out.println(widths[j]);
                System.out.println(heights[j]);
            }
        }

        if (currentImage != null) {
            if (flip) {
                g.drawRegion(currentImage, 0, 0, currentImage.getWidth(), currentImage.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
            } else {
                g.drawImage(currentImage, x, y, anchor);
            }
        }
    }

    private static int[] growArray(int array[], int index) {

        int[] grown = new int[array.length + 1];
        System.arraycopy(array, 0, grown, 0, array.length);

        return grown;
    }

    private static Image[][] growArray(Image[][] obj, int i) {

        Image[][] newObj = new Image[obj.length + 1][];
        System.arraycopy(obj, 0, newObj, 0, obj.length);

        return newObj;
    }
}
