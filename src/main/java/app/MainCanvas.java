/*
 * Runs the game shell on one thread. run loads sound, difficulty and score data from three record
 * stores, loads images and sprites, and shows two timed splash frames. It then loops every 80 ms,
 * advancing either the menu state machine or the active Screen and repainting each time. Key
 * presses reach the loop through the static keyAction and keyState fields, and the loop consumes
 * keyAction once per frame. paint draws whatever the loop selected, clipped to a centered 176x208
 * viewport, with menuState choosing what drawState shows. The packed-resource loaders publish
 * progress in GameScreen2.loadProgress and force repaints through the shared instance.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import unnamed.Animator;
import unnamed.FrameTable;

/**
 * Almost all state is static so other classes and the static loaders can reach it; the constructor
 * records the single instance that loadImages and loadSprites use to repaint.
 */
public final class MainCanvas extends Canvas implements Runnable {

	// The canvas itself and the current gameplay screen
	private static MainCanvas instance;
	/**
	 * Non-null only while a game runs; the loop sets it back to null once Screen.finished is seen
	 * outside a pause.
	 */
	public static Screen screen;

	// Frame timing state
	public static long frameTime;
	public static long startTime;

	// Visibility and lifecycle flags
	private static boolean hidden;
	private static boolean needsClear;
	/**
	 * Guards paint against re-entry, so a paint call that arrives while a frame is still drawing
	 * returns at once.
	 */
	private static boolean painting;
	private static boolean exiting;
	public static boolean soundOn;
	public static boolean inMenu;

	// Input state, and the graphics context used while painting
	public static int keyAction;
	/**
	 * Bit mask of keys currently held: keyPressed ORs a bit in and keyReleased clears it, so
	 * several keys can be down at once, while keyAction keeps only the latest press.
	 */
	public static int keyState;
	private static Graphics currentGraphics;

	// Offsets used to center the 176x208 viewport inside the screen
	private static int offsetX;
	private static int offsetY;

	// Loaded image and sprite resources
	private static Image logoImage;
	private static Image logoOverlay;
	private static Image loadingImage;
	private static Image backdropImage;
	private static Image progressImage;
	public static Image curveImage;
	private static Animator cursorSprite;
	private static Animator animSprite;
	private static FrameTable[] sprites;

	// Menu state machine and per-screen animation values
	private static int menuState;
	/**
	 * First coordinate passed to the bar sprite's draw; it slides one pixel per frame between 141
	 * and 171.
	 */
	private int barY = 171;
	/**
	 * Base idle time in ms between bar slides; each idle time is period plus nextInt() % period.
	 */
	private int period = 3000;
	/**
	 * Frame time at which the bar last finished a slide; the idle wait is measured from here.
	 */
	private long lastSwitch;
	private int delay;
	/**
	 * Direction of the next slide: true moves toward 141, false toward 171; draw receives the
	 * inverted value.
	 */
	private boolean toggle;

	// Active menu label list plus the currently highlighted entry
	private static String[] menuItems;
	/**
	 * Index into menuItems; up and down moves wrap around at both ends.
	 */
	private static int selectedIndex;

	// Gameplay difficulty and per-category score records
	public static boolean hardMode;
	/**
	 * Number of numbered level entries offered in the level list; defaults to 1 and is stored with
	 * hardMode in the same record.
	 */
	public static int levelCount;
	/**
	 * Six record values, stored as six ints in a single record and shown by menu state 9.
	 */
	public static int[] scores = { 0, 0, 0, 0, 0, 0 };

	public MainCanvas() {
		setFullScreenMode(true);
		menuState = 0;
		int width = super.getWidth();
		int height = super.getHeight();
		// Centers the viewport; e.g. a 240x320 screen gives offsetX 32 and offsetY 56, while width
		// 174 gives offsetX -1.
		offsetX = width / 2 - 88;
		offsetY = height / 2 - 104;
		// A screen more than 4 px narrower or shorter than the viewport pins that axis to 0
		// instead of centering; e.g. width 170 gives offsetX 0.
		if (width + 4 < 176) {
			offsetX = 0;
		}
		if (height + 4 < 208) {
			offsetY = 0;
		}
		instance = this;
	}

