/*
 * Draws a framed help page whose text scrolls inside a clipped band, with a fixed footer line
 * below it. setText must run before render shows any text, since render skips a null pager.
 */
package app.game.customs;

import dorverel.Tools.GameUtils;
import dorverel.textio.TextPager;

import javax.microedition.lcdui.Graphics;

public final class HelpPage {
    public boolean bagShown = false;
    public boolean battleShown = false;
    public boolean attributeShown = false;
    public boolean equipShown = false;
    public String bagHelpText = "\u80cc\u5305\u754c\u9762\u64cd\u4f5c\uff1a^\u8fdb\u5165\u80cc\u5305\u754c\u9762\u5de6\u53f3\u8f6f\u4ef6\u53ef\u4ee5\u9009\u62e9\u6240\u8981\u9009\u53d6\u9053\u5177\u7c7b\u578b\uff0c\u70b9\u51fb\u786e\u5b9a/5\u952e\uff0c\u5de6\u53f3\u5bfc\u822a\u952e\u53ef\u9009\u62e9\u9700\u8981\u4f7f\u7528\u7684\u9053\u5177\uff0c\u786e\u5b9a\u952e/5\u952e\u4f7f\u7528\uff0c\u9053\u5177\u8bf4\u660e\u6846\u4e5f\u4f1a\u5373\u65f6\u7684\u63d0\u793a\u64cd\u4f5c\u3002";
    public String battleHelpText = "\u6218\u6597\u754c\u9762\u64cd\u4f5c\uff1a^\u6b64\u6e38\u620f\u7684\u6218\u6597\u662f\u6309\u7167\u968f\u673a\u6240\u8ba1\u7b97\u7684\u51fa\u62db\u5148\u540e\u987a\u5e8f\uff0c\u4e3b\u8981\u5f71\u54cd\u56e0\u7d20\u662f\u89d2\u8272\u7684\u654f\u6377\u5ea6\uff0c\u6218\u6597\u5f85\u673a\u754c\u9762\u53ef\u9009\u53d6\u4f7f\u7528\u9053\u5177\u548c\u6280\u80fd\uff0c\u81ea\u52a8\u6218\u6597\u4f1a\u8bb0\u5f55\u6e38\u620f\u4e2d\u4e0a\u56de\u5408\u6218\u6597\u7684\u64cd\u4f5c\uff0c\u5f53\u81ea\u52a8\u6218\u6597\u72b6\u6001\u4e0b\u51fa\u73b0^1.\u89d2\u8272\u9009\u53d6\u4f7f\u7528\u9053\u5177\uff0c\u5f53\u9053\u5177\u4e0d\u5b58\u5728\u5219\u4e0b\u6b21\u653b\u51fb\u6539\u53d8\u4e3a\u666e\u901a\u653b\u51fb\u3002^2.\u89d2\u8272\u4f7f\u7528\u6240\u9009\u53d6\u7684\u6280\u80fd\u6d88\u8017\u9b54\u6cd5\u503c\u5927\u4e8e\u5f53\u524d\u9b54\u6cd5\u503c\u5219\u4e0b\u6b21\u653b\u51fb\u6539\u53d8\u4e3a\u666e\u901a\u653b\u51fb\u3002^3.\u89d2\u8272\u6ca1\u6709\u4e0a\u56de\u5408\u64cd\u4f5c\u6570\u636e\u5219\u4e0b\u6b21\u653b\u51fb\u9ed8\u8ba4\u4e3a\u666e\u901a\u653b\u51fb\u3002^4.\u6bcf\u56de\u5408\u6218\u6597\u72b6\u6001\u4e0b\u73a9\u5bb6\u67095\u79d2\u65f6\u95f4\u53d6\u6d88\u81ea\u52a8\u6218\u6597\u3002^\u6218\u6597\u64ad\u653e\u72b6\u6001\u4e3a\u73a9\u5bb6\u4e0d\u53ef\u63a7\u5236\u3002";
    public String attributeHelpText = "\u4eba\u7269\u5c5e\u6027\u754c\u9762\u64cd\u4f5c:^\u53ef\u4ee5\u901a\u8fc7\u65b9\u5411\u952e\u9009\u62e9\u6240\u8981\u52a0\u70b9\u7684\u7c7b\u578b\uff0c\u786e\u5b9a\u952e/5\u952e\u9009\u62e9\u52a0\u70b9\uff0c\u5de6\u53f3\u5bfc\u822a\u952e\u589e\u52a0\u6216\u52a0\u5c11\u52a0\u70b9";
    public String equipHelpText = "\u89d2\u8272\u88c5\u5907\u754c\u9762\u64cd\u4f5c:^\u5de6\u53f3\u5bfc\u822a\u952e\u53ef\u4ee5\u66f4\u6362\u89d2\u8272,\u4e0a\u4e0b\u5bfc\u822a\u952e\u53ef\u4ee5\u9009\u62e9\u9700\u8981\u88c5\u5907\u7684\u7c7b\u578b\uff0c\u786e\u5b9a\u952e\u76d8\u5f00\u59cb\u88c5\u5907\u3002^\u5f00\u59cb\u88c5\u5907\u5de6\u53f3\u5bfc\u822a\u952e\u53ef\u4ee5\u9009\u62e9\u6240\u9700\u8981\u88c5\u5907\u7684\u88c5\u5907\uff0c\u786e\u5b9a\u952e/5\u952e\u88c5\u5907(\u5982\u679c\u5f53\u524d\u88c5\u5907\u88ab\u88c5\u5907\u5219\u88c5\u5907\u6210\u529f)\u3002^\u53f3\u8f6f\u4ef6\u8fd4\u56de\u4e0a\u5c42";
    TextPager text;
    /**
     * Holds the panel's x, y, width and height; render derives the clip band, text top and footer
     * from it, so changing one entry moves them together.
     */
    public int[] bounds = new int[]{40, 50, 160, 220};

    public final void setText(String content) {
        // The pager gets bounds width minus 30 and height minus 70, which is 130 and 150 with the
        // default bounds; each call replaces the previous pager.
        this.text = new TextPager(content, this.bounds[2] - 30, this.bounds[3] - 70, GameUtils.smallFont);
    }

    public final void render(Graphics graphics) {
        GameUtils.drawPanel(graphics, GameUtils.iconImages, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 3, 3, true);
        // The clip confines the scrolling text to a band from y 60 that is 170 high with the
        // default bounds and spans the whole screen width; the text starts at y 65.
        graphics.setClip(0, this.bounds[1] + 10, 240, this.bounds[3] - 50);
        if(this.text != null) {
            this.text.paintScrolling(graphics, this.bounds[1] + 15, 16771709);
        }

        // Restoring the full 240x320 clip is needed before drawing the footer, which lies below
        // the text band at y 250.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16744525);
        // The footer sits 20 above the panel bottom, at y 250 by default, centred on x 120.
        graphics.drawString("\u786e\u5b9a\u952e/5\u952e\u8fd4\u56de", 120, this.bounds[1] + this.bounds[3] - 20, Graphics.HCENTER | Graphics.TOP);
    }
}
