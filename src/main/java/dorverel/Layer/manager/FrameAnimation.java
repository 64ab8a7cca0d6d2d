package dorverel.Layer.manager;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimation {
    public int offsetX;
    public int offsetY;
    public int frameWidth;
    public int frameHeight;
    public int startFrame;
    public int endFrame;
    public int speed;
    public int loopCount;
    public int delay;
    int frameIndex;

    /**
     * data needs at least nine values, read in field order from offsetX to delay.
     */
    public FrameAnimation(int[] data) {
        this.offsetX = data[0];
        this.offsetY = data[1];
        this.frameWidth = data[2];
        this.frameHeight = data[3];
        this.startFrame = data[4];
        this.endFrame = data[5];
        this.speed = data[6];
        this.loopCount = data[7];
        this.delay = data[8];
    }

    /**
     * Draws one image per call at its offset plus the map camera. After the last image the index
     * resets to 0, so frames must not be empty.
     */
    public final void draw(Graphics g, Image[] frames) {
        int idx = this.frameIndex % frames.length;
        g.drawImage(frames[idx], this.offsetX + MapView.camX, this.offsetY + MapView.camY, 0);
        this.frameIndex++;
        if (idx == frames.length - 1) {
            this.frameIndex = 0;
        }
    }
}
