/*
 * Drives the real game through the Phone helper. The first two tests walk or place the hero into
 * scenes and press keys until play resumes, checking the story marker, stage, camera and
 * inventory. The last two build a LayoutData entry by hand, register it under key 99 in the
 * stage's entries and call CustomScene.step directly. Shared canvas state is restored in finally
 * blocks so that later tests start from a plain game.
 */
package app.game.customs;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import billing.Billing;

import app.shop.MenuFlow;
import app.sprite.HeroSprite;
import app.sprite.Sprite;
import dorverel.Layer.manager.MapView;
import dorverel.Tools.GameUtils;
import dorverel.game.GameCanvas;
import dorverel.game.Phone;
import dorverel.textio.LayoutData;
import dorverel.textio.PropertyTable;
import game.prop.Prop;

/**
 * The first stage's scenes (drama.txt 0, 1, 2, 6 keyed by the story marker) played through the real
 * MIDlet, then CustomScene.step's rules on a scene built here.
 */
public class CustomSceneTest
{
	/**
	 * Reads GameCanvas's private scene field by reflection; the cast fails if another type is
	 * stored there.
	 */
	static CustomScene scene(GameCanvas canvas) throws Exception
	{
		Field scene = GameCanvas.class.getDeclaredField("scene");
		scene.setAccessible(true);
		return (CustomScene) scene.get(canvas);
	}

	/**
	 * Polls the named boolean field up to 100 times at 50 ms (about 5 s), then asserts it, using
	 * the field name as the message.
	 */
	static void until(CustomScene scene, String flag) throws Exception
	{
		Field f = CustomScene.class.getDeclaredField(flag);
		for (int i = 0; i < 100 && !f.getBoolean(scene); i++)
			Thread.sleep(50);
		assertTrue(flag, f.getBoolean(scene));
	}

	/** Fire reveals and closes captions, and fights a scene's battle, until the scene is left. */
	static void fireThrough() throws Exception
	{
		// Presses fire at most 300 times, stopping as soon as the state leaves the range NPC_STATE
		// to DRAMA_STATE, both ends included.
		for (int i = 0; i < 300 && GameCanvas.midlet.canvas.state >= GameCanvas.NPC_STATE && GameCanvas.midlet.canvas.state <= GameCanvas.DRAMA_STATE; i++)
			Phone.press(Phone.FIRE);
	}

	/**
	 * Counts matching elements of inventory 2, one per element, whatever their quantity.
	 */
	static int count(int propId)
	{
		int n = 0;
		for (int i = 0; i < GameUtils.inventories[2].size(); i++)
			if (((Prop) GameUtils.inventories[2].elementAt(i)).propId == propId)
				n++;
		return n;
	}

	@Test
	public void theFirstScenePlaysOnItsKeysAndHandsBackToPlayWithTheMarkerAdvanced() throws Exception
	{
		GameCanvas canvas = Phone.newGame();
		assertEquals(0, canvas.storyMarker.intValue());
		HeroSprite hero = canvas.players[0];
		// Up the road, then left into the entry (100|210|40|40) beside the old man.
		canvas.keyPressed(Phone.UP);
		// Holds up until the hero is above y 250, or for at most about 2 s.
		for (int i = 0; i < 100 && hero.posY >= 250; i++)
			Thread.sleep(20);
		canvas.keyReleased(Phone.UP);
		canvas.keyPressed(Phone.LEFT);
		assertTrue(Phone.waitFor(GameCanvas.NPC_STATE, 3000));
		canvas.keyReleased(Phone.LEFT);
		CustomScene scene = scene(canvas);
		Sprite oldMan = scene.sprites[1];

		// The skip panel holds the script at step 1; down leaves it open and the left soft key
		// closes it.
		until(scene, "showSkip");
		Thread.sleep(300);
		assertEquals("the script waits on the skip panel", 1, scene.stepCount);
		Phone.press(Phone.DOWN);
		assertTrue(scene.showSkip);
		Phone.press(Phone.LEFT_SOFT);
		assertFalse(scene.showSkip);

		until(scene, "showCaption");
		assertSame("the camera panned to the old man first", oldMan, canvas.stage.layers.sprite);
		assertEquals(0, MapView.camX);
		assertEquals(-40, MapView.camY);
		// The first fire only completes the caption's reveal; the 5 key then closes it.
		Phone.press(Phone.FIRE);
		assertTrue("fire completes the reveal only", scene.showCaption);
		Phone.press('5');
		assertFalse("5 closes the revealed caption", scene.showCaption);

		until(scene, "showDialog");
		assertEquals("he walked down to the hero", 250, oldMan.posY);
		assertEquals(2, hero.facing);
		Phone.press(Phone.FIRE);
		// Closing the dialog ends the scene: the marker takes the scene's label and the camera
		// follows the hero again.
		assertTrue(Phone.waitFor(GameCanvas.PLAY_STATE, 1000));
		assertEquals("the marker takes the scene's label", 1, canvas.storyMarker.intValue());
		assertSame(hero, canvas.stage.layers.sprite);
		assertEquals(10000, canvas.stage.layers.scrollSpeed);
	}

