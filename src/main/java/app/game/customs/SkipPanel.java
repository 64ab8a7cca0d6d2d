/*
 * Shows a full-screen text page with a corner label, opened by CustomScene for a 10001 cell; its
 * pager starts drawing at (30, 60).
 */
package app.game.customs;

import dorverel.Tools.GameUtils;
import dorverel.textio.TextPager;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class SkipPanel {
    TextPager text;
    int[] layout = new int[]{30, 60, 180, 200, 2, 23};

    public SkipPanel(CustomScene scene, String script) {
        Vector parts = GameUtils.splitString(script, '#');
        this.text = new TextPager((String)parts.elementAt(1), GameUtils.smallFont, this.layout[4], this.layout[5], this.layout[2], this.layout[3], true, '&', '$');
    }

    public final void release() {
        if(this.text != null) {
            this.text.release();
            this.text = null;
        }

        this.layout = null;
    }

    public final void render(Graphics graphics) {
        graphics.setColor(4338481);
        graphics.fillRect(0, 0, 240, 320);
        this.text.paintRevealed(graphics, this.layout[0], this.layout[1]);
        graphics.setColor(16771709);
        // The anchor puts the label in the lower-left corner.
        graphics.drawString("\u8df3\u8fc7", 5, 315, Graphics.LEFT | Graphics.BOTTOM);
    }

    public final void update() {
        // update first tries to finish the reveal and scrolls one step only when skipReveal
        // returns true, while advance scrolls by the given amount at once.
        if(this.text.skipReveal()) {
            this.text.scrollStep(1, true);
        }

    }

    public final void advance(int amount) {
        this.text.scrollStep(amount, true);
    }
}
