/*
 * Combat sprite built from a map ActionSprite that resolves commands. The constructor sets five
 * command-enable flags from the source sprite. resolveAction turns a command into result Vectors:
 * type 1 is a basic attack on one target from chooseTarget, and type 2 applies the first matching
 * skill to the targets that skill selects. Each Vector holds a target followed by its int result
 * array. Any other command type returns null.
 */
package app.sprite;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import dorverel.Tools.GameUtils;

public final class TargetingSprite extends CombatSprite {

	// Command enables of the five-slot battle menu
	public int[] flags;
	public boolean autoTarget;

	public TargetingSprite(ActionSprite source, Image portrait) {
		super(source.sheet, 0, true, source.type, portrait);
		// The source sprite is kept as owner before initFrom copies its state.
		owner = source;
		initFrom(source, 0);
		flags = new int[5];
		autoTarget = source.active;
		type = source.type;
		if(autoTarget) {
			flags[0] = 1;
		} else {
			flags[0] = 0;
		}
		flags[1] = 1;
		// Tested after initFrom, so flags[2] is set only when the effects list left by initFrom is
		// non-empty.
		if(effects != null && effects.size() > 0) {
			flags[2] = 1;
		}
		flags[3] = 1;
		// Only source type 0 enables slot 4.
		if(source.type == 0) {
			flags[4] = 1;
		} else if(source.type == 1) {
			flags[4] = 0;
		} else {
			flags[4] = 0;
		}
		actionFrames = source.actionFrames;
	}

	/** ACTION TYPES:
	1: basic attack
	2: skill**/
	public final Vector[] resolveAction(Vector targets, int[] command) {
		Vector[] results = null;
		int actionType = command[0];
		if(actionType == 1) {
			results = new Vector[1];
			results[0] = new Vector(0, 1);
			CombatSprite target = chooseTarget(type, targets);
			boolean hit = rollHit(target, 1);
			// Layout: [0] action 1, [1] critical flag, [2] amount, [3] hit flag.
			int[] targetResult = new int[4];
			targetResult[0] = 1;
			if(hit) {
				int value = damageFor(target, 1);
				// The damage is tripled, and a critical doubles it again: 5 becomes 15, then 30.
				value *= 3;
				if(rollCritical()) {
					targetResult[1] = 1;
					value *= 2;
				} else {
					targetResult[1] = 0;
				}
				targetResult[2] = value;
				targetResult[3] = 1;
			} else {
				targetResult[1] = 0;
				targetResult[2] = 0;
				targetResult[3] = 0;
			}
			results[0].addElement(target);
			results[0].addElement(targetResult);
		} else if(actionType == 2) {
			SpriteEffect skill = null;
			for(int i = 0; i < effects.size(); i++) {
				SpriteEffect effect = (SpriteEffect)effects.elementAt(i);
				// The first skill whose effectType % 3 equals command[1] is used, so command[1] must
				// match one of the skills.
				if(command[1] == (effect.effectType % 3)) {
					skill = effect;
					break;
				}
			}
			CombatSprite[] chosen = skill.selectTargets(targets);
			// One result Vector is created for each target the skill selects.
			results = new Vector[chosen.length];
			for(int i = 0; i < results.length; i++) {
				results[i] = new Vector(0, 1);
			}
			for(int i = 0; i < chosen.length; i++) {
				CombatSprite target = chosen[i];
				// Skill results have three ints: [0] action 2, [1] amount, [2] hit flag. They have
				// no critical slot.
				int[] targetResult = new int[3];
				boolean hit = rollHit(target, 2);
				targetResult[0] = 2;
				if(hit) {
					// The damage is tripled before the skill scales it by its type.
					targetResult[1] = skill.scaleByType(damageFor(target, 2) * 3);
					targetResult[2] = 1;
				} else {
					targetResult[1] = 0;
					targetResult[2] = 0;
				}
				results[i].addElement(target);
				results[i].addElement(targetResult);
			}
		}
		return results;
	}

