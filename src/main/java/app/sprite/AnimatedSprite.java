package app.sprite;

import dorverel.Layer.manager.MapView;

import java.util.Vector;

public class AnimatedSprite extends Sprite
{
	public AnimatedSprite(SpriteSheet scene, int type, boolean active, int frameSet)
	{
		super(scene, type, active, frameSet);
	}
	
	/**
	 * Loops the current animation forever. No action ends or raises a flag on the last frame.
	 */
	public void advanceFrame()
	{
		int totalFrame = this.scene.frames[SpriteSheet.DIR_DOWN][(int)this.animId].length;
		
		this.tick = (byte)(this.tick + 1);
		
		if(this.tick >= this.scene.frames[SpriteSheet.DIR_DOWN][(int)this.animId][(int)this.frameIndex][1])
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
	public void setAction(short actionId, int action)
	{
	}
	
	public void release()
	{
	}
}
