/*
 * Covers stage behaviour on the running game. Walking up from the first stage's start reaches the
 * exit and loads stage 1 at the hero position from the exit row. The collision layer undoes a
 * blocked step, and a ChaserSprite alerts and closes in on a nearby hero, then returns home once
 * both shop flags are set. The data helpers split and read number lists, and a widget leaves the
 * screen once it is above the camera. toSecondStage is shared with the other test classes.
 */
package app.game.customs;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import app.shop.ShopMenu;
import app.sprite.ChaserSprite;
import app.sprite.EffectSprite;
import app.sprite.HeroSprite;
import dorverel.Layer.manager.MapView;
import dorverel.Tools.GameUtils;
import dorverel.game.GameCanvas;
import dorverel.game.Phone;
import dorverel.textio.PropertyTable;
import dorverel.textio.ResourceReader;

public class GameStageTest
{
	/** Walks up from the first stage's start point into its exit. */
	static GameCanvas toSecondStage() throws Exception
	{
		// A new game starts on stage 0 with the hero at (160, 300).
		GameCanvas canvas = Phone.newGame();
		assertEquals(0, canvas.stage.stageId);
		assertEquals(160, canvas.players[0].posX);
		assertEquals(300, canvas.players[0].posY);
		// Up is held while the state stays PLAY, for at most 10 s; the stage load ends that state,
		// and waitFor then allows 20 s for play to resume.
		canvas.keyPressed(Phone.UP);
		for (int i = 0; i < 200 && canvas.state == GameCanvas.PLAY_STATE; i++)
			Thread.sleep(50);
		canvas.keyReleased(Phone.UP);
		assertTrue(Phone.waitFor(GameCanvas.PLAY_STATE, 20000));
		return canvas;
	}

	@Test
	public void aNewGameWalksIntoTheExitAndLoadsTheSecondStage() throws Exception
	{
		GameCanvas canvas = toSecondStage();
		// c_0's exit row: x y w h stage heroX heroY action facing = 144 0 32 40 1 192 64 0 1
		assertEquals(1, canvas.stage.stageId);
		assertEquals(192, canvas.players[0].posX);
		assertEquals(64, canvas.players[0].posY);
	}

	@Test
	public void theCollisionLayerBlocksAndEnemiesChaseInRange() throws Exception
	{
		GameCanvas canvas = toSecondStage();
		// Pausing stops the game loop from moving the sprites while the test calls move and update
		// itself.
		canvas.paused = true;
		HeroSprite hero = canvas.players[0];
		// The border of the map's collision layer blocks: a step onto it is undone.
		hero.setPosition(160, 200);
		// The hero steps left 4 px at a time until the overlay layer reports a tile under him; the
		// −100 limit ends the walk if it never does.
		while (hero.findTile(MapView.overlayLayer) == null && hero.posX > -100)
			hero.move(-4, 0);
		// One step back puts the hero just off the layer, and a velocity of −4 then aims him
		// straight at it.
		int x = hero.posX + 4;
		hero.setPosition(x, hero.posY);
		hero.velocity[0] = -4;
		hero.velocity[1] = 0;
		// findTarget with nulls makes the move, answers no target and leaves the position as it
		// was before the blocked step.
		assertNull(hero.findTarget(null, null));
		assertEquals("the blocked step is undone", x, hero.posX);

		Vector heroes = new Vector();
		heroes.addElement(hero);
		ChaserSprite enemy = (ChaserSprite) canvas.stage.effects.elementAt(0);
		// Wide bounds keep the chase from being clipped, and the enemy starts idle 30 px to the
		// hero's right.
		enemy.setBounds(new int[] {0, 0, 2000, 2000});
		enemy.setPosition(hero.posX + 30, hero.posY);
		enemy.state = enemy.STATE_IDLE;
		int before = enemy.posX - hero.posX;
		for (int i = 0; i < 3; i++)
			enemy.update(null, heroes);
		assertEquals("in range the enemy turns to the hero", enemy.STATE_ALERT, enemy.state);
		assertTrue("and closes in", enemy.posX - hero.posX < before);

		// owning both shop items sends it home, but only after its minute
		boolean stealth = ShopMenu.stealthBought, all = ShopMenu.unlockAllBought;
		try
		{
			ShopMenu.stealthBought = true;
			ShopMenu.unlockAllBought = true;
			// Both flags stay set only inside the try, and the finally block restores them for the
			// other tests.
			int stood = enemy.posX;
			enemy.update(null, heroes);
			enemy.update(null, heroes);
			assertEquals(enemy.STATE_RETURN, enemy.state);
			assertEquals("it waits where it stood", stood, enemy.posX);
		}
		finally
		{
			ShopMenu.stealthBought = stealth;
			ShopMenu.unlockAllBought = all;
		}
		canvas.paused = false;
	}

	@Test
	public void stageDataSplitsReadsFramesAndCullsObjectsAboveTheScreen() throws Exception
	{
		GameCanvas canvas = Phone.newGame();
		// Both splitInts and getIntArray drop an empty field after the last separator.
		assertArrayEquals("a trailing separator adds nothing", new int[] {1, 2}, GameUtils.splitInts("1,2,", ','));
		PropertyTable table = new PropertyTable();
		table.put("bag", "3\t4\t");
		assertArrayEquals(new int[] {3, 4}, table.getIntArray("bag", '\t'));
		// frames.c: one type 3 record of 2 frames, each 1 column of 2
		int[][] frames = new ResourceReader().readMatrix(1, "/frames.c");
		assertArrayEquals(new int[] {1, 2}, frames[0]);
		assertArrayEquals(new int[] {3, 4}, frames[1]);

		// The first widget on layer 1 is an EffectSprite, given a 32 × 40 offset for its box.
		EffectSprite tree = (EffectSprite) canvas.stage.widgetLayers[1].elementAt(0);
		tree.setOffset(new int[] {32, 40});
		// The screen's top edge sits at map y −MapView.camY, so y −camY + 100 lies on screen.
		tree.setPosition(100, -MapView.camY + 100);
		assertTrue(tree.isOnScreen());
		tree.setPosition(100, -MapView.camY - 10);
		assertFalse("its box ends 10 px above the screen", tree.isOnScreen());
	}
}
