/*
 * Holds a sprite's images together with its frame tables. frames[PART_TABLE] holds the part sets,
 * each a list of image pieces. frames[ANIMATION_TABLE] holds the animations, whose frame entries
 * point into the part sets. frames[2] holds the image count. The file-reading constructors expect
 * this row layout: row 1 is the image count, row 2 the part-set count, then one matrix per row,
 * then the animation count and its matrices.
 */
package app.sprite;

import javax.microedition.lcdui.Image;

import dorverel.Tools.GameUtils;
import dorverel.textio.ResourceReader;

public final class SpriteSheet {
	//indices into frames
	public static int PART_TABLE = 0;
	public static int ANIMATION_TABLE = 1;
	public Image[] images;
	/** frames[0] and frames[1] are the two frame tables read from the sheet file,
	 * frames[2][0][0][0] holds the number of images **/
	private int[][][] partSets;
	private int[][][] animations;
	public int[][][][] frames;
	/**
	 * Replaces each image with its GameUtils.tintImage result for the given alpha.
	 */
	public final void scaleImages(int alpha) {
		for(int i = 0; i < images.length; i++) {
			images[i] = GameUtils.tintImage(images[i], alpha);
		}
	}
	public SpriteSheet(String filepath, Image[] images) {
		// The images come from the caller, and their number is not compared with imageNum.
		this.images = images;
		ResourceReader reader = new ResourceReader();
		//first, images
		int[] imageSize = reader.readRow(1, filepath);
		int imageNum = imageSize[0];
		// Rows are read in order. For example, with 2 part sets they are rows 3 and 4, the
		// animation count is row 5, and the animations start at row 6.
		int currentRow = 2;
		int[] counts = reader.readRow(currentRow, filepath);
		currentRow++;
		int count = counts[0];
		frames = new int[3][][][];
		partSets = new int[count][][];
		for(int i = 0; i < count; i++) {
			partSets[i] = reader.readMatrix(currentRow, filepath);
			currentRow++;
		}
		counts = reader.readRow(currentRow, filepath);
		currentRow++;
		count = counts[0];
		// With no animations, frames[1] stays null.
		if(count > 0) {
			animations = new int[count][][];
			for(int i = 0; i < count; i++) {
				animations[i] = reader.readMatrix(currentRow, filepath);
				currentRow++;
			}
		}
		frames[0] = partSets;
		frames[1] = animations;
		frames[2] = new int[][][]{{{imageNum}}};
	}
	public SpriteSheet(int[][][][] animationArray, String filepath) {
		this.frames = animationArray;
		ResourceReader reader = new ResourceReader();
		//initialize the images!
		this.images = new Image[frames[2][0][0][0]];
		reader.loadImages(images, filepath, 0, frames[2][0][0][0]);
	}
	public SpriteSheet(int[][][][] animationArray, Image[] imageArray) {
		this.frames = animationArray;
		this.images = imageArray;
	}
	/**
	 * Reads the same layout as the first constructor, but creates imageNum images and loads them
	 * from imageFilepath.
	 */
	public SpriteSheet(String filepath, String imageFilepath) {
		ResourceReader reader = new ResourceReader();
		//first, images
		int[] imageSize = reader.readRow(1, filepath);
		int imageNum = imageSize[0];
		int currentRow = 2;
		int[] counts = reader.readRow(currentRow, filepath);
		currentRow++;
		int count = counts[0];
		frames = new int[3][][][];
		partSets = new int[count][][];
		for(int i = 0; i < count; i++) {
			partSets[i] = reader.readMatrix(currentRow, filepath);
			currentRow++;
		}
		counts = reader.readRow(currentRow, filepath);
		currentRow++;
		count = counts[0];
		if(count > 0) {
			animations = new int[count][][];
			for(int i = 0; i < count; i++) {
				animations[i] = reader.readMatrix(currentRow, filepath);
				currentRow++;
			}
		}
		frames[0] = partSets;
		frames[1] = animations;
		frames[2] = new int[][][]{{{imageNum}}};
		images = new Image[imageNum];
		reader.loadImages(images, imageFilepath, 0, images.length);
	}
	
	//transform used when a piece is drawn horizontally mirrored
	public static final int mirrorDirection(int rawDir) {
		// The pairs are 0↔2, 1↔3, 4↔5 and 6↔7, so applying the mapping twice returns the input.
		// Values outside 0 to 7 give -1.
		switch(rawDir) {
			case 0: return 2;
			case 1: return 3;
			case 2: return 0;
			case 3: return 1;
			case 4: return 5;
			case 5: return 4;
			case 6: return 7;
			case 7: return 6;
			default: return -1;
		}
	}
}
