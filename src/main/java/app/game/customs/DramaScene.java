/*
 * Runs one turn-based battle over a still of the map. The constructors wrap each hero and the
 * touched enemy in combat sprites and walk them to their home spots. update then drives a phase
 * machine: entry, a one-time help page, command choice or the auto countdown, round playback, and
 * the end screens. handleKey feeds keys to whichever phase is waiting. startRound fills the order
 * vector, and playRound replays it one actor at a time through a step counter, with begin choosing
 * the hits and impact applying them through strike. A return of 2 from update, or of 0 or 1 from
 * handleKey, tells the caller to leave the scene.
 */
package app.game.customs;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.shop.ShopMenu;
import app.sprite.ActionSprite;
import app.sprite.CombatSprite;
import app.sprite.HeroSprite;
import app.sprite.SelectorSprite;
import app.sprite.Sprite;
import app.sprite.SpriteEffect;
import app.sprite.TargetingSprite;
import dorverel.Layer.manager.MapView;
import dorverel.Tools.GameData;
import dorverel.Tools.GameUtils;
import dorverel.Tools.HudLayer;
import dorverel.Tools.KeyMap;
import dorverel.Tools.NumberPainter;
import dorverel.game.GameCanvas;
import dorverel.textio.ResourceReader;
import game.prop.Prop;

/**
 * The turn-based battle, drawn over the still of the map. Each hero is a TargetingSprite, the
 * sprite that started the fight is one SelectorSprite. A round: every living hero picks a command
 * on the five-slot cross (slot i is enabled by flags[i]: 0 auto, 1 attack, 2 skill, 3 item,
 * 4 flee), then all living fighters act in order of an agility roll (depth, highest first). Target
 * keys: priority is the current health, threat the damage dealt so far.
 */
public final class DramaScene
{
	/**
	 * Phases of update, handleKey and render; only ENTER, AUTO_WAIT, ROUND and FLED advance on
	 * their own, while the others wait for a key.
	 */
	static final int ENTER = 0, HELP = 1, COMMAND = 2, AUTO_WAIT = 3, ROUND = 4, WIN = 5, LOSE = 6, FLED = 7;
	/**
	 * Command codes are also indices into LABELS, into the cross slots and into each hero's flags
	 * array, so their order must match all three.
	 */
	static final int AUTO = 0, ATTACK = 1, SKILL = 2, ITEM = 3, FLEE = 4;
	// One point a level for each of the four stats the attribute panel spreads points over
	static final int POINTS_PER_LEVEL = 4;
	/**
	 * Cross labels shown by renderCommand, indexed by the command codes above.
	 */
	static final String[] LABELS = {"自动", "攻击", "技能", "道具", "逃跑"};
	
	/**
	 * The map sprite passed in; the enemy SelectorSprite is built from it, so it must be an
	 * ActionSprite.
	 */
	public Sprite lead;
	// Hero side only (TargetingSprite); GameCanvas copies them back to their heroes
	public Vector actors = new Vector(0, 1);
	// One row per actor, handed to hero.hitTest by GameCanvas
	public int[][] actorData;
	/**
	 * The state value passed to the constructor; nothing in this class changes it afterwards.
	 */
	public int nextState;
	public boolean ended;
	public boolean closePending;
	
	/**
	 * Enemy side; init adds a single SelectorSprite, but every loop over it handles any count.
	 */
	Vector enemies = new Vector(0, 1);
	/**
	 * Current phase; set only by update, handleKey, beginCommand, startRound, playRound and win.
	 */
	int phase = ENTER;
	
	private GameStage stage;
	private HelpPage help;
	private Image bg;
	/**
	 * Twelve frames each: digits draws heal pops and the status numbers, and hitDigits draws
	 * damage pops.
	 */
	private Image[] digits = new Image[12];
	private Image[] hitDigits = new Image[12];
	/**
	 * Corner images for the selection border in the cross and in the lists.
	 */
	private Image[] corners = new Image[4];
	private HudLayer hud = new HudLayer();
	private NumberPainter painter = new NumberPainter();
	
	// Command choice: the hero choosing, the cross slot, an open list (SKILL or ITEM) and its row
	private int hero;
	/**
	 * Each hero's choice begins with the cursor on attack.
	 */
	private int slot = ATTACK;
	/**
	 * 0 while the cross is shown, otherwise SKILL or ITEM to name the open list; pick is the
	 * highlighted row.
	 */
	private int list;
	private int pick;
	// Per actor {command, skill type % 3}, kept between rounds for auto; items chosen per actor
	private int[][] commands;
	private Prop[] items;
	private boolean auto;
	/**
	 * Millisecond timestamp at which the five-second auto countdown began.
	 */
	private long autoStart;
	
