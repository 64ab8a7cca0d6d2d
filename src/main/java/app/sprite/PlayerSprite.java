/*
 * Builds a sprite from a property table that turns to face the hero when the hero comes near. The
 * constructor takes its hitbox from the "col" value, its action frame row from "act" and its name
 * id from "nameID". Each advance ticks the animation, then checks element 0 of the passed vector,
 * which must be the hero. When the hero is outside the area, the sprite turns back to defaultDir.
 * advance does not move the sprite.
 */
package app.sprite;

import dorverel.Layer.manager.MapView;
import dorverel.Obj.data.SpriteFrameTable;
import dorverel.textio.PropertyTable;

import java.util.Vector;

public final class PlayerSprite extends ActionSprite
{
	/**
	 * Area tested against the hero: left and up distances, then width and height, so a sprite at
	 * (100, 200) checks x strictly between 80 and 120 and y strictly between 155 and 217.
	 */
	public int[] hitBox = {20, 45, 40, 62};
	public int lastTile = -1;
	// Talk id from the npc grid, -1 = no talk
	public int talkId = -1;
	
	public PlayerSprite(SpriteSheet sheet, PropertyTable table, int frameIndex, boolean active, int type, int extra, int direction)
	{
		super(sheet, frameIndex, active, type, extra);
		this.defaultDir = direction;
		this.setHitBoxFromString(table.getString("col"));
		
		this.actionFrames = new SpriteFrameTable().frames[table.getInt("act")];
		this.nameId = table.getInt("nameID");
	}
	
	public final Sprite advance(MapView mapViewRef, Vector extraRef)
	{
		this.tickAnimation();
		
		// Turn towards the hero when it is close
		this.checkHeroContact(extraRef);
		
		return null;
	}
	
	public final Sprite checkHeroContact(Vector extraRef)
	{
		if(!this.active)
		{
			// Inactive sprite, skip collision check
			return null;
		}
		
		HeroSprite hero = null;
		
		hero = (HeroSprite)extraRef.elementAt(0);
		
		if(hero != null && hero.active)
		{
			// Is the hero inside the area around this sprite
			if(hero.hitTest(new int[] {this.posX - this.hitBox[0], this.posY - this.hitBox[1], this.hitBox[2], this.hitBox[3]}))
			{
				// The sprite turns toward the hero along the axis the hero is facing. The facing
				// checks skip setAction when already facing that way, which would otherwise
				// restart the animation every tick.
				if(hero.facing == 1)
				{
					if(this.posY >= hero.posY)
					{
						if(this.facing != 0)
						{
							this.setAction(this.actionId, 0);
						}
					}
					else if(this.facing != 1)
					{
						this.setAction(this.actionId, 1);
					}
				}
				else if(hero.facing == 0)
				{
					if(this.posY <= hero.posY)
					{
						if(this.facing != 1)
						{
							this.setAction(this.actionId, 1);
						}
					}
					else if(this.facing != 0)
					{
						this.setAction(this.actionId, 0);
					}
				}
				else if(hero.facing == 3)
				{
					if(this.posX >= hero.posX)
					{
						if(this.facing != 2)
						{
							this.setAction(this.actionId, 2);
						}
					}
					else if(this.facing != 3)
					{
						this.setAction(this.actionId, 3);
					}
				}
				else if(hero.facing == 2)
				{
					if(this.posX <= hero.posX)
					{
						if(this.facing != 3)
						{
							this.setAction(this.actionId, 3);
						}
					}
					else if(this.facing != 2)
					{
						this.setAction(this.actionId, 2);
					}
				}
			}
			else if(this.facing != this.defaultDir)
			{
				this.setAction(this.actionId, this.defaultDir);
			}
		}
		
		return null;
	}
}
