/*
 * Checks the battle rules on sprites built from NPC text records 0 and 2, with the game started
 * once in the emulator. Some tests call DramaScene's static helpers (strike, allDown, rewards) on
 * wrapped combat sprites directly. Others build a whole scene and play it through fight(), which
 * alternates update and fire until handleKey answers a result. winMapFight goes through the
 * running canvas with emulator key presses instead, and GameMenuTest reuses it. The tests share
 * GameUtils bags and coins and the ShopMenu flags, and any test that changes a flag restores it in
 * a finally block.
 */
package app.game.customs;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.shop.ShopMenu;
import app.sprite.ChaserSprite;
import app.sprite.CombatSprite;
import app.sprite.HeroSprite;
import app.sprite.SelectorSprite;
import app.sprite.SpriteEffect;
import app.sprite.SpriteSheet;
import app.sprite.TargetingSprite;
import dorverel.Tools.GameUtils;
import dorverel.Tools.KeyMap;
import dorverel.Tools.NumberPainter;
import dorverel.game.GameCanvas;
import dorverel.game.Phone;
import dorverel.textio.PropertyTable;

/** The rules the battle rests on, on sprites built from the game's own data in the emulator. */
public class DramaSceneTest
{
	/**
	 * Set once by phone() and handed to every GameStage the scene tests build.
	 */
	static GameCanvas canvas;

	@BeforeClass
	public static void phone() throws Exception
	{
		canvas = Phone.start();
		// Sprites and scenes read the three bags, and a fresh run has none, so empty ones are
		// supplied; bags left by an earlier game are kept as they are.
		if (GameUtils.inventories == null)
		{
			GameUtils.inventories = new Vector[] {new Vector(), new Vector(), new Vector()};
		}
	}

	static HeroSprite hero()
	{
		// The hero comes from NPC text record 0: its dt and im entries build the sprite sheet, and
		// its ic entry is passed as the last argument.
		PropertyTable t = new PropertyTable(GameUtils.formatNpcText(0));
		return new HeroSprite(new SpriteSheet(t.getString("dt"), t.getString("im")), t, 0, true, 0, 0, t.getInt("ic"));
	}

	static ChaserSprite enemy()
	{
		// The enemy comes from NPC text record 2, built from the same dt and im entries as the
		// hero.
		PropertyTable t = new PropertyTable(GameUtils.formatNpcText(2));
		return new ChaserSprite(new SpriteSheet(t.getString("dt"), t.getString("im")), t, 0, true, 2, 0);
	}

	/** Plays the scene as a player pressing fire on every tick: help away, attack each round. */
	static int fight(DramaScene scene)
	{
		// The loop is capped at 5000 ticks and then returns -1, so a scene that never ends fails
		// its assertion instead of hanging the run.
		for (int i = 0; i < 5000; i++)
		{
			scene.update();
			// A non-negative answer from handleKey is the scene's result; the tests expect 0 after
			// a win and 1 after a defeat.
			int r = scene.handleKey(KeyMap.actionFire);
			if (r >= 0)
				return r;
		}
		return -1;
	}