	// Round playback
	private Vector order = new Vector(0, 1);
	/**
	 * The fighter whose turn is playing, or null between turns so that playRound takes the next
	 * one from order.
	 */
	private CombatSprite actor;
	/**
	 * Sub-step of playRound, from 0 to 6; wait counts ticks down in step 4 and in FLED.
	 */
	private int step;
	private int wait;
	/**
	 * Action played for the strike: 4 for an attack, or 10 plus the skill type for a skill.
	 */
	private int strikeAction;
	private boolean melee;
	/**
	 * True while the skill effect travels from the attacker to its first target.
	 */
	private boolean flying;
	/**
	 * One Vector per hit, holding the target at index 0 and its resolveAction result (an int[]) at
	 * index 1.
	 */
	private Vector[] hits;
	private SpriteEffect effect;
	// Floating numbers {screen x, screen y, value, ticks left, kind: 0 damage, 1 heal, 2 miss}
	private int[][] pops = new int[8][5];
	/**
	 * One-line message, shown for noteTicks ticks (15 when set by say).
	 */
	private String note;
	private int noteTicks;
	/**
	 * Lines of the win panel, filled by win.
	 */
	private String[] result;
	
	/**
	 * From the map: lead is the enemy touched, levelMin/levelMax the stage's enemy levels.
	 */
	public DramaScene(int state, Sprite lead, HeroSprite[] heroes, Image bg, int levelMin, int levelMax, GameStage stage)
	{
		// Math.max keeps the range from inverting: with levelMin 3 and levelMax 1 the call is
		// randomInRange(3, 3), so the enemy is level 3.
		this.init(state, lead, heroes, bg, GameUtils.randomInRange(levelMin, Math.max(levelMin, levelMax)), heroes[0].facing, stage);
	}
	
	/**
	 * From a scene (cell 10006): the enemy is the scene's sprite at the lead hero's level, and the
	 * heroes face direction (3 = right puts them on the left).
	 */
	public DramaScene(int state, HeroSprite[] heroes, Sprite lead, int direction, GameStage stage, Image bg)
	{
		// The enemy takes the lead hero's level rather than a rolled one.
		this.init(state, lead, heroes, bg, heroes[0].level, direction, stage);
	}
	
	private void init(int state, Sprite lead, HeroSprite[] heroes, Image bg, int level, int direction, GameStage stage)
	{
		this.lead = lead;
		this.nextState = state;
		this.stage = stage;
		this.bg = bg;
		// The help page is shared with the game, so its battleShown flag makes the battle help
		// appear only until it has once been dismissed.
		this.help = stage.game.helpPage;
		
		ResourceReader reader = new ResourceReader();
		reader.loadImages(this.digits, "/num_0.c", 0, this.digits.length);
		reader.loadImages(this.hitDigits, "/dorverel/game/sprite/image/num_0.c", 0, this.hitDigits.length);
		reader.loadImages(this.corners, "/dorverel/icon/icon_18.c", 0, this.corners.length);
		
		// With direction 3 the heroes stand at x 50 and the enemy at x 190; any other direction
		// mirrors this.
		boolean left = direction == 3;
		int heroX = left ? 50 : 190;
		int enemyX = left ? 190 : 50;
		
		// Null hero slots are skipped, so an actor's index may differ from its hero's index; rows
		// are spaced 36 px from y 200 by actor count (200, then 236).
		for(int i = 0; i < heroes.length; i++)
		{
			if(heroes[i] != null)
			{
				TargetingSprite t = new TargetingSprite(heroes[i], heroes[i].icon);
				t.facing = heroes[i].facing;
				// baseValue keeps the starting maximum mana, and priority starts at the current
				// health, as strike keeps it.
				t.baseValue = t.maxMp;
				t.priority = t.hp;
				if(state == GameCanvas.NPC_STATE)
				{
					// a scene's fight cannot be fled
					t.flags[FLEE] = 0;
				}
				// Heroes start 120 px further out on their own side: on the left, at 50 - 120 =
				// -70, off screen, and they walk in to 50.
				this.enter(t, heroX, 200 + this.actors.size() * 36, left ? 3 : 2, left ? -120 : 120);
				this.actors.addElement(t);
			}
		}
		
		// The enemy starts 120 px beyond its spot on its side, then walks in from there.
		SelectorSprite e = new SelectorSprite((ActionSprite)lead, level, 0, null);
		e.priority = e.hp;
		this.enter(e, enemyX, 216, left ? 2 : 3, left ? 120 : -120);
		this.enemies.addElement(e);
		
		// Sized after every hero is added, so each array is indexed by actor index; actorData gets
		// four zeroed ints per actor.
		this.actorData = new int[this.actors.size()][4];
		this.commands = new int[this.actors.size()][];
		this.items = new Prop[this.actors.size()];
	}
	
	/**
	 * Places s at its home (screen x, y) facing face; a sprite that can walk starts dx away and
	 * walks in.
	 */
	private void enter(CombatSprite s, int x, int y, int face, int dx)
	{
		// Home is stored as the screen position minus the camera, so posX + camX gives the screen
		// x back, as pop and render use it; home[2] keeps the facing.
		s.setHome(x - MapView.camX, y - MapView.camY, face);
		s.setSpeed(12);
		// Action 2 is the standing pose that the code returns every fighter to between moves.
		play(s, 2, face);
		
		// A sprite that cannot walk simply appears on its home spot.
		if(canWalk(s))
		{
			s.setPosition(s.home[0] + dx, s.home[1]);
			s.setTarget(s.home[0], s.home[1]);
		}
	}
	
