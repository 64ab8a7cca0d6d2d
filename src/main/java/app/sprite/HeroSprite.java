/*
 * Holds a playable hero's stats and equipment, and moves the hero on the map. Each level raises
 * every base stat by one and base health by four, and the total methods add the bonuses from the
 * five equipment slots. maxHealth and maxMana derive from those totals, so equipping an item
 * changes both caps. gainExperience levels the hero up and refills health and mana. applyItem
 * equips or consumes an item through the shared inventories in GameUtils. findTarget tries the
 * current velocity step and reports which NPC or target the hero touches.
 */
package app.sprite;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import dorverel.Layer.manager.MapView;
import dorverel.Obj.data.SpriteFrameTable;
import dorverel.Tools.GameUtils;
import dorverel.textio.PropertyTable;
import dorverel.textio.ResourceReader;
import game.prop.Prop;

public final class HeroSprite extends ActionSprite {

	public Image icon;
	// Base stats before equipment bonuses; attributePoints are the unspent points
	public int baseAttack;
	public int baseDefense;
	public int baseMagicDefense;
	public int baseMana;
	public int baseMagic;
	public int baseHealth;
	public int attributePoints;

	public HeroSprite(SpriteSheet spriteSheet, PropertyTable actionTable, int frameIndex, boolean active, int type, int extra, int actionIndex) {
		super(spriteSheet, frameIndex, active, type, extra);
		setHitBoxFromString(actionTable.getString("col"));
		SpriteFrameTable table = new SpriteFrameTable();
		// The action frame set comes from the actionIndex argument, not from a key in the table.
		actionFrames = table.frames[actionIndex];
		effects = new Vector(0, 1);
		label = actionTable.getString("name");
		//each hero can equip five items at most
		equipment = new Prop[5];
		level = 1;
		this.baseDefense = 10;
		this.baseAttack = 10;
		this.baseMagicDefense = 10;
		this.baseMana = 10;
		this.baseHealth = 4;
		//first current health and max health
		health = maxHealth();
		mana = maxMana();
		this.exp = 0;
		nameId = actionTable.getInt("nameID");
		icon = new ResourceReader().loadImage("/spriteNameIcon.c", nameId);
	}

	public final void gainExperience(int amount) {
		this.exp += amount;
		//level up!
		if(exp >= expForNextLevel()) {
			exp -= expForNextLevel();
			this.level++;
			this.baseAttack++;
			this.baseDefense++;
			this.baseMagicDefense++;
			this.baseMana++;
			this.baseHealth += 4;
			//mana and health refill
			mana = maxMana();
			health = maxHealth();
		}
	}

	public final int expForNextLevel() {
		// Uses integer division: level 2 needs (4+32+17)/2 = 26.
		return (level * level + 16 * level + 17)/2;
	}

	public final int maxHealth() {
		// Attack counts three times, magic defense twice and defense at half.
		return (this.level * 20 + totalMagicDefense() * 2 + totalAttack() * 3 + totalDefense()/2) + 80;
	}

	public final int maxMana() {
		return (this.level * 20 + totalMaxMana() * 3 + totalDefense()/2) + 10;
	}

	public final Sprite findTarget(MapView mapView, Vector targets, Vector npcs) {
		tickAnimation();
		return findTarget(targets, npcs);
	}

	/**
	 * NPCs are checked before moving. The hero then takes the step, and a blocking tile or leaving
	 * the screen undoes it and returns null. A touched target also undoes the step. If nothing
	 * blocks the hero, the step stays applied.
	 */
	public final Sprite findTarget(Vector targets, Vector npcs) {
		Sprite target;
		if(npcs != null) {
			for(int i = 0; i < npcs.size(); i++) {
				Sprite npc = (Sprite)npcs.elementAt(i);
				if(npc.active && super.collidesWith(npc)) {
					// An active NPC already touching the hero is returned, and the hero does not
					// move.
					return npc;
				}
			}
		}
		this.move(velocity[0], velocity[1]);
		//move first and then collide!
		int[] tile = findTile(MapView.overlayLayer);
		boolean offScreen = isOffScreen();
		if(tile != null || offScreen) {
			this.move(-velocity[0], -velocity[1]);
			return null;
		}
		if(targets != null) {
			for(int i = 0; i < targets.size(); i++) {
				target = (Sprite)targets.elementAt(i);
				// Inactive targets are ignored, even when they overlap the hero.
				if(target.collidesWith(this) && target.active) {
					move(-velocity[0], -velocity[1]);//move back to normal for a future move!
					return target;
				}
			}
		}
		return null;
	}