	/**
	 * Builds the active, living targets and chooses one from them. Type 0 takes the highest threat
	 * below 60, the highest priority below 90, and a random sprite otherwise. Type 1 takes the
	 * highest threat below 70, the lowest priority below 95, and a random sprite otherwise. Any
	 * other type returns the first candidate.
	 */
	private CombatSprite chooseTarget(int spriteType, Vector targets) {
		int chance = GameUtils.randomInRange(0, 100);
		int targetIndex = 0;
		Vector activeSprites = new Vector(0, 1);
		for(int i = 0; i < targets.size(); i++) {
			CombatSprite sprite;
			if(!(sprite = (CombatSprite)targets.elementAt(i)).dead && sprite.active) {
				activeSprites.addElement(sprite);
			}
		}
		if(spriteType == 0) {
			if(chance < 60) {//threat most likely, then priority, last random
				// The scan starts at 1 because element 0 is the initial candidate. On a tie, a
				// coin flip decides whether the later sprite replaces it.
				for(int i = 1; i < activeSprites.size(); i++) {
					if(((CombatSprite)activeSprites.elementAt(i)).threat > ((CombatSprite)activeSprites.elementAt(targetIndex)).threat) {
						targetIndex = i;
					//check whether equal
					} else if(((CombatSprite)activeSprites.elementAt(i)).threat == ((CombatSprite)activeSprites.elementAt(targetIndex)).threat) {
						int choice = GameUtils.randomInRange(0, 1);
						if(choice == 0) {
							targetIndex = i;
						}
					}
				}
			} else if(chance < 90) {
				//priority is the second to choose from
				for(int i = 1; i < activeSprites.size(); i++) {
					if(((CombatSprite)activeSprites.elementAt(i)).priority > ((CombatSprite)activeSprites.elementAt(targetIndex)).priority) {
						targetIndex = i;
					//equal case
					} else if(((CombatSprite)activeSprites.elementAt(i)).priority == ((CombatSprite)activeSprites.elementAt(targetIndex)).priority) {
						int choice = GameUtils.randomInRange(0, 1);
						if(choice == 0) {
							targetIndex = i;
						}
					}
				}
			} else {
				targetIndex = GameUtils.randomInRange(0, activeSprites.size() - 1);
			}	
		} else if(spriteType == 1) {
			if(chance < 70) {
				//highest threat if can
				for(int i = 1; i < activeSprites.size(); i++) {
					if(((CombatSprite)activeSprites.elementAt(i)).threat > ((CombatSprite)activeSprites.elementAt(targetIndex)).threat) {
						targetIndex = i;
					//check whether equal
					} else if(((CombatSprite)activeSprites.elementAt(i)).threat == ((CombatSprite)activeSprites.elementAt(targetIndex)).threat) {
						int choice = GameUtils.randomInRange(0, 1);
						if(choice == 0) {
							targetIndex = i;
						}
					}	
				}
			} else if(chance < 95) {
				for(int i = 1; i < activeSprites.size(); i++) {
					// Unlike type 0, this branch prefers the lowest priority.
					if(((CombatSprite)activeSprites.elementAt(i)).priority < ((CombatSprite)activeSprites.elementAt(targetIndex)).priority) {
						targetIndex = i;
					} else if(((CombatSprite)activeSprites.elementAt(i)).priority == ((CombatSprite)activeSprites.elementAt(targetIndex)).priority) {
						int choice = GameUtils.randomInRange(0, 1);
						if(choice == 0) {
							targetIndex = i;
						}
					}
				}
			} else {
				// The list must be non-empty, because element targetIndex is read at the end.
				targetIndex = GameUtils.randomInRange(0, activeSprites.size() - 1);
			}
		}
		return (CombatSprite)activeSprites.elementAt(targetIndex);
	}
}
