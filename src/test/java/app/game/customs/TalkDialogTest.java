/*
 * Walks a new game's hero to an NPC on the first stage and drives the talk dialog with key
 * presses. One test reads the old man's pages through to the end. The other opens the merchant's
 * shop mode and buys, is refused for short coins and a full bag, sells gear at half price and is
 * refused for a quest item. walkTo and walk move the hero by holding a key until a coordinate is
 * reached, and message reads a panel message and then dismisses it with fire.
 */
package app.game.customs;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import dorverel.Tools.GameUtils;
import dorverel.game.GameCanvas;
import dorverel.game.Phone;
import game.prop.Prop;

public class TalkDialogTest
{
	/** New game, then up to y 175 and sideways into the NPC's box at x; a marker with no scene. */
	static GameStage walkTo(int x) throws Exception
	{
		GameCanvas canvas = Phone.newGame();
		// Marker 99 has no scene, so the walk cannot start a story scene on the way.
		canvas.storyMarker = new Integer(99);
		walk(canvas, Phone.UP, 0, 175);
		// The start x is 160, so a target to its left is reached with the left key and any other
		// with the right.
		walk(canvas, x < 160 ? Phone.LEFT : Phone.RIGHT, x, 0);
		assertEquals(GameCanvas.PLAY_STATE, canvas.state);
		return canvas.stage;
	}

	static void walk(GameCanvas canvas, int key, int x, int y) throws Exception
	{
		canvas.keyPressed(key);
		// The key is held for at most 200 × 20 ms = 4 s, and the final 100 ms sleep lets the last
		// step settle before the next press.
		for (int i = 0; i < 200; i++)
		{
			int px = canvas.players[0].posX, py = canvas.players[0].posY;
			// A non-zero y stops the walk once posY is at or above y; otherwise it stops once posX
			// reaches x in the direction walked.
			if (y != 0 ? py <= y : key == Phone.LEFT ? px <= x : px >= x)
				break;
			Thread.sleep(20);
		}
		canvas.keyReleased(key);
		Thread.sleep(100);
	}

	@Test
	public void fireNextToTheOldManShowsHisPagesAndClosesAtTheEnd() throws Exception
	{
		GameStage stage = walkTo(110);
		Phone.press(Phone.FIRE);
		assertTrue("talk 1 opens", stage.inDialog);
		TalkDialog talk = stage.dialog;
		// Mode 0 is the talk page; the merchant's shop is mode 2.
		assertEquals(0, talk.mode);
		assertNotNull("portrait and name of sprite 3", talk.infoPanel.nameImage);
		// The left soft key goes to the dialog, so the pause menu stays shut; '*' closes the talk.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(GameCanvas.PLAY_STATE, GameCanvas.midlet.canvas.state);
		Phone.press('*');
		assertFalse(stage.inDialog);

		Phone.press(Phone.FIRE);
		talk = stage.dialog;
		int presses = 0;
		int last = talk.lineIndex;
		while (stage.inDialog && presses++ < 30)
		{
			Phone.press(Phone.FIRE);
			// Every page press is checked so that the line index never moves backwards; the talk
			// ends on index 3.
			assertTrue("lines only go forward", talk.lineIndex >= last);
			last = talk.lineIndex;
		}
		assertFalse("the last page closes the talk", stage.inDialog);
		assertEquals(3, last);
		assertEquals(GameCanvas.PLAY_STATE, GameCanvas.midlet.canvas.state);
	}

	static String message(TalkDialog.ItemPanel panel) throws Exception
	{
		// The text is read before fire, because fire clears panel.dialog to null.
		String s = (String) panel.dialog.elementAt(0);
		Phone.press(Phone.FIRE);
		assertNull("fire dismisses the message", panel.dialog);
		return s;
	}

	@Test
	public void theMerchantSellsForThePriceAndBuysBackForHalf() throws Exception
	{
		GameStage stage = walkTo(215);
		Phone.press(Phone.FIRE);
		// Fire moves through the talk pages until the dialog reaches mode 2, for at most 20
		// presses.
		for (int i = 0; i < 20 && stage.inDialog && stage.dialog.mode != 2; i++)
			Phone.press(Phone.FIRE);
		TalkDialog.ItemPanel shop = stage.dialog.bagPanel;
		Vector gear = GameUtils.inventories[0];
		int held = gear.size();

		// The first ware is 木棍 (prop 0) at 20 coins.
		GameUtils.coins = 30;
		Phone.press(Phone.FIRE);
		assertEquals("$0xffea7d购买木棍成功,花费20金币", message(shop));
		assertEquals(10, GameUtils.coins);
		assertEquals(held + 1, gear.size());
		assertEquals(0, ((Prop) gear.lastElement()).propId);

		Phone.press(Phone.FIRE);
		assertTrue(message(shop).endsWith("金币不足够买当前所选装备"));
		assertEquals(10, GameUtils.coins);
		assertEquals(held + 1, gear.size());

		int capacity = GameUtils.inventoryCapacity;
		// Setting the capacity to the bag's current size makes the bag count as full; it is
		// restored right after the press, before any assertion can fail.
		GameUtils.inventoryCapacity = gear.size();
		GameUtils.coins = 100;
		Phone.press(Phone.FIRE);
		GameUtils.inventoryCapacity = capacity;
		assertTrue(message(shop).endsWith("包裹已满，购买失败，请先清理背包"));
		assertEquals(100, GameUtils.coins);
		assertEquals(held + 1, gear.size());

		// Left soft: the sale page; fire picks the gear tab, fire again sells its first entry.
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.FIRE);
		assertEquals(2, shop.page);
		Prop first = (Prop) gear.elementAt(0);
		Phone.press(Phone.FIRE);
		assertTrue(message(shop).indexOf(first.name) > 0);
		// The sale pays half the price in integer division and removes the entry from the bag.
		assertEquals(100 + first.price / 2, GameUtils.coins);
		assertEquals(held, gear.size());

		// Back to the tabs, right twice to the quest tab: its items refuse.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		// Bag 2 is the quest bag, and a new game already holds something in it.
		int quests = GameUtils.inventories[2].size();
		assertTrue(quests > 0);
		int coins = GameUtils.coins;
		Phone.press(Phone.FIRE);
		assertTrue(message(shop).endsWith("任务物品不可出售"));
		assertEquals(quests, GameUtils.inventories[2].size());
		assertEquals(coins, GameUtils.coins);

		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse("right soft on the tabs ends the last line", stage.inDialog);
		// Leaves 1000 coins for whatever runs next.
		GameUtils.coins = 1000;
	}
}