	//0: up, 1: down, 2: left, 3: right; no movement keeps the current facing
	public final int directionOf(int cellX, int cellY) {
		// Horizontal movement wins, so (-1, 1) gives 2 (left).
		if(cellX < 0) {
			return 2;
		} else if(cellX > 0) {
			return 3;
		} else if(cellY < 0) {
			return 0;
		} else if(cellY > 0) {
			return 1;
		} else {
			return facing;
		}
	}

	/**
	 * Empty slots are skipped. The other total methods follow the same pattern for their own
	 * bonus.
	 */
	public final int totalDefense() {
		int addition = this.baseDefense;
		for(int i = 0; i < equipment.length; i++) {
			if(equipment[i] != null) {
				addition += equipment[i].defenseBonus;
			}
		}
		return addition;
	}

	public final int totalMagicDefense() {
		int addition = this.baseMagicDefense;
		for(int i = 0; i < equipment.length; i++) {
			if(equipment[i] != null) {
				addition += equipment[i].magicDefenseBonus;
			}
		}
		return addition;
	}

	public final int totalMaxMana() {
		int addition = this.baseMana;
		for(int i = 0; i < equipment.length; i++) {
			if(equipment[i] != null) {
				addition += equipment[i].manaBonus;
			}
		}
		return addition;
	}

	public final int totalAttack() {
		int addition = this.baseAttack;
		for(int i = 0; i < equipment.length; i++) {
			if(equipment[i] != null) {
				addition += equipment[i].attackBonus;
			}
		}
		return addition;
	}

	//slot types 0 to 5 go into the five equipment slots, 6 is consumed
	//returns 1 when an equipped item went back to the inventory, 2 when
	//equipped into an empty slot, 3 or 4 when consumed, 0 otherwise
	public final int applyItem(Prop equip) {
		int result = 0;
		int type = equip.type;
		int inventory = 0;
		int index = 0;
		// Types 0 and 1 share slot 0, and types 2 to 5 map to slots 1 to 4. Type 6 is consumed.
		// Any other type keeps slot 0.
		if(type != 0 && type != 1) {
			if(type == 2) {
				inventory = 0;
				index = 1;
			} else if(type == 3) {
				inventory = 0;
				index = 2;
			} else if(type == 4) {
				inventory = 0;
				index = 3;
			} else if(type == 5) {
				inventory = 0;
				index = 4;
			} else if(type == 6) {
				inventory = 1;
			}
		} else {
			inventory = 0;
			index = 0;
		}
		if(inventory == 0) {
			if(equipment[index] != null) {
				result = 1;
				Prop removal = equipment[index];
				// The displaced item goes back into inventories[0], and the new item is then
				// removed from that inventory.
				GameUtils.inventories[0].addElement(removal);
			} else {
				result = 2;
			}
			equipment[index] = equip;
			GameUtils.inventories[0].removeElement(equip);
		} else if(inventory == 1) {
			// Mode 0 adds flat amounts. Modes 2 and 5 add a percentage of the caps: healthGain 25
			// with maxHealth 155 adds 3875/100 = 38. Any other mode adds nothing and returns 0,
			// but still uses up the item.
			if(equip.mode == 0) {
				health += equip.healthGain;
				mana += equip.manaGain;
				result = 3;
			} else if(equip.mode == 2) {
				health += equip.healthGain * maxHealth() / 100;
				mana += equip.manaGain * maxMana() / 100;
				result = 3;
			} else if(equip.mode == 5) {
				health += equip.healthGain * maxHealth() / 100;
				mana += equip.manaGain * maxMana() / 100;
				result = 4;
			}
			// Caps are applied only after adding, using the maxima recomputed from current
			// equipment.
			if(health > maxHealth()) {
				health = maxHealth();
			}
			if(mana > maxMana()) {
				mana = maxMana();
			}
			// A stack loses one item, and the last item is removed from inventories[1].
			if(equip.quantity > 1) {
				equip.quantity--;
			} else {
				GameUtils.inventories[1].removeElement(equip);
			}
		}
		return result;
	}
}
