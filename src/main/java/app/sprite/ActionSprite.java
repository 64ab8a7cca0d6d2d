/*
 * Runs a sprite that plays an animation chosen by action and direction and moves by a velocity
 * vector. setAction looks up the animation id in actionFrames by action and facing and restarts it
 * at frame 0. For actions 0 and 1 it also sets velocity through onMove or onFacing. Each update
 * first advances the animation with tickAnimation, then applyVelocity shifts the position by
 * velocity. The stat, equipment and effect fields are only stored here.
 */
package app.sprite;

import dorverel.Layer.manager.MapView;
import dorverel.Obj.data.SpriteFrameTable;
import dorverel.Tools.GameUtils;
import game.prop.Prop;

import java.util.Vector;

public class ActionSprite extends Sprite
{
	public String label = null;
	public int nameId = -1;
	
	public Vector effects;
	
	// Animation ids indexed by [action][direction]
	public short[][] actionFrames;
	
	public int mana;
	public int exp;
	public int level;
	public int statD;
	public int statE;
	public int statF;
	public int statG;
	public int statH;
	
	public Prop[] equipment;
	
	public int health;
	public int[] params;
	
	public boolean locked = false;
	/**
	 * Replacement sheet applied by action 1003, which then clears it, so each assigned sheet is
	 * swapped in at most once.
	 */
	public SpriteSheet altSheet;
	/**
	 * Facing that PlayerSprite turns back to when the hero leaves its area.
	 */
	public int defaultDir;
	/**
	 * Row of SpriteFrameTable loaded into actionFrames when altSheet is swapped in.
	 */
	public int sheetIdx;
	
	public ActionSprite(SpriteSheet sheet, int frameIndex, boolean active, int type, int extra)
	{
		super(sheet, frameIndex, active, type);
	}
	
	public final void tickAnimation()
	{
		// Element 1 of each frame is its duration in ticks, so with durations {2, 3} the frame
		// changes after tick 2 and again after tick 5.
		int frameChainLen = this.sheet.frames[SpriteSheet.ANIMATION_TABLE][this.animId].length; 
		
		this.tick = (byte)(this.tick + 1);
		
		// Advance to the next frame once its duration has passed
		if(this.tick >= this.sheet.frames[SpriteSheet.ANIMATION_TABLE][this.animId][this.frameIndex][1])
		{
			this.tick = 0;
			this.frameIndex = (byte)(this.frameIndex + 1);
		}
		
		// Past the last frame the animation loops back to 0, while action 8 plays once and hides
		// the sprite as it wraps.
		if(this.frameIndex >= frameChainLen)
		{
			switch(this.actionId)
			{
				case 8: // Completed animation cycle - deactivate
					this.active = false;
					break;
			}
			
			this.frameIndex = 0;
		}
	}
	
	public final Sprite update(MapView mapViewRef, Vector extraRef)
	{
		this.tickAnimation();
		// Here applyVelocity adds velocity to the position on every update, so a sprite walking
		// with facing 3 at speed 5 moves 5 pixels right each time.
		this.applyVelocity(extraRef);
		return null;
	}
	
	public Sprite applyVelocity(Vector extraRef)
	{
		this.move(this.velocity[0], this.velocity[1]);
		return null;
	}
	
	public void onFrame(int frameIndex)
	{
	}
	