	/** Touches the second stage's first enemy and wins the fight on the keys: the skill (left of attack on the cross), then fire. */
	static ChaserSprite winMapFight(GameCanvas canvas) throws Exception
	{
		HeroSprite hero = canvas.players[0];
		// The stage's first effect is a ChaserSprite, and putting it on the hero's spot starts the
		// fight; waitFor allows 3 s for the canvas to switch.
		ChaserSprite enemy = (ChaserSprite) canvas.stage.effects.elementAt(0);
		enemy.setPosition(hero.posX, hero.posY);
		assertTrue(Phone.waitFor(GameCanvas.DRAMA_STATE, 3000));
		DramaScene drama = canvas.drama;
		// one skill hit ends it whatever level the enemy rolled
		((CombatSprite) drama.enemies.elementAt(0)).hp = 1;
		// Up to 100 rounds wait for the COMMAND phase: fire dismisses the help page when it is
		// showing, and otherwise the loop sleeps 50 ms.
		for (int i = 0; i < 100 && drama.phase != DramaScene.COMMAND; i++)
			if (drama.phase == DramaScene.HELP)
				Phone.press(Phone.FIRE);
			else
				Thread.sleep(50);
		// Left moves the cursor to the skill, the first fire uses it and the second confirms the
		// target.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		// Fire keeps the result pages moving until the canvas leaves the drama state, giving up
		// after 100 presses.
		for (int i = 0; i < 100 && canvas.state == GameCanvas.DRAMA_STATE; i++)
			Phone.press(Phone.FIRE);
		assertEquals(GameCanvas.PLAY_STATE, canvas.state);
		return enemy;
	}

	@Test
	public void aMapFightOnTheKeysPaysAndParksTheEnemy() throws Exception
	{
		GameCanvas canvas = GameStageTest.toSecondStage();
		HeroSprite hero = canvas.players[0];
		int coins = GameUtils.coins, exp = hero.exp, level = hero.level;
		ChaserSprite enemy = winMapFight(canvas);
		assertTrue(GameUtils.coins > coins);
		// Either level or exp must have risen, because a level-up can leave exp below its old
		// value.
		assertTrue(hero.level > level || hero.exp > exp);
		assertFalse("the enemy is parked", enemy.active);
		assertEquals(enemy.STATE_RETURN, enemy.state);
	}

	@Test
	public void damageAndHit()
	{
		CombatSprite a = new TargetingSprite(hero(), null);
		CombatSprite b = new SelectorSprite(enemy(), 1, 0, null);
		b.hp = 50;
		// Attack results read {1, x, damage, hit} and skill results read {2, damage, hit}. Trace:
		// 50 − 30 = 20, then the skill takes 20 − 15 = 5, which becomes b's priority, while a's
		// threat totals 30 + 15 = 45.
		assertEquals("an attack hit takes its damage", 30, DramaScene.strike(a, b, new int[] {1, 0, 30, 1}));
		assertEquals(20, b.hp);
		// The hit flag at index 3 is 0 here, so the 1 in the damage slot is not taken.
		assertEquals("a miss takes nothing, though enemy results carry 1", 0, DramaScene.strike(b, a, new int[] {1, 0, 1, 0}));
		assertEquals("a skill hit is {2, damage, hit}", 15, DramaScene.strike(a, b, new int[] {2, 15, 1}));
		assertEquals("threat is the damage dealt", 45, a.threat);
		assertEquals("priority is the health left", 5, b.priority);
		// 60 damage on 5 health clamps to 0 rather than going negative.
		DramaScene.strike(a, b, new int[] {1, 1, 60, 1});
		assertEquals("health stops at 0", 0, b.hp);
		assertTrue("and the sprite is down", b.dead);
		// vector(b, null) holds only b, so allDown is true once b is dead.
		assertTrue(DramaScene.allDown(vector(b, null)));
		assertTrue("every hit does at least 1", b.damageFor(a, 1) >= 1);
		// With defence 100 on both sides, 400 rolls should land near 200 hits; the band from 100
		// to 300 allows for random spread.
		a.def = 100;
		b.def = 100;
		int hits = 0;
		for (int i = 0; i < 400; i++)
			if (a.rollHit(b, 1))
				hits++;
		assertTrue("with equal defence about half the attacks miss: " + hits, hits > 100 && hits < 300);
	}

