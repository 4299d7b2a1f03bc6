/*
 * Tracks one level goal, chosen by mode: 0 counts down a duration, 1 waits for the hero to enter a
 * zone, 2 waits until every trigger is complete, and 3 requires triggers to fire in order, adding
 * each one only after the previous one fires. enter shows the dialog and registers the marker or
 * triggers with the screen. tick then runs each frame and returns true once the goal is met,
 * refreshing the label that draw shows.
 */
package app;

import javax.microedition.lcdui.Graphics;
import unnamed.Rectangle;

public final class Objective {
  private byte mode;
  private Rectangle zone;
  private Trigger[] triggers;
  /**
   * Remaining milliseconds in mode 0; position of the current trigger in mode 3.
   */
  private int index;
  private int duration;
  private long elapsedMs;
  private String label;
  private Popup dialog;

  public Objective(int duration, Popup dialog) {
    this.mode = 0;
    this.duration = duration;
    this.index = this.duration;
    this.dialog = dialog;
  }

  public Objective(Rectangle zone, Popup dialog) {
    this.mode = 1;
    this.zone = zone;
    this.dialog = dialog;
  }

  public Objective(byte mode, Trigger[] targets, Popup dialog) {
    this.mode = mode;
    this.triggers = targets;
    this.index = 0;
    this.dialog = dialog;
  }

  public final void enter(GameScreen screen) {
    screen.setDialogs(new Popup[] { this.dialog });
    switch (this.mode) {
      case 1:
        screen.targetMarker = this.zone;
        break;
      case 2:
        for (int i = 0; i < this.triggers.length; i++) {
          screen.addObject(this.triggers[i]);
        }
        break;
      case 3:
        screen.addObject(this.triggers[this.index]);
        break;
    }
    this.elapsedMs = System.currentTimeMillis();
  }

  public final boolean tick(GameScreen screen) {
    int i;
    long elapsed;
    switch (this.mode) {
      case 0:
        elapsed = screen.getElapsed();

        // Example: 2500 ms left and a 600 ms frame leave 1900, shown as "1".
        this.index = (int)(this.index - elapsed);
        this.elapsedMs += elapsed;

        this.label = String.valueOf(this.index / 1000);

        if (this.index <= 0) {
          return true;
        }
        return false;
      case 1:
        if (this.zone.intersects(screen.getHero().getPosition())) {
          screen.targetMarker = null;
          return true;
        }
        return false;
      case 2:
        i = 0;

        for (int j = 0; j < this.triggers.length; j++) {
          if (this.triggers[j].isComplete()) {
            i++;
          }
        }
        this.label = (new StringBuffer()).append(i).append("/").append(this.triggers.length).toString();
        if (i == this.triggers.length) {
          return true;
        }
        return false;
      case 3:
        // Firing the last trigger ends the goal before any further trigger would be added.
        if (this.triggers[this.index].isTriggered()) {
          this.index++;
          if (this.index == this.triggers.length) {
            return true;
          }
          screen.addObject(this.triggers[this.index]);
        }
        this.label = (new StringBuffer()).append(this.index).append("/").append(this.triggers.length).toString();
        return false;
    }
    // Any mode other than 0 to 3 is rejected.
    throw new IllegalArgumentException();
  }

  public final void reset() {
    this.dialog.reset();
    switch (this.mode) {
      case 0:
        this.index = this.duration;
        break;
      // The trigger constructor leaves duration at 0, so this restarts the sequence; the case then
      // falls through to reset every trigger.
      case 3:
        this.index = this.duration;
      case 2:
        for (int i = 0; i < this.triggers.length; i++) {
          this.triggers[i].resetTimer();
        }
        break;
    }
  }

  public final void draw(Graphics g) {
    // x 88 centres the label within the 176-pixel width that the glyph drawer clips to.
    if (this.label != null)
      TextRenderer.drawText(g, this.label, 88, 10, Graphics.HCENTER | Graphics.VCENTER);
  }
}