	private static boolean canWalk(CombatSprite s)
	{
		// Moving a fighter needs frames for both actions 2 and 3; without them it stays home and
		// strikes from there.
		return s.actionFrames.length > 3 && s.actionFrames[2].length > 0 && s.actionFrames[3].length > 0;
	}
	
	/**
	 * Plays action if the sprite has it. A missing one-shot action counts as done at once.
	 */
	private static boolean play(CombatSprite s, int action, int face)
	{
		// If the action is out of range or has no frames, actionDone is set instead, so step 3 of
		// playRound and tick do not wait on an animation that will never play.
		if(action < s.actionFrames.length && s.actionFrames[action].length > 0)
		{
			s.setAction((short)action, face);
			return true;
		}
		
		s.actionDone = true;
		return false;
	}
	
	/**
	 * Applies one resolveAction result of from on to: attack results are {1, critical, damage,
	 * hit}, skill results {2, damage, hit}. Returns the damage taken (0 on a miss).
	 */
	static int strike(CombatSprite from, CombatSprite to, int[] r)
	{
		int damage = 0;
		
		// For an attack, the damage counts only when the hit flag r[3] is 1: {1, 0, 35, 1} deals
		// 35 and {1, 0, 35, 0} deals 0. For a skill the flag is r[2]: {2, 40, 1} deals 40. The
		// critical flag is not read here.
		if(r[0] == 1)
		{
			if(r[3] == 1)
			{
				damage = r[2];
			}
		}
		else if(r[2] == 1)
		{
			damage = r[1];
		}
		
		to.hp -= damage;
		
		// Health is clamped at 0 and the fighter is marked dead; render then hides it, and later
		// rounds skip it.
		if(to.hp <= 0)
		{
			to.hp = 0;
			to.dead = true;
		}
		
		// priority follows the remaining health, while threat adds up all the damage the attacker
		// has dealt.
		to.priority = to.hp;
		from.threat += damage;
		return damage;
	}
	
