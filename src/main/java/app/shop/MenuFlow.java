/*
 * Handles one paid item at a time: start or show builds the dialog from the item's description,
 * render draws it, and canConfirm asks Billing.pay before recording anything. Bought flags are
 * read fresh from the "bought" record store on each isBought call, so a flag written by store is
 * seen at once by every MenuFlow.
 */
package app.shop;

import billing.Billing;
import dorverel.textio.SaveSlots;

import javax.microedition.lcdui.Graphics;

/**
 * The paid-item flow: the confirm screen of one item, the payment asked in canConfirm, and the
 * bought flags, kept in their own record store (one byte per item) so they outlive a restart.
 */
public final class MenuFlow
{
	public static final int UNLOCK_ALL = 0;
	public static final int STAT_BOOST = 1;
	public static final int PROP_PACK = 2;
	public static final int DOUBLE_EXP = 3;
	public static final int DOUBLE_GOLD = 4;
	public static final int STEALTH = 5;
	public static final int COIN_PACK = 6;
	public static final int NEW_GAME = 7;
	/**
	 * STAGE_POINT shares NEW_GAME's index, so both name the same flag byte.
	 */
	public static final int STAGE_POINT = NEW_GAME;
	static final String STORE = "bought";

	public int current;
	/**
	 * canConfirm writes these values as the bought flag; "1" parses to 1, which isBought reads as
	 * bought.
	 */
	public String[] values = {"1", "1", "1", "1", "1", "1", "1", "1"};
	int returnState;
	TextDialog dialog;

	public MenuFlow(int item)
	{
		current = item;
	}

	public final boolean isBought()
	{
		return read()[current] != 0;
	}

	public final void store(int item, int value)
	{
		// Read-modify-write of a single byte; an absent store starts from eight zero bytes, so
		// item must be below the record's length.
		byte[] data = read();
		data[item] = (byte) value;
		new SaveSlots().write(data, STORE);
	}

	static byte[] read()
	{
		byte[] data = new SaveSlots().read(STORE);
		// With no store yet, every item counts as not bought.
		return data != null ? data : new byte[8];
	}

	/**
	 * A bought item is not sold again (the shop hides the one-time items as well).
	 */
	public final boolean canBuy()
	{
		return !isBought();
	}

	public final void start()
	{
		dialog = new TextDialog(220, ShopMenu.itemDescriptions[current]);
	}

	/**
	 * The story offer shows until it is bought.
	 */
	public final boolean shouldShow()
	{
		return !isBought();
	}

	public final void show()
	{
		start();
	}

	public final void setReturnState(int state)
	{
		returnState = state;
	}

	public final int nextState()
	{
		return returnState;
	}

	public final void render(Graphics g)
	{
		dialog.drawDialog(g);
	}

	/**
	 * Asks the billing service. Unpaid, nothing is granted. The story offer has no grant in the
	 * canvas, so its bought flag is kept here.
	 */
	public final boolean canConfirm()
	{
		// An unpaid request changes no flag and returns false.
		if (!Billing.pay())
			return false;
		if (current == NEW_GAME)
			store(current, Integer.parseInt(values[current]));
		return true;
	}

	public final boolean canCancel()
	{
		return true;
	}
}
