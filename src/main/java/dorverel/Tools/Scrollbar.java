/*
 * Draws a vertical scrollbar from four images loaded in the constructor: a top cap, a bottom cap,
 * a middle piece repeated down the track, and a thumb. paint records the position, draws the
 * track, and adds the thumb only when totalItems exceeds pageSize. The thumb's place follows
 * offset, which scroll moves by a step and then wraps or clamps.
 */
package dorverel.Tools;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import dorverel.textio.ResourceReader;

public final class Scrollbar {
    private int x;
    private int y;
    private int trackLength;
    /**
     * The track is never shorter than this, and the thumb's travel is trackLength minus this
     * value.
     */
    private int minLength = 27;
    
    private int totalItems;
    private int pageSize;
    private int offset = 0;
    
    private Image images[];
    
    public final void releaseImages() {
        images = null;
    }
    /**
     * The middle pieces start this far below the top, and it is also the step used to count them.
     */
    int margin = 9;
    
    /**
     * A trackLength below 27 is raised to 27.
     */
    public Scrollbar(int trackLength, int totalItems, int pageSize) {
        if (trackLength < minLength) {
            this.trackLength = minLength;
        } else {
            this.trackLength = trackLength;
        }
        this.totalItems = totalItems;
        this.pageSize = pageSize;
        if (images == null) {
            images = new Image[4];
            ResourceReader reader = new ResourceReader();
            reader.loadImages(images,"/dorverel/icon/icon_23.c", 0, images.length);
        }
    }
    
    public final void paint(Graphics g, int x, int y) {
        this.x = x;                   
        this.y = y;                   
        drawTrack(g);                 
        if (totalItems > pageSize) {
            // Maps an offset from 0 to totalItems - pageSize onto 0 to trackLength - 27. Example:
            // trackLength 90, 20 items, a page of 5 and an offset of 6 give 63 * 6 / 15 = 25. The
            // thumb's centre sits half a thumb below the top cap, so at an offset of 0 its top
            // touches the cap.
            int offsetY = (trackLength - minLength) * offset / 
                (totalItems - pageSize);
            int thumbY = this.y + images[0].getHeight() + 
                                       images[3].getHeight() / 2 + offsetY;
            g.drawImage(images[3], this.x, thumbY, Graphics.LEFT | Graphics.VCENTER);
        }
    }
    
    public final void scroll(int mode, int scrollSpeed) {
        // mode == 0 wraps around at the ends, mode == 1 clamps to the ends
        if (totalItems > pageSize) {
            // Offset stays within 0 to totalItems - pageSize. Wrapping jumps to the other end
            // instead of carrying the overshoot. Any other mode leaves it unclamped.
            offset += scrollSpeed;
            if (mode == 0) {
                if (offset > totalItems - pageSize) {
                    offset = 0;
                } else if (offset < 0) {
                    offset = totalItems - pageSize;
                }
            } else if (mode == 1) {
                if (offset > totalItems - pageSize) {
                    offset = totalItems - pageSize;
                } else if (offset < 0) {
                    offset = 0;
                }
            }
        }
        System.out.println("this.NowID ==  " + offset);
    }

    private void drawTrack(Graphics g) {
        int pieces;  
        // pieces is (trackLength - 18) / 9 rounded up. A trackLength of 90 gives 72 / 9 = 8
        // pieces, and 95 gives 77 / 9 rounded up to 9.
        if (((trackLength - margin * 2) % margin) == 0) {
            pieces = (trackLength - margin * 2) / margin; 
        } else {
            pieces = (trackLength - margin * 2) / margin + 1;
        }
        for (int i = 0; i < pieces; i++) {
            g.drawImage(images[2], x, y + margin + images[2].getHeight() * i, 
                                    0);
        }
        // The caps are drawn after the middle pieces, so they cover any piece that runs past the
        // ends.
        g.drawImage(images[0], x, y, 0);
        g.drawImage(images[1], x, y + trackLength, Graphics.BOTTOM | Graphics.LEFT);
    }
}
