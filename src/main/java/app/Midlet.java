/*
 * MIDlet entry point that creates the canvas and its thread once and pauses the game when the host
 * pauses. It also holds shared static helpers: a table of 80 random numbers that nextInt cycles
 * through, menu string arrays built by Init, and MIDI music and sound playback through MMAPI
 * players. Sound effects are throttled to one every 3000 ms, and playing one stops the music.
 */
package app;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet{
	public static Midlet instance;
	public static MainCanvas main;

	public Midlet() {
		instance = this;		
	}

	public void startApp(){
		// startApp runs again after a pause, so the canvas and its thread are created only once.
		// The display is reattached when it shows something else; setting the canvas that is
		// already current again makes the host hide it, and then nothing is drawn.
		if(main == null)	{
			main = new MainCanvas();
			new Thread(main).start();
		}
		if (Display.getDisplay(instance).getCurrent() != main) Display.getDisplay(instance).setCurrent(main);
	}

	public void pauseApp () {
		// Skips the call when the game is already paused, so repeated pause events don't call
		// setPaused twice. Shows the in-game menu, as the pause key does.
		if (MainCanvas.screen != null && !Screen.paused) {
			MainCanvas.screen.setPaused(true);
			MainCanvas.showGameMenu();
		}
	} 
	
	/**
	 * Only reports the destruction to the host; no players are released here.
	 */
	public void destroyApp(boolean unconditional ) {
		notifyDestroyed();
	}
	
	public static int CurRnd;
	public static int[] MasRnd;
	public static String[]
	MenuMain,
	GameMenu,
	MenuHelp,
	MenuRecords;
	public static String[][] Info;

	public static final int
	RND_NUMBER_COUNT = 80;
	
	public static final String
	STR_MENU_PLAY_1 = "Играть в Передрягу",
	STR_MENU_PLAY_2 = "Приключение на поле",
	STR_SOUND_ON = "Звук включен",
	STR_SOUND_OFF = "Звук выключен",
	STR_MENU_HELP = "Помощь",
	STR_MENU_RECORDS = "Рекорды",
	STR_MENU_ABOUT = "Авторы",
	STR_MENU_EXIT = "Выход",
	
	STR_MENU_RESUME = "Продолжить";
	
	private static Player musicPlayer;
	private static Player[] soundPlayers;
	

	
	/**
	 * Must run before nextInt, which reads MasRnd, and before the menus are used.
	 */
	public static void Init(){
		Random rnd = new Random();
		
		MasRnd = new int[RND_NUMBER_COUNT];
		for (int i=0; i<MasRnd.length; ++i) {
			MasRnd[i] = abs(rnd.nextInt());
		}	
		
		MenuMain = new String[7];
		MenuMain[0] = STR_MENU_PLAY_1;
		MenuMain[1] = STR_MENU_PLAY_2;
		MenuMain[3] = STR_MENU_HELP;
		MenuMain[4] = STR_MENU_RECORDS;
		MenuMain[5] = STR_MENU_ABOUT;
		MenuMain[6] = STR_MENU_EXIT;
		
		GameMenu = new String[4];
		GameMenu[0] = STR_MENU_RESUME;
		GameMenu[2] = STR_MENU_HELP;
		GameMenu[3] = STR_MENU_EXIT;
		
	    Info = STR_MAS_MENU_INFO;
		
	    // The sound label fills index 2 of the main menu and index 1 of the game menu, the slots
	    // left empty above. It reflects soundOn at the time of the call.
	    String str = STR_SOUND_OFF;
	    if (MainCanvas.soundOn) str = STR_SOUND_ON;
	    MenuMain[2] = str;
	    GameMenu[1] = str;
	}
	
	public final static String[][] STR_MAS_MENU_INFO = 
	{ 
		{ "Об авторах" },
		{ "Гейм дизайн:", "", "Иван Петров" }, 
		{ "Программирование:", "", "Сидоров Олег,", "Павел Кузнецов" }, 
		{ "Графика:", "", "Мария Смирнова" }
	};


	public static final int
	TIME_DELAY_TO_PLAY_NEXT_SOUND = 3000, //ms
	MAX_SOUND = 5;	

	public static long TimeNextSoundPlay;
	  
	public static int abs(int value) { 
		return value < 0 ? -value : value;
	}

	/**
	 * Wraps back to the first entry after 80 calls, so the same sequence repeats every 80 numbers.
	 */
	public static int nextInt() {
		if (CurRnd==MasRnd.length) CurRnd = 0;
		
		return MasRnd[CurRnd++];
	}
	
	/**
	 * Plays the menu tune in the menu or while paused and the game tune otherwise, looping without
	 * end (setLoopCount(-1)). Each call creates a new player, which is why ReplayMusic stops the
	 * old one first. Errors are ignored.
	 */
	public static void PlayMusic() {
		if (!MainCanvas.soundOn) return;
		
		try	{
			InputStream is;
			if(MainCanvas.inMenu) {
				is = instance.getClass().getResourceAsStream("/midi/m.mid");
			} else if(MainCanvas.screen != null) {
				if(Screen.paused) is = instance.getClass().getResourceAsStream("/midi/m.mid");
				else is = instance.getClass().getResourceAsStream("/midi/x.mid");
			} else is = instance.getClass().getResourceAsStream("/midi/x.mid");

			musicPlayer = Manager.createPlayer(is, "audio/midi");
			musicPlayer.setLoopCount(-1);

			if(musicPlayer.getState() != Player.STARTED) musicPlayer.start();
		} catch(Exception e) {}
	}
	
	public static void PlaySound(int num) {
		if (!MainCanvas.soundOn) return;

		if(System.currentTimeMillis() < TimeNextSoundPlay) return;

		// The next allowed time is set before playing, so a sound that fails to start still blocks
		// others for 3000 ms.
		TimeNextSoundPlay = System.currentTimeMillis() + TIME_DELAY_TO_PLAY_NEXT_SOUND;

		try	{		
			// A sound effect stops and releases the background music, and nothing here restarts it.
			StopMusic();

			// Players are created lazily and cached by num, so num must be 0 to 4. Any other value
			// throws inside the try and is silently ignored, after the music has already been
			// stopped.
			if(soundPlayers == null) soundPlayers = new Player[MAX_SOUND];

			if(soundPlayers[num] == null) {
				InputStream is = instance.getClass().getResourceAsStream("/midi/" + num + ".mid");
				soundPlayers[num] = Manager.createPlayer(is, "audio/midi");
			}

			if(soundPlayers[num].getState() != Player.STARTED) soundPlayers[num].start();
		} catch(Exception e) {}
	}

	/**
	 * Stops, releases and closes the player, then clears the field so the next PlayMusic builds a
	 * new one.
	 */
	public static void StopMusic(){
		try	{
			if(musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();
				musicPlayer = null;
			}
		} catch(Exception e) {}
	}
	
	public static void ReplayMusic() {
		StopMusic();
		PlayMusic();
	}
}
