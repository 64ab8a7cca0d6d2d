/*
 * Loops a sprite's current animation forever without moving it; update only advances frames by
 * their tick durations, and setAction and release do nothing.
 */
package app.sprite;

import dorverel.Layer.manager.MapView;

import java.util.Vector;

public class AnimatedSprite extends Sprite
{
	public AnimatedSprite(SpriteSheet sheet, int frameIndex, boolean active, int type)
	{
		super(sheet, frameIndex, active, type);
	}
	
	public void advanceFrame()
	{
		int totalFrame = this.sheet.frames[SpriteSheet.ANIMATION_TABLE][this.animId].length;
		
		this.tick = (byte)(this.tick + 1);
		
		if(this.tick >= this.sheet.frames[SpriteSheet.ANIMATION_TABLE][this.animId][this.frameIndex][1])
		{
			this.tick = 0;
			this.frameIndex = (byte)(this.frameIndex + 1);
		}
		
		// Past the last frame it restarts at 0, with no end-of-cycle action.
		if(this.frameIndex >= totalFrame)
		{
			this.frameIndex = 0;
		}
	}
	
	public Sprite update(MapView mapViewRef, Vector extraRef)
	{
		this.advanceFrame();
		return null;
	}
	
	public void setAction(short actionId, int direction)
	{
	}
	
	public void release()
	{
	}
}