	/**
	 * Actions 0 and 1 start standing or walking velocity. 1001 and 1002 show and hide the sprite.
	 * 1003 swaps in altSheet and reloads frames for sheetIdx. Other ids only change the
	 * animation. An out-of-range direction becomes 0.
	 */
	public final void setAction(short actionId, int direction)
	{
		switch(actionId)
		{
			case 0: 
			{
				// An action with no frame table row, or with an empty row, is ignored and the
				// current animation keeps running.
				if(actionId < this.actionFrames.length && this.actionFrames[actionId].length > 0)
				{
					if(direction < this.actionFrames[actionId].length)
					{
						this.facing = direction;
					}
					else
					{
						this.facing = 0;
					}
					
					this.actionId = actionId;
					this.animId = this.actionFrames[actionId][this.facing];
					this.frameIndex = 0;
					
					// Standing zeroes velocity but keeps the facing, because onMove(0, 0) matches
					// no direction branch.
					if(actionId == 0)
					{
						// Stand animation - no acceleration
						this.onMove(0, 0);
					}
					else if(actionId == 1)
					{
						// Walk animation set - direction-based velocity
						this.onFacing(this.facing);
					}
					
					return;
				}
				
				break;
			}
			
			case 1:
			{
				// Walking sets velocity from the chosen facing, so setAction(1, 2) moves the
				// sprite left by speed each update.
				if(actionId < this.actionFrames.length && this.actionFrames[actionId].length > 0)
				{
					if(direction < this.actionFrames[actionId].length)
					{
						this.facing = direction;
					}
					else
					{
						this.facing = 0;
					}
					
					this.actionId = actionId;
					this.animId = this.actionFrames[actionId][this.facing];
					this.frameIndex = 0;
					
					if(actionId == 0)
					{
						// Direction facing
						this.onMove(0, 0);
					}
					else if(actionId == 1)
					{
						// Direction - velocity
						this.onFacing(this.facing);
					}
					
					return;
				}
				
				break;
			}
			
			case 1001:
				this.active = true;
				break;
				
			case 1002:
				this.active = false;
				break;
				
			case 1003:
				// animId and frameIndex are kept, so the new table only takes effect at the next
				// setAction.
				if(this.altSheet != null)
				{
					this.sheet = this.altSheet;
					this.actionFrames = new SpriteFrameTable().frames[this.sheetIdx];
					this.altSheet = null;
				}
				
				break;
				
			default:
				if(actionId < this.actionFrames.length && this.actionFrames[actionId].length != 0)
				{
					// This branch also rejects negative directions and falls back to facing 0.
					if(direction < this.actionFrames[actionId].length && direction >= 0)
					{
						this.facing = direction;
					}
					else
					{
						this.facing = 0;
					}
					
					this.actionId = actionId;
					this.animId = this.actionFrames[actionId][this.facing];
					this.frameIndex = 0;
					return;
				}
				else if(this.type == 0 && actionId == 13)
				{
					this.setAction((short)0, 1);
					return;
				}
		}
	}
	
	/**
	 * Horizontal movement decides the facing first, so dx -1 with dy 1 faces 2. With both zero the
	 * facing stays unchanged and velocity becomes zero.
	 */
	public final void onMove(int dx, int dy)
	{
		if(dx < 0)
		{
			this.facing = 2;
		}
		else if(dx > 0)
		{
			this.facing = 3;
		}
		else if(dy < 0)
		{
			this.facing = 0;
		}
		else if(dy > 0)
		{
			this.facing = 1;
		}
		
		// Velocity is the unit step scaled by speed, so dx 1 at speed 5 gives 5 pixels per update.
		this.velocity[0] = dx * this.speed;
		this.velocity[1] = dy * this.speed;
	}
	
	/**
	 * Facing 0 is up (negative y), 1 down, 2 left and 3 right, and any other value leaves velocity
	 * unchanged.
	 */
	public final void onFacing(int facing)
	{
		if(facing == 0)
		{
			this.velocity[0] = 0;
			this.velocity[1] = -this.speed;
		}
		else if(facing == 1)
		{
			this.velocity[0] = 0;
			this.velocity[1] = this.speed;
		}
		else if(facing == 2)
		{
			this.velocity[1] = 0;
			this.velocity[0] = -this.speed;
		}
		else if(facing == 3)
		{
			this.velocity[1] = 0;
			this.velocity[0] = this.speed;
		}
	}
	
	public void setHitBoxFromString(String value)
	{
		// Needs at least four '|'-separated integers, taken in order as hitbox offsetX, offsetY,
		// width and height.
		int[] arrayValue = GameUtils.splitInts(value, '|');
		this.setHitBox(arrayValue[0], arrayValue[1], arrayValue[2], arrayValue[3]);
	}
	
	public final void release()
	{
	}
}
