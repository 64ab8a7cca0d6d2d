package app.sprite;

import dorverel.Layer.manager.MapView;

import java.util.Vector;

public class AnimatedSprite extends Sprite
{
	public AnimatedSprite(SpriteSheet scene, int frameIndex, boolean active, int type)
	{
		super(scene, frameIndex, active, type);
	}
	
	/**
	 * Loops the current animation forever. No action ends or raises a flag on the last frame.
	 */
	public void advanceFrame()
	{
		int totalFrame = this.scene.frames[SpriteSheet.DIR_DOWN][this.animId].length;
		
		this.tick = (byte)(this.tick + 1);
		
		if(this.tick >= this.scene.frames[SpriteSheet.DIR_DOWN][this.animId][this.frameIndex][1])
		{
			this.tick = 0;
			this.frameIndex = (byte)(this.frameIndex + 1);
		}
		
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
	
	/**
	 * Actions are ignored, so animId and frameIndex stay as set.
	 */
	public void setAction(short actionId, int direction)
	{
	}
	
	public void release()
	{
	}
}
