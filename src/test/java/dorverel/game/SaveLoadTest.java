/*
 * Saves a game and loads it back through the pause menu (GAME_MENU_STATE) and through the main
 * menu, with real key presses. Each check compares canvas.saveState() bytes with the record stored
 * under SaveSlots.keys[i]. SaveSlots.gameRes holds each slot's label, and EMPTY marks an unused
 * slot. The emulator and its in-memory record stores last across tests, so a slot may already hold
 * a save. An occupied slot asks for confirmation before it is overwritten, so the tests branch on
 * its label.
 */
package dorverel.game;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import dorverel.Tools.GameUtils;
import dorverel.textio.SaveSlots;

public class SaveLoadTest
{
	/**
	 * A slot whose label equals this is unused, so saving into it writes at once and loading from
	 * it does nothing.
	 */
	static final String EMPTY = "<\u6682\u65e0\u8bb0\u5f55>";

	/** From play, opens the pause menu and the grid cell (save 3, load 4). */
	static void openCell(int cell) throws Exception
	{
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(GameCanvas.GAME_MENU_STATE, GameCanvas.midlet.canvas.state);
		// The pause menu opens on cell 0 and each RIGHT moves one cell, so cell n takes n presses.
		// gameMenu.state becomes n + 1; for example, save cell 3 gives state 4.
		for (int i = 0; i < cell; i++)
			Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(cell + 1, GameCanvas.midlet.canvas.gameMenu.state);
	}

	/**
	 * Holds the key for ms so the player keeps moving for that long. After release it waits 200 ms
	 * so movement stops before any state is read.
	 */
	static void walk(int key, int ms) throws Exception
	{
		GameCanvas canvas = GameCanvas.midlet.canvas;
		canvas.keyPressed(key);
		Thread.sleep(ms);
		canvas.keyReleased(key);
		Thread.sleep(200);
	}