	/**
	 * True for an empty side as well.
	 */
	static boolean allDown(Vector side)
	{
		for(int i = 0; i < side.size(); i++)
		{
			if(!((CombatSprite)side.elementAt(i)).dead)
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * {exp, coins} for beating enemies: 10 exp and 20 coins a level, each doubled when bought.
	 */
	static int[] rewards(Vector enemies)
	{
		int[] gain = new int[2];
		
		for(int i = 0; i < enemies.size(); i++)
		{
			// Two level 3 enemies give 30 + 30 = 60 exp and 60 + 60 = 120 coins, becoming 120 and
			// 240 when both doubles are bought.
			gain[0] += ((CombatSprite)enemies.elementAt(i)).level * 10;
			gain[1] += ((CombatSprite)enemies.elementAt(i)).level * 20;
		}
		
		if(ShopMenu.doubleExpBought)
		{
			gain[0] *= 2;
		}
		
		if(ShopMenu.doubleGoldBought)
		{
			gain[1] *= 2;
		}
		
		return gain;
	}
	
	/**
	 * Flight works more often the higher own agility is against the foe's.
	 */
	static boolean escapes(int own, int foe)
	{
		// Own 5 against foe 15 rolls from 0 to 20 and escapes only on 5 or less; equal agility
		// gives a little better than even odds.
		return GameUtils.randomInRange(0, own + foe) <= own;
	}
	
	/**
	 * Called once per frame; it returns 2 only when a successful flight's wait runs out and 0
	 * otherwise, while the end screens are left to handleKey.
	 */
	public final int update()
	{
		this.tick(this.actors);
		this.tick(this.enemies);
		
		// A live pop rises 2 px a tick for its 12 ticks, 24 px in all.
		for(int i = 0; i < this.pops.length; i++)
		{
			if(this.pops[i][3] > 0)
			{
				this.pops[i][3]--;
				this.pops[i][1] -= 2;
			}
		}
		
		if(this.noteTicks > 0)
		{
			this.noteTicks--;
		}
		
		switch(this.phase)
		{
			// Entry ends only when no fighter reports remaining movement; then everyone is set
			// standing at home with their home facing.
			case ENTER:
				boolean moving = false;
				
				for(int i = 0; i < this.actors.size() + this.enemies.size(); i++)
				{
					CombatSprite s = this.fighter(i);
					
					if(s.stepMove() > 0)
					{
						moving = true;
					}
				}
				
				if(!moving)
				{
					for(int i = 0; i < this.actors.size() + this.enemies.size(); i++)
					{
						play(this.fighter(i), 2, this.fighter(i).home[2]);
					}
					
					// The help page is shown only until handleKey sets battleShown; after that the
					// fight goes straight to commands.
					if(!this.help.battleShown)
					{
						this.help.setText(this.help.battleHelpText);
						this.phase = HELP;
					}
					else
					{
						this.beginCommand();
					}
				}
				
				break;
				
			// Auto replays each hero's stored commands after five seconds, unless a key cancels it
			// first.
			case AUTO_WAIT:
				if(System.currentTimeMillis() - this.autoStart >= 5000)
				{
					this.startRound();
				}
				
				break;
				
			case ROUND:
				this.playRound();
				break;
				
			// Counts down the 12 ticks set by a successful flight so the note can be seen before
			// the scene closes.
			case FLED:
				if(--this.wait <= 0)
				{
					return 2;
				}
				
				break;
		}
		
		return 0;
	}
	
	/**
	 * Indexes both sides as one list, heroes first: with two heroes, i = 2 is enemies[0].
	 */
	private CombatSprite fighter(int i)
	{
		if(i < this.actors.size())
		{
			return (CombatSprite)this.actors.elementAt(i);
		}
		
		return (CombatSprite)this.enemies.elementAt(i - this.actors.size());
	}
	
	/**
	 * Advances the animations; a finished hurt pose goes back to standing.
	 */
	private void tick(Vector side)
	{
		for(int i = 0; i < side.size(); i++)
		{
			CombatSprite s = (CombatSprite)side.elementAt(i);
			s.update(null, null);
			
			// A finished hurt pose (action 5) goes back to standing, except on the current actor,
			// whose poses playRound controls.
			if(s != this.actor && s.actionId == 5 && s.actionDone)
			{
				play(s, 2, s.home[2]);
			}
		}
	}
	
	private void beginCommand()
	{
		// Starts with the first living hero and resets the cross and list for it.
		this.hero = this.nextHero(-1);
		this.slot = ATTACK;
		this.list = 0;
		
		// In auto mode the cross is skipped and the countdown starts instead.
		if(this.auto)
		{
			this.autoStart = System.currentTimeMillis();
			this.phase = AUTO_WAIT;
		}
		else
		{
			this.phase = COMMAND;
		}
	}
	
	/**
	 * Returns the first living actor index after from, or -1 when none remains.
	 */
	private int nextHero(int from)
	{
		for(int i = from + 1; i < this.actors.size(); i++)
		{
			if(!((CombatSprite)this.actors.elementAt(i)).dead)
			{
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Stores the command, then moves to the next living hero; once the last one has chosen, the
	 * round starts at once.
	 */
	private void choose(int command, int arg)
	{
		this.commands[this.hero] = new int[] {command, arg};
		this.list = 0;
		this.slot = ATTACK;
		// Heroes who are dead are skipped, so each living hero chooses exactly once per round.
		int next = this.nextHero(this.hero);
		
		if(next < 0)
		{
			this.startRound();
		}
		else
		{
			this.hero = next;
		}
	}
	
	/**
	 * Everyone alive rolls agility plus chance into depth; sortByDepthDesc gives the order.
	 */
	private void startRound()
	{
		this.order.removeAllElements();
		
		for(int i = 0; i < this.actors.size() + this.enemies.size(); i++)
		{
			CombatSprite s = this.fighter(i);
			
			if(!s.dead)
			{
				// The roll is def plus a random 0 to def + 10: def 8 gives 8 plus 0 to 18. Dead
				// fighters get no turn.
				s.depth = s.def + GameUtils.randomInRange(0, s.def + 10);
				this.order.addElement(s);
			}
		}
		
		GameUtils.sortByDepthDesc(this.order);
		// A null actor makes playRound take the head of order on its next call.
		this.actor = null;
		this.phase = ROUND;
	}
	
	private void playRound()
	{
		if(this.actor == null)
		{
			// Fighters killed earlier in the round are removed from order without a turn.
			while(this.order.size() > 0 && this.actor == null)
			{
				CombatSprite s = (CombatSprite)this.order.elementAt(0);
				this.order.removeElementAt(0);
				
				if(!s.dead)
				{
					this.actor = s;
					this.step = 0;
				}
			}
			
			// With order used up, the round is over and command choice begins again.
			if(this.actor == null)
			{
				this.beginCommand();
				return;
			}
		}
		
		CombatSprite a = this.actor;
		
		switch(this.step)
		{
			// choose what happens and walk up for a close strike
			case 0:
				// begin may set the step itself, to 6 for a failed flight or 4 for an item, and
				// then the walk and strike are skipped.
				this.begin(a);
				
				if(this.step != 0)
				{
					break;
				}
				
				if(this.melee && canWalk(a))
				{
					CombatSprite t = (CombatSprite)this.hits[0].elementAt(0);
					// The attacker stops 28 px short on its own side of the first target: from the
					// right it stands at target x + 28, from the left at x - 28.
					a.setTarget(t.home[0] + (a.home[0] > t.home[0] ? 28 : -28), t.home[1]);
					this.step = 1;
				}
				else
				{
					this.step = 2;
				}
				
				break;
				
			case 1:
				if(a.stepMove() <= 0)
				{
					this.step = 2;
				}
				
				break;
				
			// strike; a skill with a sheet also plays its effect, flying first when it can
			case 2:
				// Plays the strike pose; a skill without a sheet is shown by the pose alone.
				play(a, this.strikeAction, a.home[2]);
				
				if(this.effect != null)
				{
					CombatSprite t = (CombatSprite)this.hits[0].elementAt(0);
					this.effect.speed = 12;
					// An effect with more than one frame set for its type travels from attacker to
					// target; otherwise it plays action 0 where the target stands.
					this.flying = this.effect.frames[this.effect.effectType].length > 1;
					
					if(this.flying)
					{
						this.effect.setPosition(a.posX, a.posY);
						this.effect.allocBuffers();
						this.effect.setTarget(t.posX, t.posY);
					}
					else
					{
						this.effect.setPosition(t.posX, t.posY);
						this.effect.setAction((short)0, 0);
					}
				}
				
				this.step = 3;
				break;
				
			case 3:
				if(this.effect != null)
				{
					this.effect.update(null, null);
					
					// When the travelling effect arrives it switches to action 3 at the target.
					if(this.flying && this.effect.stepMove() <= 0)
					{
						this.flying = false;
						this.effect.setAction((short)3, 0);
					}
				}
				
				// Damage is applied only once both the pose and the effect have finished, so the
				// numbers appear after the visuals; then there is a 6-tick pause.
				if(a.actionDone && (this.effect == null || (!this.flying && this.effect.finished)))
				{
					this.effect = null;
					this.impact(a);
					this.wait = 6;
					this.step = 4;
				}
				
				break;
				
			case 4:
				if(--this.wait <= 0)
				{
					// The fighter walks back only if it has actually left home.
					if(canWalk(a) && (a.posX != a.home[0] || a.posY != a.home[1]))
					{
						a.setTarget(a.home[0], a.home[1]);
						this.step = 5;
					}
					else
					{
						this.step = 6;
					}
				}
				
				break;
				
			case 5:
				if(a.stepMove() <= 0)
				{
					this.step = 6;
				}
				
				break;
				
			case 6:
				// Ending the turn checks enemies before heroes, so a side is judged only between
				// turns, never mid-strike.
				play(a, 2, a.home[2]);
				this.actor = null;
				
				if(allDown(this.enemies))
				{
					this.win();
				}
				else if(allDown(this.actors))
				{
					this.phase = LOSE;
				}
				
				break;
		}
	}
	
	/**
	 * Resolves a's action into hits. A skill short of mana, a used-up item or no command (in auto)
	 * becomes an attack; an item is used at once; a failed flight loses the turn.
	 */
	private void begin(CombatSprite a)
	{
		// Defaults for a plain melee attack; the branches below replace them.
		this.effect = null;
		this.melee = true;
		this.strikeAction = 4;
		
		// The enemy resolves its own action against the heroes and always strikes.
		if(a instanceof SelectorSprite)
		{
			SelectorSprite e = (SelectorSprite)a;
			e.resetActionState();
			this.hits = e.resolveAction(this.actors, null);
			return;
		}
		
		TargetingSprite t = (TargetingSprite)a;
		int i = this.actors.indexOf(t);
		int[] command = this.commands[i];
		
		// An empty command, or a failed flight left over in auto mode, becomes an attack.
		if(command == null || (command[0] == FLEE && this.auto))
		{
			command = new int[] {ATTACK, 0};
		}
		
		// The flight already failed when it was chosen in commandKey, so the turn is simply lost.
		if(command[0] == FLEE)
		{
			this.step = 6;
			return;
		}
		
		if(command[0] == SKILL)
		{
			SpriteEffect skill = t.findEffect(command[1]);
			
			// Mana is checked again because auto repeats old commands; without enough mana, the
			// code falls through to an attack at the end of begin.
			if(skill != null && t.mp >= skill.manaCost(t))
			{
				t.mp -= skill.manaCost(t);
				this.hits = t.resolveAction(this.enemies, new int[] {SKILL, command[1]});
				this.strikeAction = 10 + command[1];
				
				// A skill with no sheet stays melee, so the attacker walks up and strikes without
				// an effect.
				if(skill.sheet != null)
				{
					this.effect = skill;
					this.melee = false;
				}
				
				return;
			}
		}
		else if(command[0] == ITEM)
		{
			Prop p = this.items[i];
			
			// The item must still be in the inventory, since it may have been used up or auto may
			// repeat the choice; otherwise the hero attacks.
			if(p != null && GameUtils.inventories[1].contains(p))
			{
				CombatSprite target = t;
				
				// a revive goes to the first fallen hero
				for(int k = 0; k < this.actors.size() && p.mode == 2; k++)
				{
					if(((CombatSprite)this.actors.elementAt(k)).dead)
					{
						target = (CombatSprite)this.actors.elementAt(k);
						break;
					}
				}
				
				// Health and mana are taken before use so that the pop can show the gain: health
				// going from 40 to 90 pops 50, and when health is unchanged the change in mana is
				// shown instead.
				int health = target.hp;
				int mana = target.mp;
				
				// The item is removed only when applyTo returns 1; either way the turn goes on to
				// the pause of step 4 without a strike.
				if(p.applyTo(target) == 1)
				{
					GameUtils.removeItem(p);
					target.priority = target.hp;
					this.pop(target, target.hp != health ? target.hp - health : target.mp - mana, 1);
				}
				
				this.wait = 8;
				this.step = 4;
				return;
			}
		}
		
		this.hits = t.resolveAction(this.enemies, new int[] {ATTACK});
	}
	
	private void impact(CombatSprite a)
	{
		for(int i = 0; i < this.hits.length; i++)
		{
			// A hit that deals 0 pops a miss; a living, damaged target plays the hurt pose, which
			// tick later returns to standing.
			CombatSprite t = (CombatSprite)this.hits[i].elementAt(0);
			int damage = strike(a, t, (int[])this.hits[i].elementAt(1));
			this.pop(t, damage, damage > 0 ? 0 : 2);
			
			if(damage > 0 && !t.dead)
			{
				play(t, 5, t.home[2]);
			}
		}
	}
	
	private void pop(CombatSprite s, int value, int kind)
	{
		for(int i = 0; i < this.pops.length; i++)
		{
			if(this.pops[i][3] <= 0)
			{
				// The pop is stored in screen coordinates, 44 px above the sprite, so it keeps its
				// place on screen while rising.
				this.pops[i][0] = s.posX + MapView.camX;
				this.pops[i][1] = s.posY + MapView.camY - 44;
				this.pops[i][2] = value;
				this.pops[i][4] = kind;
				this.pops[i][3] = 12;
				return;
			}
		}
	}
	
	/**
	 * Rewards go to the living heroes through HeroSprite.gainExperience; the actors take the new
	 * level, exp, health and mana so GameCanvas copies back the same values. A level gained also
	 * gives POINTS_PER_LEVEL attribute points for the pause menu's panel.
	 */
	private void win()
	{
		// Coins are added once for the whole party; exp goes to each living hero in full.
		int[] gain = rewards(this.enemies);
		GameUtils.coins += gain[1];
		Vector lines = new Vector(0, 1);
		lines.addElement("战斗胜利");
		lines.addElement("经验 +" + gain[0]);
		lines.addElement("金币 +" + gain[1]);
		
		Prop drop = new GameUtils().rollDrop(this.stage.dropTable);
		
		// The drop line appears only when addItem accepts the item.
		if(drop != null && GameUtils.addItem(drop))
		{
			lines.addElement("获得 " + drop.name);
		}
		
		for(int i = 0; i < this.actors.size(); i++)
		{
			CombatSprite t = (CombatSprite)this.actors.elementAt(i);
			HeroSprite h = (HeroSprite)t.owner;
			
			// Fallen heroes gain no exp; settle below revives them at 1 health.
			if(!t.dead)
			{
				int level = h.level;
				// Battle health and mana are copied to the hero before gainExperience so any
				// level-up works on current values, and the results are copied back to the actor.
				h.health = t.hp;
				h.mana = t.mp;
				h.gainExperience(gain[0]);
				t.level = h.level;
				t.exp = h.exp;
				t.hp = h.health;
				t.mp = h.mana;
				t.maxHp = h.maxHealth();
				t.maxMp = h.maxMana();
				
				// Levels gained times POINTS_PER_LEVEL: going from level 3 to level 5 adds 8
				// points.
				if(h.level > level)
				{
					h.attributePoints += (h.level - level) * POINTS_PER_LEVEL;
					lines.addElement(t.label + " 升级 " + h.level);
				}
			}
		}
		
		this.settle();
		this.result = new String[lines.size()];
		lines.copyInto(this.result);
		this.phase = WIN;
	}
	
	/**
	 * Fallen heroes leave with 1 health; health and mana go back to the heroes.
	 */
	private void settle()
	{
		for(int i = 0; i < this.actors.size(); i++)
		{
			CombatSprite t = (CombatSprite)this.actors.elementAt(i);
			HeroSprite h = (HeroSprite)t.owner;
			
			if(t.hp <= 0)
			{
				t.hp = 1;
			}
			
			h.health = t.hp;
			h.mana = t.mp;
		}
	}
	
	/**
	 * Returns 0 to close the scene (after a win), 1 on defeat, -1 otherwise.
	 */
	public final int handleKey(int code)
	{
		// Keys during ENTER, ROUND and FLED are ignored.
		switch(this.phase)
		{
			case HELP:
				if(code == KeyMap.actionFire || code == KeyMap.actionLeftSoft)
				{
					this.help.battleShown = true;
					this.beginCommand();
				}
				
				break;
				
			case COMMAND:
				this.commandKey(code);
				break;
				
			// Any key cancels auto and opens the cross for the hero that beginCommand picked.
			case AUTO_WAIT:
				this.auto = false;
				this.phase = COMMAND;
				break;
				
			case WIN:
				if(code == KeyMap.actionFire || code == KeyMap.actionLeftSoft)
				{
					return 0;
				}
				
				break;
				
			// Any key leaves a lost battle.
			case LOSE:
				return 1;
		}
		
		return -1;
	}
	
	private void commandKey(int code)
	{
		// In the list branch, size comes from the hero's skills or from inventory 1.
		TargetingSprite t = (TargetingSprite)this.actors.elementAt(this.hero);
		
		if(this.list != 0)
		{
			int size = this.list == SKILL ? t.effects.size() : GameUtils.inventories[1].size();
			
			if(code == KeyMap.actionUp)
			{
				// Rows wrap: with 3 rows, up from row 0 gives (0 + 3 - 1) % 3 = 2.
				this.pick = (this.pick + size - 1) % size;
			}
			else if(code == KeyMap.actionDown)
			{
				this.pick = (this.pick + 1) % size;
			}
			else if(code == KeyMap.actionRightSoft)
			{
				this.list = 0;
			}
			else if(code == KeyMap.actionFire || code == KeyMap.actionLeftSoft)
			{
				if(this.list == SKILL)
				{
					SpriteEffect skill = (SpriteEffect)t.effects.elementAt(this.pick);
					
					// Unaffordable skills are greyed in renderCommand and rejected here with a
					// note; only effectType % 3 is stored, and begin looks the skill up again by
					// it.
					if(t.mp >= skill.manaCost(t))
					{
						this.choose(SKILL, skill.effectType % 3);
					}
					else
					{
						this.say("内力不足");
					}
				}
				else
				{
					// The item is kept per actor, since command rows hold only ints.
					this.items[this.hero] = (Prop)GameUtils.inventories[1].elementAt(this.pick);
					this.choose(ITEM, 0);
				}
			}
			
			return;
		}
		
		if(code >= KeyMap.actionUp && code <= KeyMap.actionRight)
		{
			// Each slot has one row in commandMoves with one entry per direction, indexed by the
			// key's offset from actionUp, which assumes the four direction codes run from up to
			// right in order.
			this.slot = GameData.commandMoves[this.slot][code - KeyMap.actionUp];
		}
		else if((code == KeyMap.actionFire || code == KeyMap.actionLeftSoft) && t.flags[this.slot] == 1)
		{
			if(this.slot == ATTACK)
			{
				this.choose(ATTACK, 0);
			}
			else if(this.slot == SKILL || this.slot == ITEM)
			{
				if(this.slot == ITEM && GameUtils.inventories[1].size() == 0)
				{
					this.say("没有可用道具");
					return;
				}
				
				this.list = this.slot;
				this.pick = 0;
			}
			else if(this.slot == AUTO)
			{
				this.auto = true;
				this.startRound();
			}
			else if(this.slot == FLEE)
			{
				int foe = 0;
				
				// The foe value is the highest def among the enemies, dead ones included.
				for(int i = 0; i < this.enemies.size(); i++)
				{
					foe = Math.max(foe, ((CombatSprite)this.enemies.elementAt(i)).def);
				}
				
				if(escapes(t.def, foe))
				{
					this.settle();
					this.say("逃跑成功");
					this.wait = 12;
					this.phase = FLED;
				}
				else
				{
					this.say("逃跑失败");
					// A failed flight uses up this hero's turn for the round.
					this.choose(FLEE, 0);
				}
			}
		}
	}
	
	private void say(String text)
	{
		this.note = text;
		this.noteTicks = 15;
	}
	
	public final void render(Graphics g)
	{
		if(this.bg != null)
		{
			g.drawImage(this.bg, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		
		Vector shown = new Vector(0, 1);
		
		// Only living fighters are drawn, sorted by y so that lower sprites overlap higher ones.
		for(int i = 0; i < this.actors.size() + this.enemies.size(); i++)
		{
			if(!this.fighter(i).dead)
			{
				shown.addElement(this.fighter(i));
			}
		}
		
		GameUtils.sortByY(shown);
		
		for(int i = 0; i < shown.size(); i++)
		{
			((Sprite)shown.elementAt(i)).draw(g);
		}
		
		SpriteEffect fx = this.effect;
		
		// A travelling effect is drawn until it lands, and a standing one until it finishes.
		if(fx != null && (this.flying || !fx.finished))
		{
			fx.draw(g);
		}
		
		// enemy health bars
		for(int i = 0; i < this.enemies.size(); i++)
		{
			CombatSprite e = (CombatSprite)this.enemies.elementAt(i);
			
			if(!e.dead)
			{
				int x = e.posX + MapView.camX - 16;
				int y = e.posY + MapView.camY - 32;
				g.setColor(0x400000);
				g.fillRect(x, y, 32, 4);
				g.setColor(0xe03020);
				// The red fill is the share of 32 px left: 30 of 120 health fills 8 px.
				g.fillRect(x, y, 32 * e.hp / e.maxHp, 4);
			}
		}
		
		for(int i = 0; i < this.pops.length; i++)
		{
			int[] p = this.pops[i];
			
			if(p[3] > 0)
			{
				if(p[4] == 2)
				{
					g.setColor(0xffffff);
					g.drawString("MISS", p[0], p[1], Graphics.TOP | Graphics.HCENTER);
				}
				else
				{
					// Damage pops use hitDigits and heal pops use digits.
					NumberPainter.drawSignedNumber(g, p[2], p[0], p[1], Graphics.HCENTER, Graphics.TOP, p[4] == 0 ? this.hitDigits : this.digits);
				}
			}
		}
		
		this.renderStatus(g);
		
		switch(this.phase)
		{
			case HELP:
				this.help.render(g);
				break;
				
			case COMMAND:
				this.renderCommand(g);
				break;
				
			case AUTO_WAIT:
				// The countdown shows whole seconds left: after 2300 ms it reads 5 - 2 = 3, and it
				// never goes below 0.
				long left = 5 - (System.currentTimeMillis() - this.autoStart) / 1000;
				this.text(g, "自动战斗 " + Math.max(0, left) + " 秒，按任意键取消", 120);
				break;
				
			case WIN:
				// The panel grows 18 px per result line, on top of a 30 px base.
				GameUtils.drawPanel(g, GameUtils.iconImages, 40, 80, 160, 30 + this.result.length * 18, 3, 3, true);
				
				for(int i = 0; i < this.result.length; i++)
				{
					this.text(g, this.result[i], 95 + i * 18);
				}
				
				break;
				
			case LOSE:
				this.text(g, "战斗失败，按任意键继续", 120);
				break;
		}
		
		// The note is drawn last, so it stays on top of every phase overlay.
		if(this.noteTicks > 0 && this.note != null)
		{
			this.text(g, this.note, 60);
		}
	}
	
	private void text(Graphics g, String s, int y)
	{
		g.setColor(0);
		// Draws a black box with a 4 px margin around text centred on x 120, then the text in the
		// first plain colour.
		g.fillRect(120 - GameUtils.smallFont.stringWidth(s) / 2 - 4, y - 2, GameUtils.smallFont.stringWidth(s) + 8, GameUtils.smallFont.getHeight() + 4);
		g.setColor(GameUtils.colors[0][0]);
		g.drawString(s, 120, y, Graphics.TOP | Graphics.HCENTER);
	}
	
	/**
	 * Hero name, health and mana, one row each, in a panel at the bottom.
	 */
	private void renderStatus(Graphics g)
	{
		GameUtils.drawPanel(g, GameUtils.iconImages, 0, 266, 240, 54, 3, 3, true);
		this.painter.setAnchor(Graphics.LEFT, Graphics.TOP);
		
		for(int i = 0; i < this.actors.size(); i++)
		{
			CombatSprite t = (CombatSprite)this.actors.elementAt(i);
			// One row every 20 px from y 274, with hp and mp drawn as current over maximum.
			int y = 274 + i * 20;
			g.setColor(t.dead ? 0x808080 : GameUtils.colors[0][0]);
			g.drawString(t.label == null ? "" : t.label, 8, y, Graphics.TOP | Graphics.LEFT);
			g.drawString("HP", 70, y, Graphics.TOP | Graphics.LEFT);
			g.drawString("MP", 150, y, Graphics.TOP | Graphics.LEFT);
			this.painter.setOrigin(88, y + 2);
			this.painter.drawScore(g, t.hp, t.maxHp, this.digits);
			this.painter.setOrigin(168, y + 2);
			this.painter.drawScore(g, t.mp, t.maxMp, this.digits);
		}
	}
	
	/**
	 * The cross around (60, 64) from pointTable (pointTableAlt for a type 1 hero), or the open
	 * skill or item list; the hero choosing gets the cursor.
	 */
	private void renderCommand(Graphics g)
	{
		TargetingSprite t = (TargetingSprite)this.actors.elementAt(this.hero);
		// The cursor animation sits 28 px above the hero who is choosing.
		this.hud.drawAnimation(g, 0, t.posX + MapView.camX, t.posY + MapView.camY - 28, Graphics.BOTTOM | Graphics.HCENTER);
		
		if(this.list != 0)
		{
			int size = this.list == SKILL ? t.effects.size() : GameUtils.inventories[1].size();
			// The list panel grows 18 px per row, and the border marks the pick row.
			GameUtils.drawPanel(g, GameUtils.iconImages, 20, 40, 200, 40 + size * 18, 3, 3, true);
			
			for(int i = 0; i < size; i++)
			{
				String row;
				g.setColor(GameUtils.colors[0][0]);
				
				if(this.list == SKILL)
				{
					SpriteEffect skill = (SpriteEffect)t.effects.elementAt(i);
					row = GameData.skillNames[skill.effectType] + "  MP " + skill.manaCost(t);
					
					if(t.mp < skill.manaCost(t))
					{
						g.setColor(0x808080);
					}
				}
				else
				{
					Prop p = (Prop)GameUtils.inventories[1].elementAt(i);
					row = p.name + " x" + p.quantity;
				}
				
				g.drawString(row, 32, 52 + i * 18, Graphics.TOP | Graphics.LEFT);
				
				if(i == this.pick)
				{
					this.hud.drawBorder(g, this.corners, 28, 50 + i * 18, 184, 18, 2, 2);
				}
			}
			
			return;
		}
		
		int[][] points = t.type == 0 ? GameData.pointTable : GameData.pointTableAlt;
		
		for(int i = 0; i < points.length; i++)
		{
			// Each slot is a 48 by 22 box offset from (60, 64); disabled slots are drawn grey.
			int x = 60 + points[i][0];
			int y = 64 + points[i][1];
			g.setColor(0x202020);
			g.fillRect(x, y, 48, 22);
			g.setColor(t.flags[i] == 1 ? GameUtils.colors[0][0] : 0x606060);
			g.drawString(LABELS[i], x + 24, y + 4, Graphics.TOP | Graphics.HCENTER);
			
			if(i == this.slot)
			{
				this.hud.drawBorder(g, this.corners, x, y, 48, 22, 2, 2);
			}
		}
	}
	
	public final void release()
	{
		// Every fighter is released, but the actors vector is kept because the caller still copies
		// it back to the heroes.
		for(int i = 0; i < this.actors.size() + this.enemies.size(); i++)
		{
			this.fighter(i).release();
		}
		
		this.enemies.removeAllElements();
		this.order.removeAllElements();
		this.hud.release();
		this.bg = null;
		this.digits = null;
		this.hitDigits = null;
		this.corners = null;
		this.effect = null;
	}
}
