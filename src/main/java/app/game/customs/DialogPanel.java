/*
 * Shows a framed dialog box centred on a 240x320 screen, sized to fit its text; CustomScene
 * creates it from a '#'-separated script, of which only part 1 is used, and drops it when closed.
 */
package app.game.customs;

import dorverel.Tools.GameUtils;
import dorverel.textio.TextPager;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class DialogPanel {
    TextPager text;
    int width;
    int height;
    int x;
    int y;
    Image[] frames;
    int[] layout = new int[]{30, 20, 200, 10000, 1, 23};

    public final void release() {
        if(this.layout != null) {
            this.layout = null;
        }

        if(this.frames != null) {
            this.frames = null;
        }

        if(this.text != null) {
            this.text = null;
        }

    }

    public DialogPanel(CustomScene scene, String script) {
        Vector parts = GameUtils.splitString(script, '#');
        this.text = new TextPager((String)parts.elementAt(1), GameUtils.smallFont, this.layout[4], this.layout[5], this.layout[2], this.layout[3], false, '&', '$');
        int pageHeight = this.text.getPageHeight();
        // The box is 6 wider and taller than the text, leaving a 3-pixel margin that matches the
        // text inset in render. For example, a page height of 40 gives a 206x46 box at (17, 137).
        this.width = this.layout[2] + 6;
        this.height = pageHeight + 6;
        this.x = (240 - this.width) / 2;
        this.y = (320 - this.height) / 2;
    }

    public final void render(Graphics graphics) {
        graphics.setColor(0);
        GameUtils.drawPanel(graphics, GameUtils.iconImages, this.x, this.y, this.width, this.height, 3, 3, true);
        this.text.paintRevealed(graphics, this.x + 3, this.y + 3);
    }
}