	@Test
	public void saveInSlotTwoWalkAndLoadFromThePauseMenuAndTheMainMenu() throws Exception
	{
		GameCanvas canvas = Phone.newGame();
		walk(Phone.LEFT, 600);
		openCell(3);
		// DOWN moves from the first slot to the second, index 1. saved is taken before FIRE, so it
		// is exactly the state that gets written.
		Phone.press(Phone.DOWN);
		byte[] saved = canvas.saveState();
		boolean occupied = !EMPTY.equals(SaveSlots.gameRes[1]);
		Phone.press(Phone.FIRE);
		// An occupied slot first shows a prompt, and the second FIRE confirms it.
		if (occupied)
			Phone.press(Phone.FIRE);
		assertTrue(Arrays.equals(saved, GameCanvas.storage.read(SaveSlots.keys[1])));
		// The new label starts with the slot's prefix, then the stage name and '^'.
		assertTrue(SaveSlots.gameRes[1].startsWith("<\u5b58\u68632>" + canvas.stage.name + "^"));
		// The first RIGHT_SOFT leaves the save screen and the second leaves the pause menu,
		// returning to play.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(GameCanvas.PLAY_STATE, canvas.state);

		walk(Phone.RIGHT, 1000);
		// Changing the level, an equipment slot and the inventory makes the live state differ from
		// saved. The assertFalse confirms this, so the load afterwards has something to restore.
		canvas.players[0].level = 5;
		canvas.players[0].equipment[0] = null;
		GameUtils.inventories[0].removeElementAt(0);
		assertFalse(Arrays.equals(saved, canvas.saveState()));
		openCell(4);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// Loading goes through another state before play, so the test waits for PLAY_STATE instead
		// of asserting at once.
		assertTrue(Phone.waitFor(GameCanvas.PLAY_STATE, 20000));
		assertTrue("pause menu load", Arrays.equals(saved, canvas.saveState()));

		walk(Phone.RIGHT, 1000);
		// Cell 8 leaves for the main menu. There, cursorX 1 opens the load list, menu.state 2.
		openCell(8);
		Phone.press(Phone.FIRE);
		assertEquals(GameCanvas.MENU_STATE, canvas.state);
		canvas.menu.cursorX = 1;
		Phone.press(Phone.FIRE);
		assertEquals(2, canvas.menu.state);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(GameCanvas.PLAY_STATE, 20000));
		assertTrue("main menu load", Arrays.equals(saved, canvas.saveState()));
	}

	@Test
	public void anOccupiedSlotAsksFirstAnEmptyOneDoesNotLoadAndLabelsSurviveARestart() throws Exception
	{
		GameCanvas canvas = Phone.newGame();
		// No test saves into the third slot, so it must still hold EMPTY.
		assertEquals(EMPTY, SaveSlots.gameRes[2]);
		openCell(3);
		Phone.press(Phone.DOWN);
		// If the second slot is empty, this save fills it, so the FIRE below always meets the
		// overwrite prompt.
		if (EMPTY.equals(SaveSlots.gameRes[1]))
			Phone.press(Phone.FIRE);
		byte[] old = GameCanvas.storage.read(SaveSlots.keys[1]);
		canvas.players[0].level = 7;
		Phone.press(Phone.FIRE);
		assertTrue("the prompt writes nothing", Arrays.equals(old, GameCanvas.storage.read(SaveSlots.keys[1])));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("right soft closes only the prompt", 4, canvas.gameMenu.state);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue("left soft overwrites", Arrays.equals(canvas.saveState(), GameCanvas.storage.read(SaveSlots.keys[1])));

		// slot 3 is empty: neither the pause menu nor the main menu loads it
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		openCell(4);
		// Two DOWNs reach the third slot. Because it is empty, FIRE leaves the game in
		// GAME_MENU_STATE.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(GameCanvas.GAME_MENU_STATE, canvas.state);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		openCell(8);
		Phone.press(Phone.FIRE);
		canvas.menu.cursorX = 1;
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(GameCanvas.MENU_STATE, canvas.state);
		assertEquals(2, canvas.menu.state);
		Phone.press(Phone.RIGHT_SOFT);

		// a restart reads the labels back; a first run writes the empty ones
		String[] labels = SaveSlots.gameRes;
		// gameRes is reset to all EMPTY before a new GameCanvas is built, so a matching label
		// afterwards can only have come from the constructor reading the "gameRes" store.
		SaveSlots.gameRes = new String[] {EMPTY, EMPTY, EMPTY};
		new GameCanvas(GameCanvas.midlet).paused = true;
		assertEquals(labels[1], SaveSlots.gameRes[1]);
		// With the store deleted, the constructor writes three empty labels. The check below reads
		// that record back.
		javax.microedition.rms.RecordStore.deleteRecordStore("gameRes");
		SaveSlots.gameRes = new String[] {EMPTY, EMPTY, EMPTY};
		new GameCanvas(GameCanvas.midlet).paused = true;
		assertEquals(EMPTY, GameCanvas.unpackStrings(GameCanvas.storage.read("gameRes"))[1]);
		// The original labels go back into both the store and the field, so later tests see the
		// slots as they were.
		GameCanvas.storage.write(GameCanvas.packStrings(labels), "gameRes");
		SaveSlots.gameRes = labels;
	}

	@Test
	public void aShortSaveRecordStopsTheLoaderWithoutAnError() throws Exception
	{
		GameCanvas canvas = Phone.newGame();
		openCell(3);
		boolean occupied = !EMPTY.equals(SaveSlots.gameRes[0]);
		Phone.press(Phone.FIRE);
		if (occupied)
			Phone.press(Phone.FIRE);
		// The slot's good record is kept so the finally block can put it back.
		byte[] good = GameCanvas.storage.read(SaveSlots.keys[0]);
		final Throwable[] thrown = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The loader runs on its own thread, so an exception there would never reach JUnit. This
		// handler records it for the assertNull below.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			public void uncaughtException(Thread t, Throwable e)
			{
				thrown[0] = e;
			}
		});
		try
		{
			// the marker only: the stage id's read runs out
			GameCanvas.storage.write(new byte[] {0, 0, 0, 2}, SaveSlots.keys[0]);
			Phone.press(Phone.RIGHT_SOFT);
			Phone.press(Phone.RIGHT_SOFT);
			openCell(4);
			Phone.press(Phone.FIRE);
			// FIRE on the first slot starts loading from the four-byte record. One second later
			// the loader must have stopped and nothing may have been thrown.
			assertEquals(GameCanvas.LOADING_STATE, canvas.state);
			Thread.sleep(1000);
			assertFalse("the loader stops", canvas.loadTask.running);
			assertNull("and throws nothing", thrown[0]);
		}
		finally
		{
			// Restores the handler and the slot's record even if an assertion fails, because later
			// tests share both.
			Thread.setDefaultUncaughtExceptionHandler(handler);
			GameCanvas.storage.write(good, SaveSlots.keys[0]);
		}
	}
}
