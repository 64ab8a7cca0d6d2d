package app.sprite;

import dorverel.Layer.manager.MapView;
import dorverel.Tools.GameUtils;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class CombatSprite extends Sprite
{
	public String label;
	public int[] statsA;
	public int[] statsB;
	
	// Combat-specific fields
	// Level
	public int level;
	// Magic defense
	public int magicDef;
	// Defense
	public int def;
	// Attack
	public int atk;
	// Maximum magic
	public int maxMag;
	
	// Current HP
	public int hp;
	// Current MP
	public int mp;
	
	// Experience
	public int exp;
	
	// Need experience
	public int expToNext;
	
	// Maximum HP
	public int maxHp;
	
	// Maximum MP
	public int maxMp;
	
	public int[] home;
	public int[] scratch;
	
	public Image portrait;
	// Source ActionSprite
	public ActionSprite owner;
	
	public Vector effects;
	public boolean actionDone = false;
	public boolean collidable = true;
	public boolean dead = false;
	
	// Animation ids indexed by [action][direction]
	public short[][] actionFrames; 
	
	private int[] toTarget = {0, 0};
	private int[] targetPos = {0, 0};
	private int distToTarget;
	
	public int hits = 0;
	// Target choice keys, draw order and the base of a skill's mana cost
	public int priority;
	public int threat;
	public int depth;
	public int baseValue;
	
	public CombatSprite(SpriteSheet sheet, int frameIndex, boolean active, int type, Image portrait)
	{
		super(sheet, frameIndex, active, type);
		this.portrait = portrait;
	}
	
	public final void setHome(int x, int y, int facing)
	{
		// Sets the home point for this sprite. home is [x, y, facing].
		this.setPosition(x, y);
		this.home = new int[3];
		this.home[0] = x;
		this.home[1] = y;
		this.home[2] = facing;
	}
	
	/**
	 * Sources of type 0 or 1 must be HeroSprite instances, because they are cast. Other types get
	 * rolled stats, with hp doubled for type 2 and quadrupled otherwise.
	 */
	public final void initFrom(ActionSprite actionSprite, int level)
	{
		this.label = actionSprite.label;
		
		if(actionSprite.type != 0 && actionSprite.type != 1)
		{
			this.rollStats(actionSprite, level);
			
			// This tests the combat sprite's own type, not the source's type.
			if(this.type == 2)
			{
				this.maxHp = this.hp * 2;
				this.hp = this.maxHp; 
			}
			else
			{
				// Other sprite types
				this.maxHp = this.hp * 4;
				this.hp = this.maxHp;
			}
		}
		else
		{
			HeroSprite actionHero = (HeroSprite)actionSprite;
			this.level = actionHero.level;
			this.magicDef = actionHero.totalMagicDefense(); 
			this.def = actionHero.totalDefense();
			this.atk = actionHero.totalAttack();
			this.maxMag = actionHero.totalMaxMana();
			this.hp = actionHero.health;
			this.mp = actionHero.mana;
			this.exp = actionHero.exp;
			this.expToNext = actionHero.expForNextLevel();
			this.maxHp = actionHero.maxHealth();
			this.maxMp = actionHero.maxMana();
			
			this.effects = actionHero.effects;
		}
	}
	
	/**
	 * Level 5 gives each stat 4 before the four extra points. With magicDef 5, def 5 and atk
	 * 5, hp becomes (4 + 10 + 4 + 20) * 3 = 114. mp and maxMp are set to -1.
	 */
	public final void rollStats(ActionSprite actionSprite, int level)
	{
		int baseStat = level * 1 - 1;
		
		this.magicDef = baseStat;
		this.def = baseStat;
		this.atk = baseStat;
		this.maxMag = baseStat;
		this.level = level;
		
		// Spread four extra points over the stats at random
		int points = 4;
		int stat;
		
		while(points > 0)
		{
			stat = GameUtils.randomInRange(0, 3); 
			
			if(stat == 0)
			{
				this.magicDef++;
			}
			else if(stat == 1)
			{
				this.def++;
			}
			else if(stat == 2)
			{
				this.atk++;
			}
			else if(stat == 3)
			{
				this.maxMag++;
			}
			
			--points;
		}
		
		this.maxHp = (magicDef * 4 / 5 + atk * 2 + def * 4 / 5 + 20) * 3;
		this.hp = this.maxHp;
		
		this.mp = -1;
		this.maxMp = this.mp;
	}
	
	/**
	 * When the last frame of action 4, 5, 10, 11 or 12 finishes, actionDone is set. setAction
	 * clears it again.
	 */
	public final void tickAnimation()
	{
		int frameCount = this.sheet.frames[SpriteSheet.ANIMATION_TABLE][this.animId].length;
		
		this.tick = (byte)(this.tick + 1);
		
		if(this.tick >= this.sheet.frames[SpriteSheet.ANIMATION_TABLE][this.animId][this.frameIndex][1])
		{
			this.tick = 0;
			this.frameIndex = (byte)(this.frameIndex + 1);
		}
		
		if(this.frameIndex >= frameCount)
		{
			switch(this.actionId)
			{
				case 4:
				case 5:
				case 10:
				case 11:
				case 12:
					this.actionDone = true;
					break;
			}
			
			this.frameIndex = 0;
		}
	}
	
	public final Sprite update(MapView mapViewRef, Vector extraRef)
	{
		this.tickAnimation();
		return null;
	}
	
	public void resetActionState()
	{
	}
	
	public Vector[] selectTargets(Vector sourceVector, int[] count)
	{
		return null;
	}
	
	// Returns the SpriteEffect with specified type, or null if not found
	public final SpriteEffect findEffect(int type)
	{
		SpriteEffect effectItem = null;
		
		int idx = 0;
		SpriteEffect item;
		
		while(idx < this.effects.size())
		{
			item = (SpriteEffect)this.effects.elementAt(idx);
			
			if(type == item.effectType % 3)
			{
				effectItem = item;
				break;
			}
			
			++idx;
		}
		
		return effectItem;
	}
	
	/**
	 * actionId must index actionFrames. A direction past that action's row falls back to 0.
	 */
	public final void setAction(short actionId, int direction)
	{
		int selectedDirection = 0;
		
		if(direction < this.actionFrames[actionId].length)
		{
			selectedDirection = direction;
		}
		
		short animFrame = this.actionFrames[actionId][selectedDirection];
		
		if(actionId == 4 || actionId == 5 || actionId == 10 || actionId == 11 || actionId == 12)
		{
			this.actionDone = false;
		}
		
		this.actionId = actionId;
		this.frameIndex = 0;
		this.animId = animFrame;
	}
	
	public final void setSpeed(int speed)
	{
		this.speed = speed;
	}
	
	/**
	 * Faces left or right with action 3. Repeating the current target keeps the distance already
	 * walked. An offset of (30, 40) gives distance 50.
	 */
	public final void setTarget(int x, int y)
	{
		if(this.posX > x)
		{
			this.setAction((short)3, 2);
		}
		else if(this.posX < x)
		{
			this.setAction((short)3, 3);
		}
		
		// Compute the vector and distance from the current position to the target
		if(x == this.targetPos[0] && y == this.targetPos[1])
		{
			return;
		}
		
		this.targetPos[0] = x;
		this.targetPos[1] = y;
		
		this.toTarget[0] = this.targetPos[0] - this.posX;
		this.toTarget[1] = this.targetPos[1] - this.posY;
		
		this.distToTarget = GameUtils.integerSqrt(this.toTarget[0] * this.toTarget[0] + this.toTarget[1] * this.toTarget[1]);
	}
	
	/**
	 * Returns -1 when idle, 0 on arrival and 1 while moving. Speed 5 towards (30, 40) steps (3, 4)
	 * and leaves 45.
	 */
	public final int stepMove()
	{
		int[] dxy = {0, 0};
		int speed = 0;
		
		// Compute the distance between the current position and the target position, and perform movement towards the target position
		if(this.distToTarget == 0)
		{
			// No movement pending
			return -1;
		}
		else
		{
			// Move towards target
			this.toTarget[0] = this.targetPos[0] - this.posX;
			this.toTarget[1] = this.targetPos[1] - this.posY;
			
			speed = this.speed;
			dxy[1] = speed * this.toTarget[1] / this.distToTarget;
			dxy[0] = speed * this.toTarget[0] / this.distToTarget;
			this.distToTarget -= speed;
			
			// Snaps to the target once the distance is used up, or when a step would flip the sign
			// of the remaining offset on either axis.
			if(this.distToTarget <= 0 || (this.targetPos[0] - this.posX) * (this.targetPos[0] - this.posX - dxy[0]) < 0 || (this.targetPos[1] - this.posY) * (this.targetPos[1] - this.posY - dxy[1]) < 0)
			{
				dxy[0] = this.targetPos[0] - this.posX;
				dxy[1] = this.targetPos[1] - this.posY;
				this.distToTarget = 0;
			}
			
			// Move the sprite by the calculated vector
			this.move(dxy[0], dxy[1]);
			
			// Check if the sprite has reached its destination
			if(this.targetPos[0] == this.posX && this.targetPos[1] == this.posY)
			{
				// Movement complete
				this.distToTarget = 0;
				// Direction 10 falls back to 0 unless action 2 has more than ten directions.
				this.setAction((short)2, 10);
				return 0;
			}
		}
		
		// Movement still in progress
		return 1;
	}
	
	/**
	 * Action 1 uses attackRating and action 2 uses magicRating, both against the target's
	 * defenseRating. Every result is at least 1.
	 */
	public final int damageFor(CombatSprite combatSprite, int actionId)
	{
		if(actionId == 1)
		{
			int result = this.attackRating() - combatSprite.defenseRating();
			
			if(result > 0)
			{
				return result;
			}
			
			return 1;
		}
		else if(actionId == 2)
		{
			int magResult = this.magicRating() - combatSprite.defenseRating();
			
			if(magResult > 0)
			{
				return magResult;
			}
			
			return 1;
		}
		
		return 1;
	}
	
	
	public final boolean rollHit(CombatSprite combatSprite, int actionId)
	{
		if(actionId == 2)
		{
			return true;
		}
		
		int accuracyVal = this.accuracyRating();
		int guardVal = combatSprite.guardRating();
		
		// A zero rating on either side skips the roll and always hits.
		if(accuracyVal == 0 || guardVal == 0)
		{
			return true;
		}
		
		// The guard's share of both ratings is the miss chance in percent.
		int hitChance = 100 - guardVal * 100 / (accuracyVal + guardVal);
		int randValue = GameUtils.randomInRange(0, 100);
		
		if(randValue < hitChance)
		{
			return true;
		}
		
		return false;
	}
	
	public final boolean rollCritical()
	{
		// criticalChance
		int randValue = GameUtils.randomInRange(0, 100);
		// The attack counts as critical when the roll is at most 10.
		return randValue <= this.criticalChance();
	}
	
	private int criticalChance()
	{
		return 10;
	}
	
	private int defenseRating()
	{
		return this.atk * 2 + (this.magicDef + this.maxMag) / 4;
	}
	
	private int attackRating()
	{
		return this.magicDef * 8 + this.def / 2 + this.atk / 3 + GameUtils.randomInRange(0, 5);
	}
	
	private int magicRating()
	{
		return this.maxMag * 4 + this.def / 2 + this.atk / 3 + GameUtils.randomInRange(0, 5);
	}
	
	private int guardRating()
	{
		return GameUtils.integerSqrt(this.def);
	}
	
	private int accuracyRating()
	{
		return GameUtils.integerSqrt(this.def);
	}
	
	public final void release()
	{
		if(this.portrait != null)
		{
			this.portrait = null;
		}
	}
}
