/*
 * Draws two kinds of HUD decoration: an animated icon and a four-corner border that pulses in and
 * out. Each helper object is created on its first draw call and then kept, so its counter keeps
 * running across calls until release nulls it. IconAnimation loads its own images through
 * ResourceReader when it is built, while BorderFrame holds only a counter and takes its images on
 * every call. Both counters advance once per draw, so the animation speed follows how often the
 * caller draws.
 */
package dorverel.Tools;

import dorverel.textio.ResourceReader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudLayer {

    private FrameData tileSet;

    private BorderFrame borderFrame;

    private IconAnimation iconAnimation;

    private final class IconAnimation {
        public Image[] images;
        /**
         * Indexes into images, so a type 0 icon only ever shows images 0, 1 and 2.
         */
        public int[] frameOrder = { 0, 1, 1, 0, 2 };
        public int  frameCounter = 0;
        int type = 0;

        IconAnimation(int initType) {
            ResourceReader ir = new ResourceReader();
            type = initType;
            // Types other than 0 and 1 load nothing and leave images null.
            if (initType == 0) {
                images = new Image[3];
                ir.loadImages(images,"/dorverel/icon/icon_1.c",0,images.length);
            } else if (initType == 1) {
                images = new Image[1];
                ir.loadImages(images,"/dorverel/icon/icon_0.c",12,images.length);
            }
        }

        public final void release() {
            if (images != null) {
                images = null;
            }
            if (frameOrder != null) {
                frameOrder = null;
            }
        }

        public final void drawAnimated(Graphics g, int x, int y, int anchor) {
            // The counter goes up before it is used. For type 0 the counter values 1 to 5 give the
            // indices 1, 2, 3, 4 and 0, which show images 1, 1, 0, 2 and 0. At 5 the counter goes
            // back to 0, so that cycle repeats.
            frameCounter++;

            if (type == 0) {
                int i = frameCounter % frameOrder.length;
                g.drawImage(images[frameOrder[i]], x, y, anchor);
                if (frameCounter == frameOrder.length) {
                    frameCounter = 0;            
                }
            } else {
                // blink: visible for 3 of every 5 frames
                if (frameCounter % 5 < 3) {
                    g.drawImage(images[0], x, y, anchor);
                }
            }
        }
    }

    /**
     * Draws four corner images, each anchored at its own corner so it extends inward. In three of
     * every six calls the corners sit thickX and thickY outside the rectangle. Example: x 10, y
     * 20, w 100, h 50, thickX 2 and thickY 3 put the corners at 8,17 and 8,73 and 112,17 and
     * 112,73. In the other three calls they sit at 10,20 and 10,70 and 110,20 and 110,70.
     */
    private final class BorderFrame {
        int frameCounter = 0;

        public final void drawFrame(Graphics g, Image[] images, int x, int y, int w, int h, 
                                    int thickX, int thickY) {

            if (frameCounter % 6 <= 2) {
                int frameLeft = x - thickX;
                int frameTop = y - thickY;
                int frameWidth = w + 2 * thickX;
                int frameHeight = h + 2 * thickY;

                g.drawImage(images[0], frameLeft, frameTop, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[1], frameLeft, frameTop + frameHeight, 
                            Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(images[2], frameLeft + frameWidth, frameTop,
                            Graphics.TOP | Graphics.RIGHT);
                g.drawImage(images[3], frameLeft + frameWidth, frameTop + frameHeight,
                            Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                g.drawImage(images[0], x, y, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[1], x, y + h, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(images[2], x + w, y, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(images[3], x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
            }
            frameCounter++;
        }
    }

    /**
     * type only matters on the first call. Later calls keep the animation made then, whatever
     * type they pass, until release.
     */
    public final void drawAnimation(Graphics g, int type, int x, int y, int anchor) {
        if (iconAnimation == null) {
            iconAnimation = new IconAnimation(type);
        }
        iconAnimation.drawAnimated(g, x, y, anchor);
    }


    /**
     * images needs at least four entries, ordered top-left, bottom-left, top-right and
     * bottom-right.
     */
    public final void drawBorder(Graphics g, Image[] images, int x, int y, int w, int h, int thickX, int thickY) {
        if (borderFrame == null) {
            borderFrame = new BorderFrame();
        }
        borderFrame.drawFrame(g, images, x, y, w, h, thickX, thickY);
    }

    /**
     * After this call the next draw builds a fresh helper, so icon images load again and both
     * counters restart at 0.
     */
    public final void release() {
        if (borderFrame != null) {
            borderFrame = null;
        }

        if (iconAnimation != null) {
            iconAnimation.release();
            iconAnimation = null;
        }

        if (tileSet != null) {
            tileSet.release();
            tileSet = null;
        }
    }

}
