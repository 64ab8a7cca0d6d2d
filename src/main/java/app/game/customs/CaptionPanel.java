/*
 * Shows a caption bar along the bottom of the screen: an optional portrait and name plate sit
 * above a framed strip whose text a TextPager reveals. The constructor parses a '#'-separated
 * script, CustomScene calls render each frame and asks isFinished before closing it, and release
 * drops the images and the pager.
 */
package app.game.customs;

import dorverel.Tools.GameUtils;
import dorverel.textio.ResourceReader;
import dorverel.textio.TextPager;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class CaptionPanel {
    TextPager text;
    /**
     * Only entries 2 to 5 are read, passed to the pager as 180, 46, 0 and 23; render places the
     * bar with its own constants.
     */
    int[] layout = new int[]{30, 270, 180, 46, 0, 23};
    public Image icon;
    public Image nameIcon;
    Image background;

    public final void release() {
        if (this.background != null) {
            this.background = null;
        }

        if (this.icon != null) {
            this.icon = null;
        }

        if (this.nameIcon != null) {
            this.nameIcon = null;
        }

        if (this.text != null) {
            this.text.release();
            this.text = null;
        }

    }

    public CaptionPanel(CustomScene scene, String script) {
        Vector parts = GameUtils.splitString(script, '#');
        // Part 0 is an image id, and a negative id loads no images, so render draws only the bar,
        // frame and text. Ids 0 to 9 also get a portrait icon, while an id of 10 or more gets only
        // the name plate and background.
        if (Integer.parseInt((String) parts.elementAt(0)) >= 0) {
            ResourceReader reader = new ResourceReader();
            if (Integer.parseInt((String) parts.elementAt(0)) < 10) {
                this.icon = reader.loadImage("/SpriteIcon.c", Integer.parseInt((String) parts.elementAt(0)));
            }

            this.nameIcon = reader.loadImage("/spriteNameIcon.c", Integer.parseInt((String) parts.elementAt(0)));
            this.background = reader.loadImage("/k.c", 0);
        }

        // Part 1 is the caption text, so the script needs at least two '#' parts or elementAt
        // throws.
        this.text = new TextPager((String) parts.elementAt(1), GameUtils.smallFont, this.layout[4], this.layout[5], this.layout[2], this.layout[3], true, '&', '$');
    }

    public final void render(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 270, 240, 55);
        if (this.icon != null) {
            // The LEFT|BOTTOM anchor makes the images sit on top of the bar with their bottom edge
            // at y 270.
            graphics.drawImage(this.icon, 0, 270, Graphics.LEFT | Graphics.BOTTOM);
        }

        if (this.nameIcon != null) {
            graphics.drawImage(this.background, 0, 270, Graphics.LEFT | Graphics.BOTTOM);
            // Centres the name on the background (anchor HCENTER|VCENTER). For example, a
            // 60x20 background gives (30, 260), and the name is drawn at y 259.
            int centerX = this.background.getWidth() / 2;
            int centerY = 270 - this.background.getHeight() / 2;
            graphics.drawImage(this.nameIcon, centerX, centerY - 1, Graphics.HCENTER | Graphics.VCENTER);
        }

        GameUtils.drawPanel(graphics, GameUtils.iconImages, 0, 270, 240, 50, 2, 2, true);
        this.text.paintRevealed(graphics, 30, 275);
    }

    public final boolean isFinished() {
        // True only when skipReveal returns true and the one-step scroll that follows also returns
        // true; otherwise the caption stays open.
        return this.text.skipReveal() ? this.text.scrollStep(1, true) : false;
    }
}
