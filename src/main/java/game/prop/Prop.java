package game.prop;

import dorverel.Tools.GameUtils;
import dorverel.textio.PropertyTable;
import app.sprite.CombatSprite;
import app.sprite.HeroSprite;

import java.util.Vector;

public final class Prop
{
	public int propId;
	
	// Target code checked by checkTarget
	public int type;
	
	public int attackBonus;
	
	public int defenseBonus;
	
	public int magicDefenseBonus;
	
	public int manaBonus;
	
	// MP restored by use
	public int manaGain;
	
	// HP restored by use
	public int healthGain;
	
	public int price;
	
	// Effect mode (0 = flat amount, 2 and 5 = percent of maximum)
	public int mode;
	
	public int limit;
	
	// Level requirement
	public int requiredLevel;
	
	// Item name, the first part of the key returned by getKey
	public String name;
	
	// Description, can be null
	public String description;
	
	// Set when column 13 of the table entry is "1"
	public boolean stackable = false;
	
	// Quantity held
	public int quantity = 1;
	
	/**
	 * Looks up the entry under the decimal id and splits it on spaces. It needs at least 14
	 * tokens, and columns 0 to 10 must parse as integers or the constructor throws.
	 */
	public Prop(PropertyTable table, int id)
	{
		String propertyValue = table.getString(String.valueOf(id));
		this.propId = id;
		
		Vector tokens = GameUtils.splitString(propertyValue, ' ');
		
		this.type = Integer.parseInt((String)tokens.elementAt(0));
		
		this.attackBonus = Integer.parseInt((String)tokens.elementAt(1));
		
		this.defenseBonus = Integer.parseInt((String)tokens.elementAt(2));
		
		this.magicDefenseBonus = Integer.parseInt((String)tokens.elementAt(3));
		
		this.manaBonus = Integer.parseInt((String)tokens.elementAt(4));
		
		// Column 5 feeds healthGain and column 6 feeds manaGain, the reverse of the field order.
		this.healthGain = Integer.parseInt((String)tokens.elementAt(5));
		
		this.manaGain = Integer.parseInt((String)tokens.elementAt(6));
		
		this.mode = Integer.parseInt((String)tokens.elementAt(7));
		
		this.limit = Integer.parseInt((String)tokens.elementAt(8));
		
		this.requiredLevel = Integer.parseInt((String)tokens.elementAt(9));
		
		// column 10 is the buy price; selling pays half
		this.price = Integer.parseInt((String)tokens.elementAt(10));
		
		this.name = (String)tokens.elementAt(11);
		
		// extra data, "null" in the table means none
		this.description = (String)tokens.elementAt(12);
		
		// stackable flag (1=stackable)
		String stackableFlag = (String)tokens.elementAt(13);
		
		tokens.removeAllElements();
		
		if(stackableFlag.equals("1"))
		{
			this.stackable = true;
		}
		
		// The literal "null" becomes a real null description. getKey gives the same text either way.
		if(this.description.equals("null"))
		{
			this.description = null;
		}
	}
	
	/**
	 * A sprite with dead set only accepts mode 2. That clears the flag, plays action 2 and
	 * restores a percentage. Any other mode returns 0 and changes nothing. Otherwise the result is
	 * always 1.
	 */
	public final int applyTo(CombatSprite combatSprite)
	{
		if(combatSprite.dead)
		{
			if(this.mode == 2)
			{
				combatSprite.dead = false;
				combatSprite.setAction((short)2, 100);
				
				// Multiplying before dividing keeps small percentages from truncating to zero. For
				// example, maxMp 250 with manaGain 30 adds 75.
				combatSprite.mp = combatSprite.mp + combatSprite.maxMp * this.manaGain / 100;
				combatSprite.hp = combatSprite.hp + combatSprite.maxHp * this.healthGain / 100;
				
				if(combatSprite.mp > combatSprite.maxMp)
				{
					combatSprite.mp = combatSprite.maxMp;
				}
				
				if(combatSprite.hp > combatSprite.maxHp)
				{
					combatSprite.hp = combatSprite.maxHp;
				}
				
				return 1;
			}
			
			return 0;
		}
		
		// Modes other than 0, 2 and 5 add nothing but still report success.
		if(this.mode == 0)
		{
			combatSprite.mp = combatSprite.mp + this.manaGain;
			combatSprite.hp = combatSprite.hp + this.healthGain;
		}
		else if(this.mode == 2 || this.mode == 5)
		{
			combatSprite.mp = combatSprite.mp + combatSprite.maxMp * this.manaGain / 100;
			combatSprite.hp = combatSprite.hp + combatSprite.maxHp * this.healthGain / 100;
		}
		
		if(combatSprite.mp > combatSprite.maxMp)
		{
			combatSprite.mp = combatSprite.maxMp;
		}
		
		if(combatSprite.hp > combatSprite.maxHp)
		{
			combatSprite.hp = combatSprite.maxHp;
		}
		
		return 1;
	}
	
	public final String getKey()
	{
		// A missing description concatenates as "null", so name "x" without one gives "x^null".
		return this.name + "^" + this.description;
	}
	
	/**
	 * Returns 1 when the hero's level is below requiredLevel and 4 when the prop is usable. Types 0
	 * and 1 return 2 when the hero's type does not match. Type 6 returns 5, type 7 returns 3, and
	 * any other type returns 0. A level equal to requiredLevel passes.
	 */
	public final int checkTarget(HeroSprite heroSprite)
	{
		if(this.type == 0)
		{
			if(heroSprite.type == 0)
			{
				if(this.requiredLevel > heroSprite.level)
				{
					return 1;
				}
				
				return 4;
			}
			
			return 2;
		}
		else if(this.type == 1)
		{
			if(heroSprite.type == 1)
			{
				if(this.requiredLevel > heroSprite.level)
				{
					return 1;
				}
				
				return 4;
			}
			
			return 2;
		}
		else if(this.type == 2 || this.type == 3 || this.type == 4 || this.type == 5)
		{
			if(this.requiredLevel > heroSprite.level)
			{
				return 1;
			}
			
			return 4;
		}
		else if(this.type == 6)
		{
			return 5;
		}
		else if(this.type == 7)
		{
			return 3;
		}
		
		return 0;
	}
}
