/*
 * Drives the shop screen with emulator keys and checks that a purchase takes effect only when
 * Billing reports payment. Without payment, each visible item's confirmation refuses and leaves
 * coins and the ShopMenu flags as they were. With payment, double gold is granted once, drops out
 * of the list and reads as bought in the stored record. The story offer backs out to the title
 * until paid. Billing's paid state is reset after every test.
 */
package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import billing.Billing;
import dorverel.Tools.GameUtils;
import dorverel.game.GameCanvas;
import dorverel.game.Phone;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the real MIDlet in the emulator (record stores need it) and drives the shop with its keys.
 */
public class MenuFlowTest
{
	static GameCanvas canvas;

	@After
	public void unpay()
	{
		// The paid flag is reset after every test so that payment made in one test never carries
		// into the next.
		Billing.setPaid(false);
	}

	/** A new game's first stage, then the right soft key opens the shop. */
	static void openShop() throws Exception
	{
		canvas = Phone.newGame();
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(GameCanvas.SHOP_STATE, canvas.state);
	}

	@Test
	public void unpaidPurchaseGrantsNothing() throws Exception
	{
		openShop();
		boolean[] flags = {ShopMenu.doubleExpBought, ShopMenu.doubleGoldBought, ShopMenu.stealthBought};
		int coins = GameUtils.coins;
		// For each visible item, the left soft key opens the confirmation, a second press cannot
		// confirm while unpaid, and the right soft key returns to the shop before down moves to
		// the next item.
		for (int i = 0; i < canvas.dialog.visibleItems.size(); i++)
		{
			Phone.press(Phone.LEFT_SOFT);
			assertEquals(GameCanvas.PRE_STATE, canvas.state);
			Phone.press(Phone.LEFT_SOFT);
			assertFalse(canvas.progress.canConfirm());
			assertEquals(GameCanvas.PRE_STATE, canvas.state);
			Phone.press(Phone.RIGHT_SOFT);
			assertEquals(GameCanvas.SHOP_STATE, canvas.state);
			Phone.press(Phone.DOWN);
		}
		assertEquals(coins, GameUtils.coins);
		assertEquals(flags[0], ShopMenu.doubleExpBought);
		assertEquals(flags[1], ShopMenu.doubleGoldBought);
		assertEquals(flags[2], ShopMenu.stealthBought);
		assertFalse(new MenuFlow(MenuFlow.STEALTH).isBought());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(GameCanvas.PLAY_STATE, canvas.state);
	}

	@Test
	public void paidPurchaseGrantsOnceAndPersists() throws Exception
	{
		openShop();
		int coins = GameUtils.coins;
		// The visible items are Integer ids, and the cursor moves down until it rests on
		// DOUBLE_GOLD.
		while (((Integer) canvas.dialog.visibleItems.elementAt(canvas.dialog.cursor)).intValue() != MenuFlow.DOUBLE_GOLD)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		// Payment happens between opening the confirmation and confirming it; the grant then
		// leaves the coins untouched.
		Billing.setPaid(true);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(GameCanvas.SHOP_STATE, canvas.state);
		assertTrue(ShopMenu.doubleGoldBought);
		assertFalse(canvas.dialog.visibleItems.contains(new Integer(MenuFlow.DOUBLE_GOLD)));
		assertEquals(coins, GameUtils.coins);
		assertTrue(new MenuFlow(MenuFlow.DOUBLE_GOLD).isBought());
		// Once bought, the item cannot be bought again, and its record does not mark DOUBLE_EXP as
		// bought.
		assertFalse(new MenuFlow(MenuFlow.DOUBLE_GOLD).canBuy());
		assertFalse(new MenuFlow(MenuFlow.DOUBLE_EXP).isBought());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(GameCanvas.PLAY_STATE, canvas.state);
	}

	@Test
	public void storyOfferBacksOutToMenuUntilPaid() throws Exception
	{
		// Scene 1 leaves the story at marker 2; walking up the road into scene 2 sets it to 6 and
		// GameStage.update then shows the offer.
		new MenuFlow(MenuFlow.STAGE_POINT).store(MenuFlow.STAGE_POINT, 0);
		canvas = Phone.newGame();
		canvas.storyMarker = new Integer(2);
		canvas.keyPressed(Phone.UP);
		assertTrue(Phone.waitFor(GameCanvas.PRE_STATE, 5000));
		canvas.keyReleased(Phone.UP);
		assertEquals(6, canvas.storyMarker.intValue());
		assertEquals(MenuFlow.STAGE_POINT, canvas.progress.current);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(GameCanvas.PRE_STATE, canvas.state);
		// Backing out of the unpaid offer goes to the title menu, and the offer keeps showing
		// until payment makes canConfirm true.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(GameCanvas.MENU_STATE, canvas.state);
		assertTrue(new MenuFlow(MenuFlow.STAGE_POINT).shouldShow());
		Billing.setPaid(true);
		assertTrue(new MenuFlow(MenuFlow.STAGE_POINT).canConfirm());
		assertFalse(new MenuFlow(MenuFlow.STAGE_POINT).shouldShow());
	}
}
