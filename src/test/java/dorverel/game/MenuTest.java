/*
 * Drives the one shared MIDlet through Phone to check the main menu. It covers the screen that can
 * come before the menu, pausing when the canvas is hidden and resuming when it is shown, cursor
 * wrapping, volume limits, the exit screen's answer, and whether LoadingScreen can still pick a
 * tip after its dots wrap. All tests share one emulator, so each one first sets the menu fields it
 * relies on.
 */
package dorverel.game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.game.customs.MenuScreen;
import dorverel.Tools.GameUtils;
import dorverel.textio.LoadingScreen;

public class MenuTest
{
	@Test
	public void theMidletStartsAndReachesTheMenu() throws Exception
	{
		GameCanvas canvas = Phone.toMenu();
		assertEquals(GameCanvas.MENU_STATE, canvas.state);
		MenuScreen menu = canvas.menu;
		// State -1 is a screen in front of the menu. FIRE leaves it and sets the volume to 10, so
		// this branch runs only if the shared game has not passed that screen yet.
		if (menu.state == -1)
		{
			Phone.press(Phone.FIRE);
			assertEquals(10, GameUtils.volume);
		}
		assertEquals(0, canvas.menu.state);

		Display display = Display.getDisplay(GameCanvas.midlet);
		// Showing an empty Form hides the canvas. The loop polls up to 40 times at 50 ms, about 2
		// seconds, so a change to paused that lands late still passes.
		display.setCurrent(new Form(""));
		for (int i = 0; i < 40 && !canvas.paused; i++)
			Thread.sleep(50);
		assertTrue("hidden, the game pauses", canvas.paused);
		display.setCurrent(canvas);
		for (int i = 0; i < 40 && canvas.paused; i++)
			Thread.sleep(50);
		assertFalse("shown again, it resumes", canvas.paused);
	}

	@Test
	public void menuCursorWrapsVolumeStaysInBoundsAndExitAnswersSix() throws Exception
	{
		GameCanvas canvas = Phone.toMenu();
		MenuScreen menu = canvas.menu;
		// The menu is forced into state 0 at cell (0,0) because earlier tests may have left it
		// anywhere.
		menu.state = 0;
		menu.cursorX = 0;
		menu.cursorY = 0;
		// The grid is cursorX 0..2 by cursorY 0..1. LEFT from (0,0) wraps to (2,1), the end of the
		// other row, and RIGHT from there wraps back to (0,0). UP from row 0 wraps to row 1.
		Phone.press(Phone.LEFT);
		assertEquals(2, menu.cursorX);
		assertEquals(1, menu.cursorY);
		Phone.press(Phone.RIGHT);
		assertEquals(0, menu.cursorX);
		assertEquals(0, menu.cursorY);
		Phone.press(Phone.UP);
		assertEquals(1, menu.cursorY);

		menu.cursorX = 2;
		menu.cursorY = 0;
		Phone.press(Phone.FIRE);
		assertEquals("third item opens the volume screen", 3, menu.state);
		// 25 presses are more than the range, so the volume stops at 20 going up and at 0 going
		// down instead of wrapping.
		for (int i = 0; i < 25; i++)
			Phone.press(Phone.UP);
		assertEquals(20, GameUtils.volume);
		for (int i = 0; i < 25; i++)
			Phone.press(Phone.DOWN);
		assertEquals(0, GameUtils.volume);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, menu.state);

		menu.cursorX = 2;
		menu.cursorY = 1;
		Phone.press(Phone.FIRE);
		assertEquals(6, menu.state);
		assertEquals("the exit screen's left soft key asks to quit", 6, menu.accept());
		assertEquals(0, new MenuScreen(0, canvas).accept());
	}

	@Test
	public void theLoadingScreenPicksATipWhateverDotItHasReached() throws Exception
	{
		Phone.start();
		LoadingScreen loading = new LoadingScreen();
		Graphics g = Image.createImage(240, 320).getGraphics();
		// the start frame is the tip count, 4: four paints wrap the dots to 0
		for (int i = 0; i < 4; i++)
			loading.paint(g);
		// There is no assertion here: the test passes if twenty showTip calls with the dots at 0,
		// and the paint after them, throw nothing.
		for (int i = 0; i < 20; i++)
			loading.showTip();
		loading.paint(g);
	}
}
