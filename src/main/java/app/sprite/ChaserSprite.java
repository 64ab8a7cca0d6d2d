package app.sprite;

import java.util.Vector;

import dorverel.Obj.data.SpriteFrameTable;
import dorverel.Tools.GameUtils;
import dorverel.textio.PropertyTable;
import app.shop.ShopMenu;

public final class ChaserSprite extends ActionSprite {

	/** 
	 * Each direction has a unique number indicator
	 * 0: up
	 * 1: down
	 * 2: left
	 * 3: right
	 **/

	public int aggroRange = 40;

	public int chaseSpeed = 7;

	public int walkSpeed = 4;

	public int STATE_IDLE = 0;
	public int STATE_ALERT = 1;
	public int STATE_RETURN = 3;

	public long returnTimer = 0;

	public int state;

	//the bounds that decide how the chaser moves
	public int boundsLeft;
	public int boundsTop;
	public int boundsRight;
	public int boundsBottom;

	//the tile location where the chaser is set
	int spawnX;
	int spawnY;
	int spawnDirection;

	private int[] toTarget = new int[]{0, 0};
	private int[] target = new int[]{0, 0};
	//this indicates how much distance remains to move
	private int chaseRemaining;

	public ChaserSprite(SpriteSheet sheet, PropertyTable actionTable, int frameIndex, boolean active, int type, int sceneIndex) {
		super(sheet, frameIndex, active, type, sceneIndex);
		SpriteFrameTable table = new SpriteFrameTable();
		actionFrames = table.frames[actionTable.getInt("act")];
		speed = walkSpeed;
		state = STATE_IDLE;
		setBoundsFromString(actionTable.getString("col"));
		nameId = actionTable.getInt("nameID");
	}

	public final void setSpawn(int x, int y, int direction) {
		this.posX = x;
		this.posY = y;
		spawnX = this.posX;
		spawnY = this.posY;
		System.out.println("recX = " + spawnX);
		System.out.println("recY = " + spawnY);
		spawnDirection = direction;
	}

	public final void setBoundsFromString(String string) {
		int[] bounds = GameUtils.splitInts(string, '|');
		// Width and height of the hit box are each padded by 20.
		setHitBox(bounds[0], bounds[1], bounds[2] + 20, bounds[3] + 20);
	}

	public final void setBounds(int[] bounds) {
		boundsLeft = bounds[0];
		boundsTop = bounds[1];
		boundsRight = bounds[2];
		boundsBottom = bounds[3];
	}

	//must adhere to three states: idle, alert, return
	public final Sprite applyVelocity(Vector heros) {
		// Owning both shop items sends an alerted chaser into the return state.
		if(ShopMenu.stealthBought && ShopMenu.unlockAllBought && state == STATE_ALERT) {
			state = STATE_RETURN;
			returnTimer = System.currentTimeMillis();
		}
		if(state == STATE_IDLE) {
			// The step is taken first and undone when it leaves the bounds.
			this.move(velocity[0], velocity[1]);
			boolean inside = hitTest(new int[]{boundsLeft, boundsTop, boundsRight, boundsBottom});
			if(!inside) {
				this.move(-(velocity[0]), -(velocity[1]));
				//turn around when leaving the bounds
				setAction(actionId, oppositeFacing());
			}
			//only the first hero of the team is checked
			if(!((ShopMenu.stealthBought && ShopMenu.unlockAllBought)) && heros != null) {
				// heros must hold at least one hero here and in the alert state.
				HeroSprite hero = (HeroSprite)heros.elementAt(0);
				// E.g. an offset of (30, 40) gives a distance of 50, outside the default range of
				// 40.
				int distance = GameUtils.integerSqrt((hero.posX - this.posX) * (hero.posX - this.posX) + (hero.posY - this.posY) * (hero.posY - this.posY));
				if(distance <= aggroRange) {
					//the speed is modified
					this.speed = chaseSpeed;
					moveToward(hero.posX, hero.posY);
					state = STATE_ALERT;
				}
			}
		} else if(state == STATE_ALERT) {
			if(stepTowardTarget() != 1) {
				//once the state has been set to alert, the real target cannot be changed anymore
				HeroSprite hero = (HeroSprite)heros.elementAt(0);
				moveToward(hero.posX, hero.posY);
			}
		} else if(state == STATE_RETURN) {
			long current = System.currentTimeMillis();
			//wait for one min to return
			if((current - returnTimer) > 60000) {
				returnTimer = 0;
				active = true;
				posX = spawnX;
				posY = spawnY;
				System.out.println("x =  " + posX);
				System.out.println("y =  " + posY);
				state = STATE_IDLE;
				speed = walkSpeed;
				setAction((short)1, spawnDirection);
			}
		}
		return null;
	}

	/**
	 * Returns the opposite of facing; an unknown facing gives 0.
	 */
	public final int oppositeFacing() {
		if(this.facing == 1) {
			return 0;
		} else if(this.facing == 0) {
			return 1;
		} else if(this.facing == 2) {
			return 3;
		} else if(this.facing == 3) {
			return 2;
		}
		return 0;
	}

	/** 
	 * Aims at a new target point; aiming at the same point twice is ignored
	 */
	public final void moveToward(int targetX, int targetY) {
		//switch direction
		if(posX > targetX) {
			setAction((short)1, 2);
		} else if(posX < targetX) {
			setAction((short)1, 3);
		}
		//identical with last request?
		if(targetX == target[0] && targetY == target[1]) { 
			return;
		}
		target[0] = targetX;
		target[1] = targetY;
		toTarget[0] = target[0] - posX;
		toTarget[1] = target[1] - posY;
		// E.g. an offset of (30, 40) gives 50.
		chaseRemaining = GameUtils.integerSqrt(toTarget[0] * toTarget[0] + toTarget[1] * toTarget[1]);
	}
	//1: moving
	//0: goal reached
	//-1: nothing to chase
	public final int stepTowardTarget() {
		if(chaseRemaining == 0) {
			return -1;
		}
		int[] movement = new int[]{0, 0};
		toTarget[0] = target[0] - posX;
		toTarget[1] = target[1] - posY;
		// The step is the offset scaled by speed / remaining and truncated: (30, 40) with 50 left
		// and speed 7 gives (4, 5), leaving 43.
		movement[1] = (toTarget[1] * speed)/chaseRemaining;
		movement[0] = (toTarget[0] * speed)/chaseRemaining;
		chaseRemaining -= speed;
		//the step would pass the target, so jump onto it
		if(chaseRemaining <= 0 || (target[0] - posX) * (target[0] - posX - movement[0]) < 0 || (target[1] - posY) * (target[1] - posY - movement[1]) < 0) {
			chaseRemaining = 0;
			this.move(target[0] - posX, target[1] - posY);//just make the final step
			return 0;
		}
		this.move(movement[0], movement[1]);
		
		if(target[0] == posX && target[1] == posY) {
			chaseRemaining = 0;
			return 0;
		}
		return 1;
	}
}
