/*
 * Draws a grid of tile ids into a fixed view rectangle, shifted by a pixel offset. An id of 0 or
 * less leaves its cell empty. An id n draws tileImages[n-1], or a block whose colour comes from n
 * when there are no images. paint loops only over the columns and rows that overlap the view.
 */
package dorverel.Layer.manager;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer {
    public int offsetX = 0;
    public int offsetY = 0;
    public int tileHeight;
    public int tileWidth;
    public int rows;
    public int cols;
    public int[][] tileMap;
    Image[] tileImages;
    public int viewWidth;
    public int viewHeight;

    /**
     * matrix needs at least one row. The column count is taken from row 0, so every row is
     * expected to be at least that long. Passing null for tiles leaves tileImages null, which
     * selects block colours.
     */
    public TileLayer(int[][] matrix, Image[] tiles, int tileW, int tileH, int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.tileMap = matrix;
        this.cols = matrix[0].length;
        this.rows = matrix.length;
        this.tileWidth = tileW;
        this.tileHeight = tileH;
        if (tiles != null) {
            this.tileImages = tiles;
        }
    }

    public final int getPixelWidth() {
        return this.cols * this.tileWidth;
    }

    public final int getPixelHeight() {
        return this.rows * this.tileHeight;
    }

    public final void setPosition(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public final void paint(Graphics g) {
        // Drawing is clipped to the view size, which replaces any earlier clip.
        g.setClip(0, 0, this.viewWidth, this.viewHeight);
        int mapRight = this.offsetX + (this.cols * this.tileWidth);
        int mapBottom = this.offsetY + (this.rows * this.tileHeight);
        // This finds the first visible column. For example, with offsetX -50 and tileWidth 16,
        // left is 3, and that tile covers pixels -2 to 13.
        int left = 0 > this.offsetX ? (0 - this.offsetX) / this.tileWidth : 0;
        int top = 0 > this.offsetY ? (0 - this.offsetY) / this.tileHeight : 0;
        // When the map ends inside the view, the last column is used. Otherwise the column under
        // pixel viewWidth-1 is used. For example, (239 + 50) / 16 gives 18.
        int right = this.viewWidth >= mapRight ? this.cols - 1 : ((this.viewWidth - 1) - this.offsetX) / this.tileWidth;
        int bottom = this.viewHeight >= mapBottom ? this.rows - 1 : ((this.viewHeight - 1) - this.offsetY) / this.tileHeight;
        for (int row = top; row <= bottom; row++) {
            for (int col = left; col <= right; col++) {
                if (this.tileImages == null) {
                    if (this.tileMap[row][col] > 0) {
                        // Red is 255 and blue is 0. For example, id 3 gives green 150.
                        g.setColor(255, (this.tileMap[row][col] * 50) % 255, 0);
                        g.fillRect(this.offsetX + (col * this.tileWidth), this.offsetY + (row * this.tileHeight), this.tileWidth, this.tileHeight);
                    }
                } else if (this.tileMap[row][col] > 0) {
                    g.drawImage(this.tileImages[this.tileMap[row][col] - 1], this.offsetX + (col * this.tileWidth), this.offsetY + (row * this.tileHeight), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * paint must not be called after this, because tileMap is then null.
     */
    public final void release() {
        this.tileImages = null;
        this.tileMap = null;
    }
}