	@Test
	public void theNextScenesLoadTheOtherStageAndEndTheGame() throws Exception
	{
		GameCanvas canvas = Phone.newGame();
		// Marker 1 selects the next scene, which placing the hero at (160, 90) triggers.
		canvas.storyMarker = new Integer(1);
		// Counts taken before the scene, so the assertions below check the changes it makes.
		int cards = count(65), phones = count(67), coins = GameUtils.coins;
		canvas.players[0].setPosition(160, 90);
		assertTrue(Phone.waitFor(GameCanvas.NPC_STATE, 2000));
		fireThrough();
		assertTrue("the scene's bandit was beaten on the way (10006), then the scene went on", GameUtils.coins > coins);
		assertTrue("result 1 loads stage 1", Phone.waitFor(GameCanvas.PLAY_STATE, 10000));
		assertEquals(1, canvas.stage.stageId);
		assertEquals(400, canvas.players[0].posX);
		assertEquals(240, canvas.players[0].posY);
		assertEquals(2, canvas.storyMarker.intValue());
		assertEquals("marker 1's scene swaps prop 65 for 67", cards - 1, count(65));
		assertEquals(phones + 1, count(67));

		// back through stage 1's exit, then down into the marker-2 scene: it sets 6 and the story
		// offer shows; paid, the marker-6 scene in the same place ends the game
		canvas.players[0].setPosition(192, 30);
		assertTrue(Phone.waitFor(GameCanvas.LOADING_STATE, 2000));
		assertTrue(Phone.waitFor(GameCanvas.PLAY_STATE, 10000));
		assertEquals(0, canvas.stage.stageId);
		// Clears the stored bought flag so that the story offer shows in PRE_STATE.
		new MenuFlow(MenuFlow.STAGE_POINT).store(MenuFlow.STAGE_POINT, 0);
		int keys = count(66);
		canvas.players[0].setPosition(160, 140);
		assertTrue(Phone.waitFor(GameCanvas.PRE_STATE, 2000));
		assertEquals(6, canvas.storyMarker.intValue());
		// Payment is granted only for the left soft press, and the finally block resets it so that
		// other tests see an unpaid state.
		Billing.setPaid(true);
		try
		{
			Phone.press(Phone.LEFT_SOFT);
		}
		finally
		{
			Billing.setPaid(false);
		}
		assertTrue(Phone.waitFor(GameCanvas.NPC_STATE, 2000));
		fireThrough();
		assertEquals("result 10 ends the game", GameCanvas.GAME_OVER_STATE, canvas.state);
		assertEquals("marker 6's scene adds prop 66", keys + 1, count(66));
		assertNotNull(canvas.overImage);
		// A key on the game-over screen returns to the menu and drops the stage and players.
		Phone.press(Phone.RIGHT);
		assertEquals(GameCanvas.MENU_STATE, canvas.state);
		assertNull(canvas.stage);
		assertNull(canvas.players);
	}

	/** Holds the game's loop and gives a scene entry on the first stage's texts, for step to run by hand. */
	static LayoutData quietEntry(GameCanvas canvas) throws Exception
	{
		Thread.sleep(200);
		// The loop draws and updates nothing in LOADING_STATE without a loading screen.
		canvas.state = GameCanvas.LOADING_STATE;
		// An entry that uses the first stage's text table, with no cells yet.
		LayoutData data = new LayoutData();
		data.table = new PropertyTable("/dorverel/drama/t_0.txt");
		return data;
	}