	// Loads saved data, boots resources, then runs the frame loop until exiting.
	public final void run() {
		Thread.yield();
		int records = 0;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("NMSETTINGS", true);
			records = store.getNumRecords();
			store.closeRecordStore();
		} catch (Exception e) {
		}
		// Each store must hold exactly one record; any other count, including a store that
		// openRecordStore has just created empty, writes defaults instead of loading.
		if (records != 1) {
			resetSettings();
		} else {
			loadSettings();
		}
		try {
			store = RecordStore.openRecordStore("NMTYPE1", true);
			records = store.getNumRecords();
			store.closeRecordStore();
		} catch (Exception e) {
		}
		if (records != 1) {
			resetDifficulty();
		} else {
			loadDifficulty();
		}
		try {
			store = RecordStore.openRecordStore("NMTYPE2", true);
			records = store.getNumRecords();
			store.closeRecordStore();
		} catch (Exception e) {
		}
		if (records != 1) {
			resetScores();
		} else {
			loadScores();
		}
		Midlet.Init();
		TextRenderer.loadFonts();
		needsClear = true;
		inMenu = true;
		// Errors are swallowed here, so a missing resource leaves its field null and later drawing
		// must cope.
		try {
			loadResources();
		} catch (Exception e) {
		}
		// menuState is still 0, so this frame shows the logo; the busy wait holds it about a
		// second and also ends if the clock goes backwards.
		refresh();
		long frameStart = System.currentTimeMillis();
		while (System.currentTimeMillis() - frameStart < 1000L
				&& System.currentTimeMillis() >= frameStart) {
			Thread.yield();
		}
		// With the logo gone, the next state-0 frame shows the loading image instead.
		if (logoImage != null) {
			logoImage = null;
			logoOverlay = null;
			System.gc();
		}
		refresh();
		frameStart = System.currentTimeMillis();
		while (System.currentTimeMillis() - frameStart < 1000L
				&& System.currentTimeMillis() >= frameStart) {
			Thread.yield();
		}
		loadingImage = null;
		System.gc();
		Midlet.ReplayMusic();
		showMainMenu();
		// needsClear makes the next paint fill the whole screen, erasing any splash left around
		// the viewport.
		needsClear = true;
		refresh();
		long startTime = System.currentTimeMillis();
		while (!exiting) {
			// frameTime is the start of the current frame; every animation update below uses it.
			frameTime = startTime;
			if (inMenu) {
				if (keyAction != 0) {
					switch (keyAction) {
					case 1:
						// Adding length before the modulo keeps the index non-negative: with 5
						// items, moving up from 0 gives (0 + 4) % 5 = 4.
						selectedIndex = (selectedIndex + menuItems.length - 1) % menuItems.length;
						break;
					case 4:
						selectedIndex = (selectedIndex + 1) % menuItems.length;
						break;
					case 64:
						if (menuState == 1) {
							// Entries are matched by reference against Midlet.MenuMain, which
							// holds because showMainMenu stores that very array; the sound entry
							// is matched by text because updateSoundLabels replaces that slot.
							if (menuItems[selectedIndex] == Midlet.MenuMain[0]) {
								menuState = 2;
								// Builds levelCount numbered entries plus a final back entry; e.g.
								// levelCount 2 gives "Уровень 1", "Уровень 2", "Назад".
								String[] items = new String[levelCount + 1];
								for (int i = 0; i < items.length - 1; i++) {
									items[i] = new StringBuffer()
											.append("Уровень ").append(i + 1)
											.toString();
								}
								items[items.length - 1] = "Назад";
								setMenuItems(items);
								refresh();
							} else if (menuItems[selectedIndex] == Midlet.MenuMain[1]) {
								openScreen(1, 0);
							} else if (menuItems[selectedIndex].equals("Звук включен")) {
								disableSound();
								updateSoundLabels();
							} else if (menuItems[selectedIndex].equals("Звук выключен")) {
								enableSound();
								updateSoundLabels();
							} else {
								// MenuMain[3] opens help page 7, [4] reloads and shows the records
								// in state 9, [5] opens info page 3, and [6] stops music and ends
								// the application.
								if (menuItems[selectedIndex] == Midlet.MenuMain[3]) {
									menuState = 7;
								}
								if (menuItems[selectedIndex] == Midlet.MenuMain[4]) {
									menuState = 9;
									loadScores();
								}
								if (menuItems[selectedIndex] == Midlet.MenuMain[5]) {
									menuState = 3;
								}
								if (menuItems[selectedIndex] == Midlet.MenuMain[6]) {
									Midlet.StopMusic();
									exiting = true;
									Midlet.instance.destroyApp(false);
									Midlet.instance.notifyDestroyed();
								}
							}
						} else if (menuState == 2) {
							// The last entry is the back item; every other index is passed on as
							// the 0-based level number.
							if (selectedIndex == menuItems.length - 1) {
								showMainMenu();
								selectedIndex = 0;
							} else {
								openScreen(0, selectedIndex);
							}
						} else if (menuState != 6 && menuState != 8 && menuState != 9) {
							if ((menuState >= 3 && menuState < 6) || menuState == 7) {
								menuState++;
							}
						} else {
							showMainMenu();
							selectedIndex = 0;
						}
						break;
					}
				}

				// The cursor and the bar keep animating every menu frame, whether or not a key was
				// pressed.
				cursorSprite.update(frameTime);
				// Sequence 0 is the idle wait; after the delay it plays until the sprite reports a
				// finished loop, then flips direction and starts sequence 1 or 2.
				switch (animSprite.getSequence()) {
				case 0:
					if (lastSwitch + delay < frameTime) {
						if (animSprite.getLoopCount() == 0) {
							animSprite.update(frameTime);
						} else {
							toggle = !toggle;
							animSprite.setSequence(Midlet.nextInt() % 2 + 1, true);
						}
						break;
					}
					break;
				case 1:
				case 2:
					if (toggle) {
						// A full 30 px slide takes 30 frames, about 2.4 s at 80 ms each; on
						// arrival the position is clamped, a new delay is drawn and the idle
						// sequence restarts.
						if (barY > 141) {
							barY--;
							animSprite.update(frameTime);
						} else {
							barY = 141;
							lastSwitch = frameTime;
							delay = period + Midlet.nextInt()
									% period;
							animSprite.setSequence(0, true);
							animSprite.update(frameTime);
						}
					} else if (barY < 171) {
						barY++;
						animSprite.update(frameTime);
					} else {
						barY = 171;
						lastSwitch = frameTime;
						delay = period + Midlet.nextInt()
								% period;
						animSprite.setSequence(0, true);
						animSprite.update(frameTime);
					}
					break;
				}
			} else if (screen != null) {
				// Set when the game is paused this frame; the finished check waits for the next frame
				boolean justPaused = false;
				// While paused, keys drive the pause menu built from Midlet.GameMenu instead of
				// the screen.
				if (Screen.paused) {
					if (keyAction != 0) {
						switch (keyAction) {
						case 1:
							selectedIndex = (selectedIndex + menuItems.length - 1)
									% menuItems.length;
							break;
						case 4:
							selectedIndex = (selectedIndex + 1) % menuItems.length;
							break;
						case 64:
							if (menuState == 1) {
								// GameMenu[0] resumes play, GameMenu[2] opens help, and
								// GameMenu[3] ends the game through Screen.finished, which the
								// check below acts on.
								if (menuItems[selectedIndex] == Midlet.GameMenu[0]) {
									screen.setPaused(false);
									Midlet.ReplayMusic();
								} else if (menuItems[selectedIndex]
										.equals("Звук включен")) {
									disableSound();
									updateSoundLabels();
								} else if (menuItems[selectedIndex]
										.equals("Звук выключен")) {
									enableSound();
									updateSoundLabels();
								} else if (menuItems[selectedIndex] == Midlet.GameMenu[2]) {
									menuState = 7;
								} else if (menuItems[selectedIndex] == Midlet.GameMenu[3]) {
									Screen.finished = true;
								}
							} else if (menuState == 7) {
								menuState++;
							} else if (menuState == 8) {
								showGameMenu();
								selectedIndex = 0;
							}
							break;
						}
					}
				} else if (keyAction == 128 || keyAction == 32) {
					screen.setPaused(true);
					Midlet.ReplayMusic();
					showGameMenu();
					justPaused = true;
				} else {
					// keyAction is still set here; it is cleared only after the frame's logic has
					// run.
					screen.handleInput();
					screen.update();
				}
				// Leaving a finished game returns to the main menu with the first entry selected.
				if (!justPaused && Screen.finished) {
					inMenu = true;
					Midlet.ReplayMusic();
					screen = null;
					showMainMenu();
					selectedIndex = 0;
				}
			}
			// Clearing here means each press acts on exactly one frame; a held key does not repeat
			// through keyAction.
			keyAction = 0;
			refresh();
			// Waits until 80 ms have passed since this frame began, so the loop runs at most about
			// 12.5 frames per second; a slower frame continues without waiting.
			while (System.currentTimeMillis() - startTime < 80L
					&& System.currentTimeMillis() >= startTime) {
				Thread.yield();
			}
			startTime = System.currentTimeMillis();
		}
		if (exiting) {
			Midlet.instance.notifyDestroyed();
		} else {
			exiting = true;
		}
	}

	private static void setMenuItems(String[] items) {
		menuItems = items;
		// Every new list starts with its first entry highlighted.
		selectedIndex = 0;
	}

	private void showMainMenu() {
		System.gc();
		// Also resets the bar to its rest position and starts sequence 1.
		menuState = 1;
		setMenuItems(Midlet.MenuMain);
		barY = 171;
		animSprite.setSequence(1, true);
	}

	static void showGameMenu() {
		System.gc();
		menuState = 1;
		// Unlike showMainMenu, this leaves the bar animation untouched.
		setMenuItems(Midlet.GameMenu);
	}

	private static void enableSound() {
		soundOn = true;
		Midlet.ReplayMusic();
		// The flag is stored at once, so it survives a restart.
		saveSettings();
	}

	private static void disableSound() {
		Midlet.StopMusic();
		soundOn = false;
		saveSettings();
	}

	/**
	 * Writes the label into both shared menu arrays so the main and pause menus agree; call it
	 * after soundOn changes.
	 */
	private static void updateSoundLabels() {
		if (soundOn) {
			Midlet.MenuMain[2] = "Звук включен";
			Midlet.GameMenu[1] = "Звук включен";
		} else {
			Midlet.MenuMain[2] = "Звук выключен";
			Midlet.GameMenu[1] = "Звук выключен";
		}
	}

	private void openScreen(int kind, int index) {
		inMenu = false;
		Midlet.ReplayMusic();
		// menuState 10 matches no drawState case, so no menu is drawn until a pause menu sets the
		// state back to 1.
		menuState = 10;
		// kind 0 starts GameScreen on the given 0-based level, passing the inverse of hardMode;
		// any other kind starts GameScreen2.
		if (kind == 0) {
			screen = new GameScreen(this, index, !hardMode);
		} else {
			screen = new GameScreen2(this);
		}
	}

	private static void fillBackground(Graphics g, int color) {
		g.setColor(color);
		// The fixed 240x320 clip lets the fill reach outside the viewport; paint sets its own clip
		// afterward.
		g.setClip(0, 0, 240, 320);
		g.translate(0, 0);
		g.fillRect(0, 0, 240, 320);
	}

	protected final void paint(Graphics g) {
		if (painting) {
			return;
		}
		painting = true;
		if (hidden) {
			painting = false;
			return;
		}
		currentGraphics = g;
		// The full fill runs before the clip and translate below, so it covers the area around the
		// viewport.
		if (needsClear) {
			fillBackground(g, 16777215);
			needsClear = false;
		}
		// From here on, drawing uses viewport coordinates, with the viewport center at (88, 104).
		g.setClip(offsetX, offsetY, 176, 208);
		g.translate(offsetX, offsetY);
		if (inMenu) {
			drawState(g);
		} else if (screen != null) {
			// While paused, the pause menu is drawn in place of the game screen.
			if (Screen.paused) {
				drawState(g);
			} else {
				screen.paint(g);
			}
		}
		// currentGraphics is non-null only during paint, so drawProgress works only when called
		// from inside a paint.
		currentGraphics = null;
		painting = false;
	}

	// Draws the shared menu backdrop image centered at (88,104) and the frame around it
	public static void drawBackdrop(Graphics g) {
		g.drawImage(backdropImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
		GameScreen.drawFrame(0, 0, 176, 208, true, g);
	}

	// Renders the current menu state: splash, lists, help screens, and records.
	private void drawState(Graphics g) {
		int start;
		int start2;
		switch (menuState) {
		

        case 1:
        case 2:
            drawBackdrop(g);
            animSprite.draw(g, barY, 203, !toggle, Graphics.BOTTOM | Graphics.RIGHT);
            // Shows up to seven rows with the selection near the middle; e.g. with 10 items and
            // index 8, start becomes 9 - 6 = 3 and rows 3 to 9 are drawn.
            int start3 = selectedIndex - 3;
            int maxVisible = start3 + 6;
            if (start3 < 0) {
                maxVisible -= start3;
                start3 = 0;
            }
            if (maxVisible > menuItems.length - 1) {
                start3 = menuItems.length - 1 - 6;
                if (start3 < 0) {
                    start3 = 0;
                }
                maxVisible = menuItems.length - 1;
            }
            for (int i = start3; i <= maxVisible; i++) {
                if (i == selectedIndex) {
                    // Rows are 15 px apart from y 95, and the cursor sits 7 px lower to align with
                    // the row's center.
                    cursorSprite.draw(g, 17, 95 + (i - start3) * 15 + 7, true, Graphics.VCENTER | Graphics.RIGHT);
                }
                drawText(g, menuItems[i], 20, (95 + (i - start3) * 15) - 1, Graphics.TOP | Graphics.LEFT);
            }
            GameScreen.drawFrame(0, 0, 176, 208, true, g);
            return;
        case 3:
        case 4:
        case 5:
        case 6:
                drawBackdrop(g);
			// Centers the lines of Midlet.Info[menuState - 3] vertically: the first line lands at
			// 170 minus half of one metric plus 15 px per extra line.
			start2 = (170 - (TextRenderer.getMetric(101)
					+ (Midlet.Info[menuState - 3].length - 1) * 15) / 2) - 15;
			for (int i2 = 0; i2 < Midlet.Info[menuState - 3].length; i2++) {
				start2 += 15;
				drawText(g, Midlet.Info[menuState - 3][i2], 88,
						start2, Graphics.HCENTER | Graphics.VCENTER);
			}
			return;
		case 7:
                drawBackdrop(g);
			TextRenderer.drawWrapped(g, "Передряга:", 88, 80, 
					165, Graphics.HCENTER | Graphics.VCENTER, 101);

			TextRenderer.drawWrapped(g, "4/6 - движение вправо/влево", 88, 110, 165, Graphics.HCENTER | Graphics.VCENTER, 101);
			
			TextRenderer.drawWrapped(g, "2/8 - движение вверх/вниз", 88, 140, 165, Graphics.HCENTER | Graphics.VCENTER, 101);
			return;
		case 8:
                drawBackdrop(g);
			TextRenderer.drawWrapped(g, "Приключение на поле:", 88, 80,
					165, Graphics.HCENTER | Graphics.VCENTER, 101);
			TextRenderer.drawWrapped(g,
					"4/6 - движение вправо/влево", 88, 110, 165, Graphics.HCENTER | Graphics.VCENTER, 101);
			TextRenderer.drawWrapped(g,
					"2/8 - движение вверх/вниз", 88, 140, 165, Graphics.HCENTER | Graphics.VCENTER, 101);
			TextRenderer.drawWrapped(g,
					"1,3,7,9 - движение по диагоналям", 88, 170, 165, Graphics.HCENTER | Graphics.VCENTER, 101);
			return;
		case 9:
                drawBackdrop(g);
			TextRenderer.drawWrapped(g, "Приключение на поле:", 88, 80,
					165, Graphics.HCENTER | Graphics.VCENTER, 101);
			// Each of the six scores is drawn on its own row 15 px apart, starting just above y
			// 110.
			for (int i3 = 0; i3 < scores.length; i3++) {
				start = 110 + i3 * 15;
				drawText(g, String.valueOf(scores[i3]), 88, start - 1, Graphics.HCENTER | Graphics.VCENTER);
			}
			return;
		case 0:
                if (logoImage == null) {
                    // After the logo is dropped, this state shows the loading image until the main
                    // menu replaces it.
                    if (loadingImage != null) {
                        fillBackground(g, 16777215);
				
                        g.drawImage(loadingImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else {
				fillBackground(g, 16777215);
				
                    // The logo hangs below y 104 and the overlay sits above it.
                    g.drawImage(logoImage, 88, 104, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(logoOverlay, 88, 104, Graphics.HCENTER | Graphics.BOTTOM);
			}
			return;
		default:
			return;
		}
	}

	public final void drawProgress(int percent) {
		drawBackdrop(currentGraphics);
		currentGraphics.drawImage(progressImage, 88, 168, Graphics.HCENTER | Graphics.VCENTER);
		currentGraphics.setColor(7482263);
		// The bar grows to 133 px at 100 percent; e.g. 50 percent gives 50 * 133 / 100 = 66 px.
		// Each inner layer starts 1 px in and is 2 px narrower.
		currentGraphics.fillRect(22, 163, percent * 133 / 100, 11);
		currentGraphics.setColor(13513983);
		currentGraphics.fillRect(23, 164, (percent * 133 / 100) - 2, 9);
		currentGraphics.setColor(16727807);
		currentGraphics.fillRect(23, 165, (percent * 133 / 100) - 2, 7);
		currentGraphics.setColor(16756223);
		currentGraphics.fillRect(23, 167, (percent * 133 / 100) - 2, 2);
		currentGraphics.setColor(16738559);
		currentGraphics.fillRect(23, 169, (percent * 133 / 100) - 2, 2);
	}

	public final void refresh() {
		// serviceRepaints blocks until paint has run, so each frame and each loader progress step
		// is drawn before execution continues.
		repaint();
		serviceRepaints();
	}

	/**
	 * Draws text with the project's TextRenderer using the standard menu width and font metrics.
	 */
	public static void drawText(Graphics graphics, String text, int x, int y,
			int anchor) {
		// Uses the menu's 166 px wrap width and the same metric argument 101 as the other menu
		// text.
		TextRenderer.drawWrapped(graphics, text, x, y, 166, anchor, 101);
	}

	private static void loadResources() {
		try {
			logoImage = Image.createImage("/176/l");
			logoOverlay = Image.createImage("/176/a");
			loadingImage = Image.createImage("/176/o");
			backdropImage = Image.createImage("/176/m");
			curveImage = Image.createImage("/curve.png");
			progressImage = Image.createImage("/176/load");
			// Only two sprite ids are read from the pack, and the cursor and bar animators are
			// built from them.
			sprites = loadSprites("/176/sp1", null, new int[] { GameScreen.SPRITE_ENEMY_2, GameScreen.SPRITE_OBJECT_4 });
			cursorSprite = new Animator(sprites[GameScreen.SPRITE_OBJECT_4], 0, 0);
			animSprite = new Animator(sprites[GameScreen.SPRITE_ENEMY_2], 0, 0);
		} catch (Exception e) {
		}
	}

	public static final Image[] loadImages(byte[] ids, String resourceName) {
		try {
			Image[] images;
			// The stream starts with an int count, then count int sizes, then each entry's bytes
			// in order.
			DataInputStream dis = new DataInputStream(Midlet.class.getResourceAsStream(resourceName));
			images = new Image[dis.readInt()];
			int[] sizes = new int[images.length];
			boolean[] isWanted = new boolean[images.length];
			// Each id must be below the header count; a duplicate id marks the entry only once.
			for (int i = 0; i < ids.length; i++) {
				isWanted[ids[i]] = true;
			}
			for (int i2 = 0; i2 < sizes.length; i2++) {
				sizes[i2] = dis.readInt();
			}
			int loaded = 0;
			for (int i3 = 0; i3 < sizes.length; i3++) {
				if (!isWanted[i3]) {
					// Unwanted entries are skipped by their stored size, so only the requested
					// images are decoded.
					dis.skip(sizes[i3]);
				} else {
					byte[] bytes = new byte[sizes[i3]];
					dis.readFully(bytes);
					images[i3] = Image.createImage(bytes, 0, bytes.length);
					// Progress runs from 0 towards 50 and counts the entries loaded so far: with 4
					// ids, the second gives (200 / 4) / 2 = 25.
					GameScreen2.loadProgress = ((++loaded * 100) / ids.length) / 2;
					instance.refresh();
				}
			}
			dis.close();
			System.gc();
			return images;
		} catch (IOException e) {
			// On an I/O error no partial array is returned.
			return null;
		}
	}

	// Reads the requested sprite animations from a packed resource, skipping the rest.
	public static final FrameTable[] loadSprites(String resourceName,
			FrameTable[] existing, int[] ids) {
		// Uses the same count, sizes and data layout as loadImages; passing an existing table lets
		// later calls add to it.
		try {
			int count;
			DataInputStream dis = new DataInputStream(Midlet.class.getResourceAsStream(resourceName));
			count = dis.readInt();
			if (existing == null) {
				existing = new FrameTable[count];
			}
			FrameTable[] sprites = existing;
			boolean[] isWanted = new boolean[count];
			boolean allAlreadyLoaded = true;
			for (int i : ids) {
				// An id already present in the table is not reloaded, and a duplicate id is marked
				// only once.
				if (!isWanted[i] && sprites[i] == null) {
					isWanted[i] = true;
					allAlreadyLoaded = false;
				}
			}
			// When every id is already loaded, the size table is never read and the stream is
			// simply closed.
			if (!allAlreadyLoaded) {
				int[] sizes = new int[count];
				for (int i2 = 0; i2 < sizes.length; i2++) {
					sizes[i2] = dis.readInt();
				}
				int loaded = 0;
				for (int i3 = 0; i3 < sizes.length; i3++) {
					if (!isWanted[i3]) {
						dis.skip(sizes[i3]);
					} else {
						loaded++;
						sprites[i3] = readSprite(dis);
						// Progress runs from 50 toward 100, the half after loadImages; with 2 ids
						// the first load gives 50 + 50 / 2 = 75.
						GameScreen2.loadProgress = 50
								+ ((loaded * 100) / ids.length) / 2;
						instance.refresh();
					}
				}
			}
			dis.close();
		} catch (IOException e) {
		}
		// After an I/O error, the table is returned holding whatever had been loaded.
		return existing;
	}

	// Converts a packed sprite stream into a frame table, making the top-left pixel's color transparent.
	private static FrameTable readSprite(DataInputStream in) {
		try {
			// The layout is cell width and height, a sequence count, one int delay per sequence,
			// and each sequence's byte-length list of cell indices, followed by a length-prefixed
			// image.
			short width = in.readShort();
			short height = in.readShort();
			byte frameCount = in.readByte();
			FrameTable table = new FrameTable(frameCount);
			int[] delays = new int[frameCount];
			for (int i = 0; i < delays.length; i++) {
				delays[i] = in.readInt();
			}
			byte[][] indices = new byte[frameCount][];
			for (int i2 = 0; i2 < indices.length; i2++) {
				int len = in.readByte();
				indices[i2] = new byte[len];
				for (int j = 0; j < len; j++) {
					indices[i2][j] = in.readByte();
				}
			}
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			Image sheet = Image.createImage(bytes, 0, bytes.length);
			// The sheet is cut left to right into cells of the given width; e.g. a 96 px sheet
			// with width 16 yields 6 cells.
			Image[] cells = new Image[sheet.getWidth() / width];
			for (int i3 = 0; i3 < cells.length; i3++) {
				Image cell = Image.createImage(width, height);
				cell.getGraphics().drawImage(sheet, -(i3 * width), 0,
						Graphics.TOP | Graphics.LEFT);
				int[] pixels = new int[width * height];
				cell.getRGB(pixels, 0, width, 0, 0, width, height);
				// Every pixel matching the cell's own top-left color becomes 0, which
				// createRGBImage with alpha treats as fully transparent.
				int key = pixels[0];
				for (int j2 = 0; j2 < pixels.length; j2++) {
					if (pixels[j2] == key) {
						pixels[j2] = 0;
					}
				}
				cells[i3] = Image.createRGBImage(pixels, width, height, true);
				System.gc();
			}
			// Each sequence reuses the shared cell images by index, so a cell referenced twice is
			// stored once.
			for (int i4 = 0; i4 < indices.length; i4++) {
				Image[] images2 = new Image[indices[i4].length];
				for (int j3 = 0; j3 < images2.length; j3++) {
					images2[j3] = cells[indices[i4][j3]];
				}
				table.addSequence(images2, delays[i4]);
			}
			return table;
		} catch (Throwable thrown) {
			// Any failure, checked or not, is rethrown unchanged without being wrapped.
			throw sneakyThrow(thrown);
		}
	}

	public final void showNotify() {
		// Lets paint draw again after the canvas returns to view.
		hidden = false;
	}

	// Pauses rendering while the canvas is hidden.
	public final void hideNotify() {
		hidden = true;
	}

	/**
	 * Converts key/game-action presses into MainCanvas.keyAction and updates keyState.
	 */
	public final void keyPressed(int keyCode) {
		// Unmapped keys give 0, so they leave keyState unchanged and do nothing in the loop.
		keyAction = mapKeyCode(keyCode);
		keyState |= keyAction;
	}

	// Clears the matching bit in the current key-state mask.
	public final void keyReleased(int keyCode) {
		keyState &= ~mapKeyCode(keyCode);
	}

	private int mapKeyCode(int code) {
		// Game actions are checked first, so a key the device maps to a direction or fire never
		// reaches the numeric cases below.
		switch (getGameAction(code)) {
		case UP:
			return 1;
		case LEFT:
			return 8;
		case RIGHT:
			return 2;
		case DOWN:
			return 4;
		case FIRE:
			return 64;
		}

		// Each result is a separate bit so keyState can hold several held keys.
		switch (code) {
		case -22:
		case -7:
		case 22:
			return 256;
		case -21:
		case -6:
		case 21:
			return 128;
		case KEY_POUND:
			return 32;
		case KEY_STAR:
			return 16;
		case KEY_NUM0:
			return 262144;
		case KEY_NUM1:
			return 512;
		case KEY_NUM2:
			return 1024;
		case KEY_NUM3:
			return 2048;
		case KEY_NUM4:
			return 4096;
		case KEY_NUM5:
			return 8192;
		case KEY_NUM6:
			return 16384;
		case KEY_NUM7:
			return 32768;
		case KEY_NUM8:
			return 65536;
		case KEY_NUM9:
			return 131072;
		default:
			return 0;
		}
	}

	private static void resetSettings() {
		soundOn = true;
		try {
			saveSettings();
		} catch (Exception e) {
		}
	}

	private static void resetDifficulty() {
		hardMode = false;
		levelCount = 1;
		try {
			saveDifficulty();
		} catch (Exception e) {
		}
	}

	private static void resetScores() {
		scores = new int[] { 0, 0, 0, 0, 0, 0 };
		try {
			saveScores();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads record 1, the single record the save methods leave behind; any failure overwrites the
	 * store with defaults.
	 */
	private static void loadSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("NMSETTINGS",
					false);
			ByteArrayInputStream bin = new ByteArrayInputStream(
					store.getRecord(1));
			DataInputStream din = new DataInputStream(bin);
			soundOn = din.readBoolean();
			din.close();
			bin.close();
			store.closeRecordStore();
		} catch (Exception e) {
			resetSettings();
		}
	}

	private static void loadDifficulty() {
		try {
			RecordStore store = RecordStore.openRecordStore("NMTYPE1", false);
			ByteArrayInputStream bin = new ByteArrayInputStream(
					store.getRecord(1));
			DataInputStream din = new DataInputStream(bin);
			hardMode = din.readBoolean();
			levelCount = din.readInt();
			din.close();
			bin.close();
			store.closeRecordStore();
		} catch (Exception e) {
			resetDifficulty();
		}
	}

	private static void loadScores() {
		try {
			RecordStore store = RecordStore.openRecordStore("NMTYPE2", false);
			ByteArrayInputStream bin = new ByteArrayInputStream(
					store.getRecord(1));
			DataInputStream din = new DataInputStream(bin);
			for (int i = 0; i < scores.length; i++) {
				scores[i] = din.readInt();
			}
			din.close();
			bin.close();
			store.closeRecordStore();
		} catch (Exception e) {
			resetScores();
		}
	}

	private static void saveSettings() {
		try {
			// Opening without create means nothing is written if the store is absent, which is why
			// run creates all three stores first. A store that is not empty is deleted and
			// recreated so the new data is again the single record with id 1.
			RecordStore store = RecordStore.openRecordStore("NMSETTINGS", false);
			if (store.getNumRecords() > 0) {
				store.closeRecordStore();
				RecordStore.deleteRecordStore("NMSETTINGS");
				store = RecordStore.openRecordStore("NMSETTINGS", true);
			}
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			dout.writeBoolean(soundOn);
			dout.flush();
			byte[] bytes = bout.toByteArray();
			store.addRecord(bytes, 0, bytes.length);
			dout.close();
			bout.close();
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static void saveDifficulty() {
		try {
			// Same single-record rewrite as saveSettings; public so other classes can store a
			// changed hardMode or levelCount.
			RecordStore store = RecordStore.openRecordStore("NMTYPE1", false);
			if (store.getNumRecords() > 0) {
				store.closeRecordStore();
				RecordStore.deleteRecordStore("NMTYPE1");
				store = RecordStore.openRecordStore("NMTYPE1", true);
			}
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			dout.writeBoolean(hardMode);
			dout.writeInt(levelCount);
			dout.flush();
			byte[] bytes = bout.toByteArray();
			store.addRecord(bytes, 0, bytes.length);
			dout.close();
			bout.close();
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static void saveScores() {
		try {
			// Same single-record rewrite; all six scores are written, in array order, as one
			// record.
			RecordStore store = RecordStore.openRecordStore("NMTYPE2", false);
			if (store.getNumRecords() > 0) {
				store.closeRecordStore();
				RecordStore.deleteRecordStore("NMTYPE2");
				store = RecordStore.openRecordStore("NMTYPE2", true);
			}
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			for (int i = 0; i < scores.length; i++) {
				dout.writeInt(scores[i]);
			}
			dout.flush();
			byte[] bytes = bout.toByteArray();
			store.addRecord(bytes, 0, bytes.length);
			dout.close();
			bout.close();
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * The unchecked cast to T lets a checked Throwable be thrown without declaring it; the return
	 * type exists only so callers can write throw sneakyThrow(...).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable t) throws T {
		throw (T) t;
	}
}
