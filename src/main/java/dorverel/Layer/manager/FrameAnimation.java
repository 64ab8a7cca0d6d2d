/*
 * Holds one nine-value record and plays a looping image sequence for it. The images are drawn at
 * the record's offset plus the shared camera position in MapView.camX and MapView.camY, so they
 * scroll with the map.
 */
package dorverel.Layer.manager;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimation {
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    public int targetStage;
    public int entryX;
    public int entryY;
    public int entryAction;
    public int entryFacing;
    /**
     * Counts calls to draw and wraps back to 0 after the last image of a cycle.
     */
    int frameIndex;

    /**
     * data needs at least nine values, read in field order from offsetX to entryFacing.
     */
    public FrameAnimation(int[] data) {
        this.offsetX = data[0];
        this.offsetY = data[1];
        this.width = data[2];
        this.height = data[3];
        this.targetStage = data[4];
        this.entryX = data[5];
        this.entryY = data[6];
        this.entryAction = data[7];
        this.entryFacing = data[8];
    }

    public final void draw(Graphics g, Image[] frames) {
        // frames must not be empty, or the modulo throws. For example, with 4 images and
        // frameIndex 3, idx is 3, frames[3] is drawn and the counter is then reset to 0.
        int idx = this.frameIndex % frames.length;
        // Anchor 0 is treated by MIDP as top-left.
        g.drawImage(frames[idx], this.offsetX + MapView.camX, this.offsetY + MapView.camY, 0);
        this.frameIndex++;
        if (idx == frames.length - 1) {
            this.frameIndex = 0;
        }
    }
}
