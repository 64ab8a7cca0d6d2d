package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import billing.Billing;
import dorverel.Tools.GameUtils;
import dorverel.game.GameCanvas;
import dorverel.game.midlet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in the emulator (record stores need it) and drives the shop with its keys.
 */
public class MenuFlowTest
{
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int DOWN = -2;
	static GameCanvas canvas;

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
					"--resizableDevice", "240", "320", "dorverel.game.midlet"});
			}
		});
		t.setDaemon(true);
		t.start();
		// The main menu's screens have no update of their own, so past the splash the keys
		// alone move the canvas.
		for (int i = 0; i < 600 && (canvas == null || canvas.state != GameCanvas.MENU_STATE); i++)
		{
			Thread.sleep(50);
			midlet m = (midlet) MIDletBridge.getCurrentMIDlet();
			if (m != null)
				canvas = m.canvas;
		}
		assertNotNull(canvas);
		assertEquals(GameCanvas.MENU_STATE, canvas.state);
	}

	@After
	public void unpay()
	{
		Billing.setPaid(false);
	}

	/** Opens the shop as the map's right soft key does. */
	static void openShop()
	{
		canvas.dialog = new ShopMenu(0, canvas);
		canvas.state = GameCanvas.SHOP_STATE;
	}

	@Test
	public void unpaidPurchaseGrantsNothing()
	{
		openShop();
		boolean[] flags = {ShopMenu.doubleExpBought, ShopMenu.doubleGoldBought, ShopMenu.stealthBought};
		int coins = GameUtils.maxCoins;
		for (int i = 0; i < canvas.dialog.visibleItems.size(); i++)
		{
			canvas.keyPressed(LEFT_SOFT);
			assertEquals(GameCanvas.PRE_STATE, canvas.state);
			canvas.keyPressed(LEFT_SOFT);
			assertFalse(canvas.progress.canConfirm());
			assertEquals(GameCanvas.PRE_STATE, canvas.state);
			canvas.keyPressed(RIGHT_SOFT);
			assertEquals(GameCanvas.SHOP_STATE, canvas.state);
			canvas.keyPressed(DOWN);
		}
		assertEquals(coins, GameUtils.maxCoins);
		assertEquals(flags[0], ShopMenu.doubleExpBought);
		assertEquals(flags[1], ShopMenu.doubleGoldBought);
		assertEquals(flags[2], ShopMenu.stealthBought);
		assertFalse(new MenuFlow(MenuFlow.STEALTH).isBought());
		canvas.keyPressed(RIGHT_SOFT);
		assertEquals(GameCanvas.MENU_STATE, canvas.state);
	}

	@Test
	public void paidPurchaseGrantsOnceAndPersists()
	{
		openShop();
		int coins = GameUtils.maxCoins;
		while (((Integer) canvas.dialog.visibleItems.elementAt(canvas.dialog.cursor)).intValue() != MenuFlow.DOUBLE_GOLD)
			canvas.keyPressed(DOWN);
		canvas.keyPressed(LEFT_SOFT);
		Billing.setPaid(true);
		canvas.keyPressed(LEFT_SOFT);
		assertEquals(GameCanvas.SHOP_STATE, canvas.state);
		assertTrue(ShopMenu.doubleGoldBought);
		assertFalse(canvas.dialog.visibleItems.contains(new Integer(MenuFlow.DOUBLE_GOLD)));
		assertEquals(coins, GameUtils.maxCoins);
		assertTrue(new MenuFlow(MenuFlow.DOUBLE_GOLD).isBought());
		assertFalse(new MenuFlow(MenuFlow.DOUBLE_GOLD).canBuy());
		assertFalse(new MenuFlow(MenuFlow.DOUBLE_EXP).isBought());
		canvas.keyPressed(RIGHT_SOFT);
		assertEquals(GameCanvas.MENU_STATE, canvas.state);
	}

	@Test
	public void storyOfferBacksOutToMenuUntilPaid()
	{
		// As GameStage.update shows the offer at story marker 6.
		canvas.progress = new MenuFlow(MenuFlow.STAGE_POINT);
		assertTrue(canvas.progress.shouldShow());
		canvas.progress.setReturnState(canvas.state);
		canvas.progress.show();
		canvas.state = GameCanvas.PRE_STATE;
		canvas.keyPressed(LEFT_SOFT);
		assertEquals(GameCanvas.PRE_STATE, canvas.state);
		canvas.keyPressed(RIGHT_SOFT);
		assertEquals(GameCanvas.MENU_STATE, canvas.state);
		assertTrue(new MenuFlow(MenuFlow.STAGE_POINT).shouldShow());
		Billing.setPaid(true);
		assertTrue(new MenuFlow(MenuFlow.STAGE_POINT).canConfirm());
		assertFalse(new MenuFlow(MenuFlow.STAGE_POINT).shouldShow());
	}
}
