/*
 * Draws a non-interactive animated sprite at a map position shifted by the camera, and skips
 * drawing when its box misses the screen. Drawing looks up the current frame of animation animId
 * in the sheet's animation table, then draws each image piece listed for that frame in the part
 * table. Mode 0 draws the pieces plainly, mode 2 draws them mirrored horizontally, and any other
 * mode draws nothing. update and setAction do nothing and update returns null, so the sprite moves
 * only through setPosition.
 */
package app.sprite;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import dorverel.Layer.manager.MapView;

public final class EffectSprite extends AnimatedSprite {
	/** size of the box used for the screen check **/
	public int boxWidth;
	public int boxHeight;

	public EffectSprite(SpriteSheet sheet, int frameIndex, boolean autoDraw) {
		// Sets active at once, so draw shows the effect as soon as it is on screen.
		super(sheet, frameIndex, autoDraw, 4);
		active = true;
	}
	public final void resetActionState() {
		
	}
	public final Sprite update(MapView mapView, Vector addCollisionSprite) {
		return null;
	}
	public final void setOffset(int[] offset) {
		// offset[0] becomes the box width and offset[1] the box height; isOnScreen uses both.
		this.boxWidth = offset[0];
		this.boxHeight = offset[1];
	}
	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}
	//checks the sprite's box, shifted by the camera, against the 240x320 screen
	public final boolean isOnScreen() {
		int screenX = posX + MapView.camX;
		int screenY = posY + MapView.camY;
		// The box extends upward from the position, so posY is its bottom edge: a camera-shifted
		// position of (100, 50) with a 20x30 box gives [100, 20, 120, 50].
		int[] box = new int[]{screenX, screenY - boxHeight, screenX + boxWidth, screenY};
		int[] screen = new int[]{0, 0, 240, 320};
		return overlaps(box, screen);
	}
	public final void draw(Graphics g) {
		if(!isOnScreen()) {
			return;
		}
		// Checked after the screen test, so an inactive sprite draws nothing even when it is on
		// screen.
		if((this.active)) {
			// A frame entry holds [0] an index into the piece lists in frames[PART_TABLE], [2] and [3]
			// the frame offset, and [4] the render mode. Each piece holds [0] image index, [1] and
			// [2] offset, [3] transform.
			int[][] parts = this.sheet.frames[SpriteSheet.PART_TABLE][this.sheet.frames[SpriteSheet.ANIMATION_TABLE][this.animId][this.frameIndex][0]];
			int x = this.posX + MapView.camX;
			int y = this.posY + MapView.camY;
			this.drawMode = (byte)this.sheet.frames[SpriteSheet.ANIMATION_TABLE][animId][frameIndex][4];
			switch(drawMode) {
			case 0:
				for(int i = 0; i < parts.length; i++) {
					//pieces without a transform are drawn directly
					if(parts[i][3] == 0) {
						// Each piece lands at the camera-shifted position plus the frame offset
						// plus the piece offset.
						g.drawImage(sheet.images[parts[i][0]], x + sheet.frames[SpriteSheet.ANIMATION_TABLE][animId][frameIndex][2] + parts[i][1], 
								y + sheet.frames[SpriteSheet.ANIMATION_TABLE][animId][frameIndex][3] + parts[i][2], 
								Graphics.TOP | Graphics.LEFT);
					} else {
						// Pieces with a transform are drawn as the whole image, with that
						// transform applied.
						g.drawRegion(sheet.images[parts[i][0]], 0, 0, sheet.images[parts[i][0]].getWidth(), sheet.images[parts[i][0]].getHeight(), parts[i][3], x + sheet.frames[SpriteSheet.ANIMATION_TABLE][animId][frameIndex][2] + parts[i][1], 
								y + sheet.frames[SpriteSheet.ANIMATION_TABLE][animId][frameIndex][3] + parts[i][2], 
								Graphics.TOP | Graphics.LEFT);
					}
				}
				return;
			case 2:
				//mirrored horizontally
				int widthShift = 0;
				int heightShift = 0;
				for(int i = 0; i < parts.length; i++) {
					// Turns the piece's transform into its mirrored counterpart, so that the image
					// itself is also flipped.
					int mode = SpriteSheet.mirrorDirection(parts[i][3]);
					// Transforms 4 to 7 rotate the image by a quarter turn, so its drawn width is
					// the image height. Subtracting that drawn width puts the right edge at the
					// mirrored point: with x 100, frame offset 5, piece offset 10 and width 16,
					// the left edge is 69 and the right edge is 85.
					switch(mode) {
						case 4 :
						case 5 :
						case 6 :
						case 7 : 
								widthShift = sheet.images[parts[i][0]].getHeight();
								break;
						default : widthShift = sheet.images[parts[i][0]].getWidth();
					}
					g.drawRegion(sheet.images[parts[i][0]], 0, 0, sheet.images[parts[i][0]].getWidth(), sheet.images[parts[i][0]].getHeight(), mode, x - sheet.frames[SpriteSheet.ANIMATION_TABLE][animId][frameIndex][2] - parts[i][1] - widthShift, 
							y + sheet.frames[SpriteSheet.ANIMATION_TABLE][animId][frameIndex][3] + parts[i][2], 
							Graphics.TOP | Graphics.LEFT);
				}
				break;
			default: 
				break;
			}
		}
	}
	//setting the direction
	public final void setDirection(int direction) {
		// The direction is used directly as the animation index that draw reads.
		this.animId = (short)direction;
	}
	public final void setAction(short actionId, int direction) {
		
	}
}