	/** The pop-up numbers: glyph i is a 4x4 block of colour i + 1, drawn on black. */
	@Test
	public void numbersDrawSignedAndFromTheirLeftEdge()
	{
		// Glyph d has colour d + 1, so digit 1 reads 2 and digit 2 reads 3; colour 15 is glyph 14,
		// the minus sign.
		Image[] digits = new Image[15];
		for (int i = 0; i < digits.length; i++)
		{
			int[] px = new int[16];
			// The glyphs are fully opaque and start at colour 1, so no glyph can be mistaken for
			// the black background.
			java.util.Arrays.fill(px, 0xff000000 | (i + 1));
			digits[i] = Image.createRGBImage(px, 4, 4, false);
		}
		Image img = Image.createImage(120, 40);
		Graphics g = img.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 120, 40);
		// Three 4 px glyphs centred on x 60 are 12 px wide and start at 54, so the slots at 50 and
		// 66 stay black.
		NumberPainter.drawSignedNumber(g, -12, 60, 0, Graphics.HCENTER, Graphics.TOP, digits);
		assertArrayEquals("minus, 1, 2 from x 54", new int[] {0, 15, 2, 3, 0}, colours(img, 0, 50, 54, 58, 62, 66));
		// Two glyphs right-anchored at 60 cover 52 to 59, so the slot at 48 and the slot starting
		// at 60 stay black.
		NumberPainter.drawNumber(g, 12, 60, 10, Graphics.RIGHT, Graphics.TOP, digits);
		assertArrayEquals("right-anchored digits end at x", new int[] {0, 2, 3, 0}, colours(img, 10, 48, 52, 56, 60));
		// drawDigits takes the glyphs second. −5 is 8 px wide, centred on 60, so it covers 56 to
		// 63.
		NumberPainter.drawDigits(g, digits, -5, 60, 20, Graphics.HCENTER, Graphics.TOP);
		assertArrayEquals("a centred negative digit", new int[] {0, 15, 6, 0}, colours(img, 20, 52, 56, 60, 64));
	}

	/** The colour inside each 4 px slot starting at xs, one row below y. */
	static int[] colours(Image img, int y, int... xs)
	{
		int[] c = new int[xs.length];
		for (int i = 0; i < xs.length; i++)
		{
			// Each slot is sampled one pixel in from its corner, at (x + 1, y + 1), so the edges
			// of neighbouring glyphs cannot affect the reading.
			img.getRGB(c, i, 1, xs[i] + 1, y + 1, 1, 1);
			// The alpha byte is masked off so the comparison uses plain RGB.
			c[i] &= 0xffffff;
		}
		return c;
	}

	@Test
	public void targetChoiceSkipsTheFallenAndSkillsTakeTheHealthiest()
	{
		TargetingSprite down = new TargetingSprite(hero(), null);
		TargetingSprite up = new TargetingSprite(hero(), null);
		down.dead = true;
		SelectorSprite e1 = new SelectorSprite(enemy(), 1, 0, null);
		SelectorSprite e2 = new SelectorSprite(enemy(), 1, 1, null);
		e1.dead = true;
		for (int i = 0; i < 50; i++)
		{
			// The enemy's action state is reset each round so every one of the 50 picks is made
			// fresh; a random choice of the fallen hero would show up over that many rounds.
			e2.resetActionState();
			// resolveAction answers an array of vectors, and the first element of the first vector
			// is the chosen target; the hero side is given the command array {1}.
			assertSame(up, e2.resolveAction(vector(down, up), null)[0].elementAt(0));
			assertSame(e2, up.resolveAction(vector(e1, e2), new int[] {1})[0].elementAt(0));
		}
		e1.dead = false;
		// e1 is revived and struck down to 10 health, which also sets its priority to 10; e2's
		// priority is then set to its full health, so e2 ranks higher.
		DramaScene.strike(up, e1, new int[] {1, 0, e1.hp - 10, 1});
		e2.priority = e2.hp;
		// A SpriteEffect built with nulls is enough to call selectTargets, which returns the
		// sprite with the highest priority.
		SpriteEffect single = new SpriteEffect(null, null, 0, true);
		assertSame("a one-target skill goes to the most health", e2, single.selectTargets(vector(e1, e2))[0]);
	}

	@Test
	public void rewardsDoubleWhenBought()
	{
		SelectorSprite e1 = new SelectorSprite(enemy(), 1, 0, null);
		SelectorSprite e2 = new SelectorSprite(enemy(), 3, 1, null);
		boolean exp = ShopMenu.doubleExpBought, gold = ShopMenu.doubleGoldBought;
		try
		{
			ShopMenu.doubleExpBought = false;
			ShopMenu.doubleGoldBought = false;
			// Without doubling, the pair pays 40 exp and 80 coins; double exp makes that 80 exp
			// and leaves coins at 80, and double gold raises the coins to 160.
			int[] plain = DramaScene.rewards(vector(e1, e2));
			assertEquals(40, plain[0]);
			assertEquals(80, plain[1]);
			ShopMenu.doubleExpBought = true;
			assertEquals(80, DramaScene.rewards(vector(e1, e2))[0]);
			assertEquals(80, DramaScene.rewards(vector(e1, e2))[1]);
			ShopMenu.doubleGoldBought = true;
			assertEquals(160, DramaScene.rewards(vector(e1, e2))[1]);

			// A whole fight from the map against a level 1 enemy with 1 health: doubled 20 exp
			// levels the hero (17 needed) and doubled 20 coins are paid.
			HeroSprite h = hero();
			// A scene built from PLAY_STATE against one enemy; its result must send the game back
			// to PLAY_STATE.
			DramaScene scene = new DramaScene(GameCanvas.PLAY_STATE, enemy(), new HeroSprite[] {h, null}, null, 1, 1, new GameStage(1, 1, canvas, 0, 0));
			((CombatSprite)scene.enemies.elementAt(0)).hp = 1;
			int coins = GameUtils.coins;
			assertEquals("a won fight closes on fire", 0, fight(scene));
			CombatSprite actor = (CombatSprite)scene.actors.elementAt(0);
			assertEquals(2, actor.level);
			// The trace is 20 exp − 17 needed = 3 left over at level 2.
			assertEquals(3, actor.exp);
			assertEquals("a level-up refills health", h.maxHealth(), actor.hp);
			assertEquals(coins + 40, GameUtils.coins);
			assertEquals(GameCanvas.PLAY_STATE, scene.nextState);
			assertTrue("the battle help is shown once", canvas.helpPage.battleShown);
		}
		finally
		{
			ShopMenu.doubleExpBought = exp;
			ShopMenu.doubleGoldBought = gold;
		}
	}

	@Test
	public void defeatEndsTheSceneWithResultOne()
	{
		HeroSprite h = hero();
		// One health on the hero and 100000 on the enemy mean the first enemy hit fells the hero
		// and the hero's attacks cannot win first.
		h.health = 1;
		ChaserSprite lead = enemy();
		// This constructor takes the return state, the heroes, the lead enemy, 3, the stage and
		// null, in that order.
		DramaScene scene = new DramaScene(GameCanvas.NPC_STATE, new HeroSprite[] {h, null}, lead, 3, new GameStage(1, 1, canvas, 0, 0), null);
		CombatSprite e = (CombatSprite)scene.enemies.elementAt(0);
		e.hp = e.maxHp = 100000;
		assertEquals("defeat answers 1: drama over at once", 1, fight(scene));
		assertTrue(((CombatSprite)scene.actors.elementAt(0)).dead);
		assertEquals("a scene's fight keeps its return state", GameCanvas.NPC_STATE, scene.nextState);
		assertEquals("and cannot be fled", 0, ((TargetingSprite)scene.actors.elementAt(0)).flags[DramaScene.FLEE]);
	}

	/**
	 * A null second element is skipped, so the vector holds one element or two.
	 */
	static Vector vector(Object a, Object b)
	{
		Vector v = new Vector();
		v.addElement(a);
		if (b != null)
			v.addElement(b);
		return v;
	}
}
