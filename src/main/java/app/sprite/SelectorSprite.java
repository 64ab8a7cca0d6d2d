/*
 * Combat sprite built from a map ActionSprite that chooses its own target for a basic attack.
 * resetActionState sets action state 1. resolveAction keeps only the active, living targets, picks
 * one of them with pickTarget, and returns a single Vector that holds the target followed by a
 * four-int result. Any other action state makes it return null.
 */
package app.sprite;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import dorverel.Tools.GameUtils;

public final class SelectorSprite extends CombatSprite {

	public int[] actionState;

	public SelectorSprite(ActionSprite chaser, int level, int spriteIndex, Image image) {
		super(chaser.sheet, 0, true, chaser.type, image);
		// Copies the sheet, type and action frames from the source sprite, and passes level on to
		// initFrom.
		initFrom(chaser, level);
		actionFrames = chaser.actionFrames;
	}

	public final void resetActionState() {
		actionState = new int[1];
		actionState[0] = 1;
	}

	public final Vector[] resolveAction(Vector targets, int[] actionValues) {
		Vector[] results = null;
		Vector activeSprites = new Vector(0, 1);
		for(int i = 0; i < targets.size(); i++) {
			CombatSprite sprite;
			if((sprite = (CombatSprite)targets.elementAt(i)).active && !sprite.dead) {
				activeSprites.addElement(sprite);
			}
		}
		// Reads the array that resetActionState creates, so resetActionState must run before this.
		int actionState = this.actionState[0];
		switch(actionState) {
			case 1 : {
				results = new Vector[1];
				results[0] = new Vector(0, 1);
				CombatSprite target = pickTarget(activeSprites);
				boolean hit;
				// Result layout: [0] action 1, [1] critical flag, [2] amount, [3] hit flag.
				int[] targetResult = new int[4];
				targetResult[0] = 1;
				if(hit = rollHit(target, 1)) {
					int value = damageFor(target, 1);
					if(rollCritical()) {
						targetResult[1] = 1;
					} else {
						targetResult[1] = 0;
						// A non-critical hit deals half damage, and a critical hit keeps the full
						// amount.
						value /= 2;
					}
					targetResult[2] = value;
					targetResult[3] = 1;
				} else {
					targetResult[1] = 0;
					targetResult[2] = 0;
					targetResult[3] = 0;
				}
				//two thirds of the value, at least 1
				targetResult[2] = (targetResult[2] * 2)/3 == 0 ? 1 : (targetResult[2] * 2)/3;
				results[0].addElement(target);
				results[0].addElement(targetResult);
				break;
			}
		}
		return results;
	}
	
	/**
	 * The random roll is split at 40, 80 and 97. Below 40 picks the lowest priority, below 80 the
	 * lowest threat, below 97 the first type-0 sprite, and anything higher a random sprite. Ties
	 * are broken by a coin flip. The list must not be empty, because element 0 is read directly.
	 */
	public final CombatSprite pickTarget(Vector activeSprites) {
		int chance = GameUtils.randomInRange(0, 100);
		if(chance < 40) {//lowest priority
			int targetIndex = 0;
			for(int i = 0; i < activeSprites.size(); i++) {
				CombatSprite curr = (CombatSprite)activeSprites.elementAt(i);
				CombatSprite target = (CombatSprite)activeSprites.elementAt(targetIndex);
				if(target.priority > curr.priority) {
					targetIndex = i;
				//check whether equal
				} else if(target.priority == curr.priority) {
					int choice = GameUtils.randomInRange(0, 1);
					if(choice == 0) {
						targetIndex = i;
					}
				}
			}
			return (CombatSprite)activeSprites.elementAt(targetIndex);
		} else if(chance < 80) {//lowest threat
			int targetIndex = 0;
			for(int i = 0; i < activeSprites.size(); i++) {
				CombatSprite curr = (CombatSprite)activeSprites.elementAt(i);
				CombatSprite target = (CombatSprite)activeSprites.elementAt(targetIndex);
				if(target.threat > curr.threat) {
					targetIndex = i;
				//check whether equal
				} else if(target.threat == curr.threat) {
					int choice = GameUtils.randomInRange(0, 1);
					if(choice == 0) {
						targetIndex = i;
					}
				}
			}
			return (CombatSprite)activeSprites.elementAt(targetIndex);
		} else if(chance < 97) {
			//take the first sprite of type 0 if there is one
			for(int i = 0; i < activeSprites.size(); i++) {
				CombatSprite curr = (CombatSprite)activeSprites.elementAt(i);
				if(curr.type == 0) {
					return curr;
				}
			}
			// If no sprite has type 0, a random one is taken instead.
			return (CombatSprite)activeSprites.elementAt(GameUtils.randomInRange(0, activeSprites.size() - 1));
		} else {
			return (CombatSprite)activeSprites.elementAt(GameUtils.randomInRange(0, activeSprites.size() - 1));
		}	
	}
}