	@Test
	public void stepWaitsOnPanelsAndPansBuildsTheSecondHeroAndEndsOnTenThousand() throws Exception
	{
		GameCanvas canvas = Phone.newGame();
		GameStage stage = canvas.stage;
		LayoutData data = quietEntry(canvas);
		data.characterIds = new int[] {0};
		data.spriteIds = new int[] {0};
		data.marker = new Integer(5);
		// The first column is the step number; both rows for step 4 belong to one step, and only
		// the 10000 row runs before the step returns.
		data.cells = new int[][] {
			{0, 10002, 0, 0, 0, 0, 3, -1, 0},
			{1, 1, -10, -10, -1, 0, 2, -1, 0},
			{2, 10005, 0, 0, 0, 0, -1, 1, 4},
			{3, 10007, 1, 0, 0, 0, -1, -1, 0},
			{4, 10000, 1, 1, 400, 240, 0, 1, 0},
			{4, 10001, 0, 0, 0, 0, 1, -1, 0}};
		// Registered under key 99 and removed again in finally.
		stage.entries.put(new Integer(99), data);
		try
		{
			CustomScene scene = new CustomScene(stage, 99);
			// step returns null while the scene continues and holds on an open dialog.
			assertNull(scene.step());
			assertTrue(scene.showDialog);
			assertNull(scene.step());
			assertEquals("an open dialog holds the script", 1, scene.stepCount);
			// closeCaption also closes a dialog.
			scene.closeCaption();
			assertFalse(scene.showDialog);

			scene.step();
			assertTrue(scene.showCaption);
			scene.step();
			assertEquals("so does a caption", 2, scene.stepCount);
			scene.closeCaption();
			// The first close only completes the reveal; the second closes the caption.
			assertTrue("a caption closes only once revealed", scene.showCaption);
			scene.closeCaption();
			assertFalse(scene.showCaption);
			scene.step();
			assertSame(scene.sprites[1], stage.layers.sprite);
			int calls = 0;
			// Counts the calls the pan holds step 3 for, capped at 100.
			while (scene.stepCount == 3 && calls < 100)
			{
				scene.step();
				calls++;
			}
			assertTrue("the pan at 4 px a tick held the script", calls > 5);
			assertEquals(0, MapView.camX);
			assertEquals(-40, MapView.camY);

			HeroSprite second = canvas.players[1];
			assertNotNull("10007 built the second hero", second);
			assertEquals("\u738b\u8001\u6c49", second.label);
			assertFalse(second.active);
			assertEquals(3, second.effects.size());

			// The result is columns 2 to 7 of the 10000 row: 1, 1, 400, 240, 0, 1.
			int[] result = scene.step();
			assertArrayEquals(new int[] {1, 1, 400, 240, 0, 1}, result);
			assertEquals(5, canvas.storyMarker.intValue());
			assertEquals("10000 returns before the rest of its step", 4, scene.stepCount);
			assertFalse(scene.showSkip);
		}
		finally
		{
			stage.entries.remove(new Integer(99));
			canvas.players[1] = null;
			canvas.storyMarker = new Integer(0);
			stage.layers.sprite = canvas.players[0];
			stage.layers.scrollSpeed = 10000;
			canvas.state = GameCanvas.PLAY_STATE;
		}
	}

	@Test
	public void aSceneWithoutSpritesRunsAndItsUntaggedDialogStaysInItsPanel() throws Exception
	{
		GameCanvas canvas = Phone.newGame();
		GameStage stage = canvas.stage;
		LayoutData data = quietEntry(canvas);
		data.marker = new Integer(0);
		data.cells = new int[][] {{0, 10002, 0, 0, 0, 0, 2, -1, 0}};
		stage.entries.put(new Integer(99), data);
		try
		{
			CustomScene scene = new CustomScene(stage, 99);
			// With no sprite ids the scene has no sprites, yet step still runs.
			assertNull(scene.sprites);
			assertNull(scene.step());
			assertTrue(scene.showDialog);

			// a full line with no colour tag
			DialogPanel dialog = new DialogPanel(scene, "0#" + "\u5927\u5927\u5927\u5927\u5927\u5927\u5927\u5927\u5927\u5927\u5927\u5927\u5927\u5927\u5927\u5927\u5927\u5927\u5927\u5927");
			Image img = Image.createImage(240, 320);
			Graphics g = img.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			dialog.render(g);
			// Every pixel right of the panel, over its height, must still be black.
			int right = dialog.x + dialog.width, w = 240 - right;
			int[] px = new int[w * dialog.height];
			img.getRGB(px, 0, w, right, dialog.y, w, dialog.height);
			for (int i = 0; i < px.length; i++)
				assertEquals("nothing right of the panel at x " + (right + i % w), 0, px[i] & 0xffffff);
			// Inside the 3 px inset, some pixel must have a red channel of at least 0xF0.
			px = new int[200 * (dialog.height - 6)];
			img.getRGB(px, 0, 200, dialog.x + 3, dialog.y + 3, 200, dialog.height - 6);
			boolean text = false;
			for (int i = 0; i < px.length; i++)
				text |= (px[i] & 0xff0000) >= 0xf00000;
			assertTrue("the text is drawn, near the plain text colour 0xFFEA7D", text);
		}
		finally
		{
			stage.entries.remove(new Integer(99));
			canvas.storyMarker = new Integer(0);
			canvas.state = GameCanvas.PLAY_STATE;
		}
	}
}
