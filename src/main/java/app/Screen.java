/*
 * Base for game screens driven by update, paint and handleInput; paused and finished are static,
 * shared by all screens and cleared whenever one is constructed.
 */
package app;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
  public static boolean paused;

  public static boolean finished;
  protected MainCanvas board;

  public Screen(MainCanvas root) {
    paused = false;
    finished = false;
    this.board = root;
  }

  public abstract void update();

  public abstract void paint(Graphics g);

  public abstract void handleInput();

  public abstract void setPaused(boolean state);
}
