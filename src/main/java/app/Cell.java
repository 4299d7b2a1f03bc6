/*
 * Grid cell at (row, col) drawn as a 26-pixel square whose top-left corner is at y = 42 + row * 26
 * and x = 10 + col * 26; row 2, col 3 gives y 94, x 88. Cells form a chain through child, and
 * paint, update, advance, getStatus and checkExpired pass down to the child, which subclasses
 * override. anim is a one-shot effect that is dropped after one loop.
 */
package app;

import javax.microedition.lcdui.Graphics;

import unnamed.Animator;

public class Cell {

	public static GameScreen2 game;

	public Cell child;
	public Animator anim;
	
	// [0] = row / y, [1] = column / x
	public int[] cell;
	public int[] pixel;
	
	public boolean highlighted;
	
	public Cell(int row, int col) {
		cell = new int[2];
		pixel = new int[2];
		
		cell[0] = row;
		cell[1] = col;
		pixel[0] = 42 + row * 26;
		pixel[1] = 10 + col * 26;
	}
	
	public void paint(Graphics g) {
		if(highlighted) g.drawImage(GameScreen2.images[12], pixel[1], pixel[0], Graphics.TOP | Graphics.LEFT);
		if(anim != null) anim.draw(g, pixel[1], pixel[0], false);
		if(child != null) child.paint(g);
	}

	public void update() {
		if(anim != null) {
			anim.update(MainCanvas.frameTime);
			if(anim.getLoopCount() >= 1) anim = null;
		}
		if(child != null) child.update();
	}
	
	/**
	 * The new object takes this cell's grid coordinates, then adopts the old child through its own
	 * attach, so it sits directly below this cell with the previous chain under it.
	 */
	public void attach(Cell object) {
		if(object == null) return;
		
		object.cell[0] = cell[0];
		object.cell[1] = cell[1];
		object.attach(child);
		child = object;
	}
	
	public int advance() {
		if (child != null) return child.advance(); else return 0;
	}
	
	/**
	 * Drops the child once its count reaches -2 - rounds / 7 or lower and plays the frames[32]
	 * effect. With rounds 14 the limit is -4; for rounds 0 to 6 it is -2. The return value is
	 * always 0.
	 */
	public int checkExpired() {
		if(child != null) {
			if(child.checkExpired() <= -2 - game.rounds/7) {
				anim = new Animator(game.frames[32], 0, 0);
				child = null;
			}
		}
		return 0;
	}	

	public int getStatus(int which) {
		if (child != null) return child.getStatus(which); else return -1;
	}
	
	public final boolean isReady() {
		if (child == null) return true;
		// Ready when empty or when the child's status 1 is above 0: a live block, not an expired one.
		return (child.getStatus(1) > 0) ? true : false;
	}
	
	public int getPoints() {
		return 0;
	}
}
