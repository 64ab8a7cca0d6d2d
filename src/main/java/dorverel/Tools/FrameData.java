/*
 * Holds one image and one int grid as a pair, and release nulls both references.
 */
package dorverel.Tools;

import javax.microedition.lcdui.Image;

final class FrameData {
    public Image image;
    public int[][] grid;
    
    public final void release() {
        if (image != null) {
            image = null;
        }
        if (grid != null) {
            grid = null;
        }
    }
}
