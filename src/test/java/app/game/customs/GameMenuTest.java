/*
 * Each test starts from a new game on the first stage and drives the pause menu with emulator
 * keys. One test equips weapons from the bag, checks the level rule and the swap back into the
 * bag, and reads the attack totals. The other levels the hero through DramaSceneTest.winMapFight,
 * spends the four attribute points through the menu, then applies a potion directly. newGame
 * clears the bags and heroes left by earlier tests so every run sees a new game's contents.
 */
package app.game.customs;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import app.sprite.HeroSprite;
import dorverel.Tools.GameUtils;
import dorverel.game.GameCanvas;
import dorverel.game.Phone;
import dorverel.textio.PropertyTable;
import game.prop.Prop;

public class GameMenuTest
{
	static GameCanvas canvas;

	/** A new game with a new hero and a new game's bag, in play on the first stage. */
	@Before
	public void newGame() throws Exception
	{
		canvas = Phone.start();
		// The loop waits up to 15 s (750 × 20 ms) for the canvas to reach either the title or
		// play.
		for (int i = 0; i < 750 && canvas.state != GameCanvas.MENU_STATE && canvas.state != GameCanvas.PLAY_STATE; i++)
			Thread.sleep(20);
		if (canvas.state == GameCanvas.PLAY_STATE)
		{
			// back to title: left from the first cell wraps to the last one (9), fire, fire
			Phone.press(Phone.LEFT_SOFT);
			Phone.press(Phone.LEFT);
			Phone.press(Phone.FIRE);
			Phone.press(Phone.FIRE);
			assertEquals(GameCanvas.MENU_STATE, canvas.state);
			assertNull(canvas.players);
		}
		// the title keeps the last game's bag and heroes; a new game starts from none
		GameUtils.inventories = null;
		canvas.players = null;
		Phone.newGame();
		assertEquals(GameCanvas.PLAY_STATE, canvas.state);
	}

	@Test
	public void theBagEquipsOnlyAFittingWeaponOfTheHerosLevel() throws Exception
	{
		HeroSprite hero = canvas.players[0];
		PropertyTable props = new PropertyTable("/dorverel/game/propData/prop.txt");
		GameUtils.inventories[0].addElement(new Prop(props, 1));	// a staff for level 3
		GameUtils.inventories[0].addElement(new Prop(props, 8));	// a spear: the hero's type can't use it
		// Element 0 is the new game's own staff, prop 0, which sits ahead of the two props just
		// added.
		Prop staff = (Prop) GameUtils.inventories[0].elementAt(0);
		assertEquals(0, staff.propId);
		int attack = hero.totalAttack();

		Phone.press(Phone.LEFT_SOFT);
		assertEquals(GameCanvas.GAME_MENU_STATE, canvas.state);
		Phone.press(Phone.RIGHT);	// the bag
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);	// the equipment card, weapon slot
		// The equipment help page appears only until it has been shown once, and the extra fire
		// dismisses it.
		if (!canvas.helpPage.equipShown)
			Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);	// pick from [staff, level-3 staff]: the helmet and the spear don't fit
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertNull("level 3 is refused at level 1, the spear is not offered", hero.equipment[0]);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertSame(staff, hero.equipment[0]);
		// The starting staff adds 3 to the total attack; the level-3 staff adds 7.
		assertEquals(attack + 3, hero.totalAttack());
		assertFalse(GameUtils.inventories[0].contains(staff));

		// Raising the level directly lets the next fire on the same choice succeed where it was
		// refused before.
		hero.level = 3;	// now the better staff fits: swapping puts the first back in the bag
		Phone.press(Phone.FIRE);
		assertEquals(1, hero.equipment[0].propId);
		assertEquals(attack + 7, hero.totalAttack());
		assertTrue(GameUtils.inventories[0].contains(staff));
		// Four presses of the right soft key back out through the menu layers to play.
		for (int i = 0; i < 4; i++)
			Phone.press(Phone.RIGHT_SOFT);
		assertEquals(GameCanvas.PLAY_STATE, canvas.state);
	}

	@Test
	public void levelUpPointsMoveWithinThePoolAndPotionsHealUpToTheMaximum() throws Exception
	{
		GameStageTest.toSecondStage();
		HeroSprite hero = canvas.players[0];
		int level = hero.level;
		hero.exp = hero.expForNextLevel() - 1;	// any won fight levels him up
		DramaSceneTest.winMapFight(canvas);
		assertEquals(level + 1, hero.level);
		assertEquals("a level-up hands out a point for each of the four stats", 4, hero.attributePoints);
		int attack = hero.baseAttack;
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.FIRE);	// attribute points
		if (!canvas.helpPage.attributeShown)
			Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		// The rights stop at 4 because only four points exist, and the left takes one back, so 3
		// are staged.
		Phone.press(Phone.FIRE);	// staging the attack
		for (int i = 0; i < 5; i++)
			Phone.press(Phone.RIGHT);	// only 4 to spend
		Phone.press(Phone.LEFT);
		Phone.press(Phone.RIGHT_SOFT);	// written on leaving
		assertEquals(attack + 3, hero.baseAttack);
		assertEquals(1, hero.attributePoints);
		// On reopening there is 1 point: the lefts find nothing staged, the first right spends the
		// last point and the second does nothing.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);	// nothing staged to take back
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);	// none left
		for (int i = 0; i < 4; i++)
			Phone.press(Phone.RIGHT_SOFT);
		assertEquals(attack + 4, hero.baseAttack);
		assertEquals(0, hero.attributePoints);
		assertEquals(GameCanvas.PLAY_STATE, canvas.state);

		// The first entry of bag 1 is the new game's potion, and checkTarget answers 5 for the
		// hero.
		Prop potion = (Prop) GameUtils.inventories[1].elementAt(0);
		assertEquals(5, potion.checkTarget(hero));
		int quantity = potion.quantity;
		// The hero is 10 below maximum health, and the potion heals only up to the maximum and
		// uses one of its quantity.
		hero.health = hero.maxHealth() - 10;
		hero.applyItem(potion);
		assertEquals(hero.maxHealth(), hero.health);
		assertEquals(quantity - 1, potion.quantity);
	}
}
