/*
 * Serves as the base for positioned sprites drawn from a SpriteSheet frame table. The position is
 * an anchor point: draw adds the camera offset and the frame and part offsets to it. The hitbox is
 * centered on posX plus offsetX and ends at posY plus offsetY. Subclasses choose animId through
 * setAction and advance frameIndex and tick in update, and draw reads the current frame from the
 * sheet with those values. Collision helpers test the hitbox against tiles, points and other
 * sprites.
 */
package app.sprite;

import dorverel.Layer.manager.MapView;
import dorverel.Layer.manager.TileLayer;
import dorverel.textio.ResourceReader;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite
{
	public int posX;
	public int posY;
	
	/**
	 * Current frame within the animation and the ticks spent on it, both signed bytes.
	 */
	protected byte frameIndex;
	protected byte tick;
	
	/**
	 * Refreshed from element 4 of the current frame on each draw; 0 draws normally and 2 draws
	 * mirrored.
	 */
	public byte drawMode;
	
	/**
	 * Pixels per update that subclasses pass to move.
	 */
	public int[] velocity = {0, 0};
	public int speed = 5;
	
	public short animId;
	public short actionId;
	
	// Facing direction
	public int facing;
	
	public boolean active;
	
	public SpriteSheet sheet;
	
	/**
	 * Only isOffScreen reads width and height; collision tests use the hitbox fields.
	 */
	public int width = 20;
	public int height = 20;
	public int type = 0;
	
	// Skill sprite image cache
	public static Image[] skillImages;
	
	/**
	 * Hitbox set by setHitBox: horizontal center offset, bottom offset, width and height.
	 */
	public int offsetX;
	public int offsetY;
	public int hitWidth;
	public int hitHeight;
	
	/**
	 * The frameIndex argument is the starting frame, narrowed to a byte.
	 */
	public Sprite(SpriteSheet sheet, int frameIndex, boolean active, int type)
	{
		this.type = type;
		this.sheet = sheet;
		this.frameIndex = (byte)frameIndex;
		this.active = active;
	}
	
	public abstract void setAction(short action, int direction);
	
	public void setPosition(int x, int y)
	{
		this.posX = x;
		this.posY = y;
	}
	
	public void draw(Graphics g)
	{
		if(!this.active)
		{
			return;
		}
		
		// Parts that make up the current frame
		int[][] frameData = this.sheet.frames[SpriteSheet.PART_TABLE][this.sheet.frames[SpriteSheet.ANIMATION_TABLE][this.animId][this.frameIndex][0]];
		
		// Screen position is world position plus the camera offset.
		int screenX = this.posX + MapView.camX;
		int screenY = this.posY + MapView.camY;
		
		this.drawMode = (byte)this.sheet.frames[SpriteSheet.ANIMATION_TABLE][this.animId][this.frameIndex][4];
		
		// Any draw mode other than 0 and 2 draws nothing.
		switch(this.drawMode)
		{
			case 2:
				
				// Mirrored parts extend leftward from the anchor: with frame offset 0, a part at
				// offset 4 with drawn width 10 spans screenX - 14 to screenX - 4.
				int imgWidth = 0;
				
				for(int partIdx = 0; partIdx < frameData.length; ++partIdx)
				{
					int transMode = SpriteSheet.mirrorDirection(frameData[partIdx][3]);
					Image targetImg = null;
					
					// Part ids past the sheet's own images index the shared skill images, so with
					// 30 sheet images part 32 uses skill image 2. The 53 skill images load on
					// first use by any sprite and are shared afterwards.
					if(frameData[partIdx][0] >= this.sheet.images.length)
					{
						int idx = frameData[partIdx][0] - this.sheet.images.length;
						//skill_0.c
						if(Sprite.skillImages == null)
						{
							ResourceReader reader = new ResourceReader();
							Sprite.skillImages = new Image[53];
							reader.loadImages(Sprite.skillImages,  "/dorverel/game/sprite/image/skill_0.c", 0, Sprite.skillImages.length);
						}
						
						targetImg = Sprite.skillImages[idx];
					}
					else
					{
						targetImg = this.sheet.images[frameData[partIdx][0]];
					}
					
					switch(transMode)
					{
						// Transforms 4-7 turn the image by 90 degrees, so its height becomes the drawn width
						case 4:
						case 5:
						case 6:
						case 7:
							imgWidth = targetImg.getHeight();
							break;
							
						default:
							imgWidth = targetImg.getWidth();
					}
					
					g.drawRegion(targetImg, 0, 0, targetImg.getWidth(), targetImg.getHeight(), transMode, screenX - this.sheet.frames[SpriteSheet.ANIMATION_TABLE][this.animId][this.frameIndex][2] - frameData[partIdx][1] - imgWidth, screenY + this.sheet.frames[SpriteSheet.ANIMATION_TABLE][this.animId][this.frameIndex][3] + frameData[partIdx][2], Graphics.TOP | Graphics.LEFT);
				}
				
				break;
				
			case 0:
				
				for(int partIdx = 0; partIdx < frameData.length; ++partIdx)
				{
					Image drawImgRef = null;
					
					if(frameData[partIdx][0] >= this.sheet.images.length)
					{
						int idx = frameData[partIdx][0] - this.sheet.images.length;
						//skill_0.c
						if(Sprite.skillImages == null)
						{
							ResourceReader reader = new ResourceReader();
							Sprite.skillImages = new Image[53];
							reader.loadImages(Sprite.skillImages,  "/dorverel/game/sprite/image/skill_0.c", 0, Sprite.skillImages.length);
						}
						
						drawImgRef = Sprite.skillImages[idx];
					}
					else
					{
						drawImgRef = this.sheet.images[frameData[partIdx][0]];
					}
					
					// A nonzero transform needs drawRegion; transform 0 draws the image as is.
					if(frameData[partIdx][3] != 0)
					{
						g.drawRegion(drawImgRef, 0, 0, drawImgRef.getWidth(), drawImgRef.getHeight(), frameData[partIdx][3], screenX + this.sheet.frames[SpriteSheet.ANIMATION_TABLE][this.animId][this.frameIndex][2] + frameData[partIdx][1], screenY + this.sheet.frames[SpriteSheet.ANIMATION_TABLE][this.animId][this.frameIndex][3] + frameData[partIdx][2], Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						g.drawImage(drawImgRef, screenX + this.sheet.frames[SpriteSheet.ANIMATION_TABLE][this.animId][this.frameIndex][2] + frameData[partIdx][1], screenY + this.sheet.frames[SpriteSheet.ANIMATION_TABLE][this.animId][this.frameIndex][3] + frameData[partIdx][2], Graphics.TOP | Graphics.LEFT);
					}
				}
				
				break;
		}
	}
	
	public abstract Sprite update(MapView mapViewRef, Vector extraRef);
	
	public abstract void release();
	
	public final void move(int dx, int dy)
	{
		this.posX += dx;
		this.posY += dy;
	}
	
	public void onMove(int dx, int dy)
	{
	}
	
	public void onFacing(int facing)
	{
	}
	
	/**
	 * Returns {tile value, row, col} for the first nonzero tile under the hitbox, scanning row by
	 * row, or null. Box edges outside the layer clamp to its first or last row and column.
	 */
	public final int[] findTile(TileLayer tileLayer)
	{
		if(tileLayer == null)
		{
			return null;
		}
		
		int layerLeft = tileLayer.offsetX;
		int layerTop = tileLayer.offsetY;
		int layerRight = layerLeft + tileLayer.getPixelWidth();
		int layerBottom = layerTop + tileLayer.getPixelHeight();
		int tileWidth = tileLayer.tileWidth;
		int tileHeight = tileLayer.tileHeight;
		
		int left = tileLayer.offsetX + this.posX + this.offsetX - this.hitWidth / 2;
		int top = tileLayer.offsetY + this.posY + this.offsetY - this.hitHeight;
		int right = tileLayer.offsetX + this.posX + this.offsetX + this.hitWidth / 2;
		int bottom = tileLayer.offsetY + this.posY + this.offsetY;
		
		int firstCol = 0;
		int firstRow = 0;
		int lastCol = 0;
		int lastRow = 0;
		
		if(left > layerLeft)
		{
			firstCol = (left - layerLeft) / tileWidth;
		}
		
		if(top > layerTop)
		{
			firstRow = (top - layerTop) / tileHeight;
		}
		
		if(right >= layerRight)
		{
			lastCol = tileLayer.cols - 1;
		}
		else
		{
			// Subtracting 1 keeps an exact right edge out of the next column: with tile width 16,
			// right 48 gives column 2, not 3.
			lastCol = (right - 1 - layerLeft) / tileWidth;
		}
		
		if(bottom >= layerBottom)
		{
			lastRow = tileLayer.rows - 1;
		}
		else
		{
			lastRow = (bottom - 1 - layerTop) / tileHeight;
		}
		
		for(int row = firstRow; row <= lastRow; ++row)
		{
			for(int col = firstCol; col <= lastCol; ++col)
			{
				if(tileLayer.tileMap[row][col] > 0)
				{
					return new int[] { tileLayer.tileMap[row][col], row, col };
				}
			}
		}
		
		return null;
	}
	
	// Returns true when the sprite lies outside the 240x320 screen
	public final boolean isOffScreen()
	{
		int x = MapView.camX + this.posX;
		int y = MapView.camY + this.posY;
		
		// Treats the position as bottom center: with width 20, x must lie from 10 to 230 and y
		// from height to 320.
		if(x - this.width / 2 >= 0 && x <= 240 - this.width / 2)
		{
			if(y - this.height >= 0 && y <= 320)
			{
				return false;
			}
			
			return true;
		}
		
		return true;
	}
	
	public final boolean hitTest(int[] rect)
	{
		if(!this.active)
		{
			return false;
		}
		
		// Only the position point is tested, with exclusive edges; rect is {x, y, width, height}.
		if(this.posX > rect[0] && this.posX < rect[0] + rect[2] && this.posY > rect[1] && this.posY < rect[1] + rect[3])
		{
			return true;
		}
		
		return false;
	}
	
	public final void setHitBox(int offsetX, int offsetY, int width, int height)
	{
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		// Collision box width
		this.hitWidth = width; 
		//Collision box height
		this.hitHeight = height;
	}
	
	public final boolean collidesWith(Sprite other)
	{
		if(!other.active || !this.active)
		{
			return false;
		}
		
		// Boxes are {left, top, right, bottom}; the bottom works out to posY + offsetY.
		int[] rect1 = {
			other.posX + other.offsetX - other.hitWidth / 2,
			other.posY + other.offsetY - other.hitHeight,
			other.posX + other.offsetX - other.hitWidth / 2 + other.hitWidth,
			other.posY + other.offsetY - other.hitHeight + other.hitHeight
		};
		
		int[] rect2 = {
			this.posX + this.offsetX - this.hitWidth / 2, 
			this.posY + this.offsetY - this.hitHeight, 
			this.posX + this.offsetX - this.hitWidth / 2 + this.hitWidth,
			this.posY + this.offsetY - this.hitHeight + this.hitHeight
		};
		
		return Sprite.overlaps(rect1, rect2);
	}
	
	protected static final boolean overlaps(int[] rect1, int[] rect2)
	{
		// Rectangles whose edges only touch count as overlapping, since each rejection test is
		// strict.
		if(rect1[0] > rect2[2])
		{
			return false;
		}
		
		if(rect1[2] < rect2[0])
		{
			return false;
		}
		
		if(rect1[1] > rect2[3])
		{
			return false;
		}
		
		if(rect1[3] < rect2[1])
		{
			return false;
		}
		
		return true;
	}
}
