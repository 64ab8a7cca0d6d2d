/*
 * Starts the game MIDlet once in an emulator and shares it with every test in the JVM. Tests then
 * work the game only through its GameCanvas. start must run before press or waitFor, because both
 * read GameCanvas.midlet.canvas directly. toMenu and newGame build on start: toMenu forces the
 * game back to the menu, and newGame starts a game from there.
 */
package dorverel.game;

/**
 * Test helper: starts the real MIDlet once per test JVM in MicroEmulator's Headless host
 * (in-memory record stores, 240x320) and drives its canvas with the phone's key codes.
 */
public final class Phone
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Synchronized so that two callers cannot both see a null midlet and start two hosts.
	 */
	public static synchronized GameCanvas start() throws Exception
	{
		if (GameCanvas.midlet == null)
		{
			Thread host = new Thread(new Runnable()
			{
				public void run()
				{
					org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
						"--resizableDevice", "240", "320", "dorverel.game.midlet"});
				}
			});
			// A daemon thread, so the emulator does not keep the JVM alive after the tests finish.
			host.setDaemon(true);
			host.start();
			// Waits up to 200 × 50 ms = 10 s. If midlet is still null after that, the return line
			// throws NullPointerException.
			for (int i = 0; i < 200 && (GameCanvas.midlet == null || GameCanvas.midlet.canvas == null); i++)
				Thread.sleep(50);
		}
		return GameCanvas.midlet.canvas;
	}

	/** From wherever the shared game is (after the splash), back to the main menu. */
	public static GameCanvas toMenu() throws Exception
	{
		GameCanvas canvas = start();
		if (canvas.state == GameCanvas.SPLASH_STATE)
			waitFor(GameCanvas.MENU_STATE, 15000);
		if (canvas.state != GameCanvas.MENU_STATE)
		{
			// state is first set to GAME_OVER_STATE, so changeState always starts from that state
			// and not from wherever the game was left. paused is set around the change and cleared
			// afterwards.
			canvas.paused = true;
			canvas.state = GameCanvas.GAME_OVER_STATE;
			canvas.changeState(GameCanvas.MENU_STATE);
			canvas.paused = false;
		}
		return canvas;
	}

	/** From wherever the shared game is, into a new game's first stage. */
	public static GameCanvas newGame() throws Exception
	{
		GameCanvas canvas = toMenu();
		if (canvas.menu.state == -1)
			press(FIRE);
		// Cell (0,0) is the item that starts a game. Loading the first stage can take a while, so
		// waitFor allows 20 s.
		canvas.menu.state = 0;
		canvas.menu.cursorX = 0;
		canvas.menu.cursorY = 0;
		press(FIRE);
		waitFor(GameCanvas.PLAY_STATE, 20000);
		return canvas;
	}

	public static void press(int keyCode) throws InterruptedException
	{
		GameCanvas canvas = GameCanvas.midlet.canvas;
		// The key is released right after it is pressed. The 100 ms sleep gives the canvas time to
		// react before the next press or assertion.
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		Thread.sleep(100);
	}

	/** Waits up to ms for the canvas to reach state; returns whether it did. */
	public static boolean waitFor(int state, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		// Polls every 20 ms. On timeout it returns false instead of failing, so a caller that
		// ignores the result simply carries on.
		while (GameCanvas.midlet.canvas.state != state && System.currentTimeMillis() < end)
			Thread.sleep(20);
		return GameCanvas.midlet.canvas.state == state;
	}
}
