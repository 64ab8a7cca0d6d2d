/*
 * Splits text into lines at '^' markers and at a pixel width measured with the small system font,
 * then draws a window of those lines from firstLine onward, 20 px apart and centered on a 240 px
 * wide screen. The constructors fix the line list and how many lines fit on a page. drawDialog
 * paints the lines in a black box anchored to the bottom of a 320 px screen, with two soft-key
 * labels; drawLines paints them at a y the caller gives. Callers scroll by changing firstLine.
 */
package app.shop;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextDialog {

    public int firstLine;
    public Vector lines;
    int textX;
    int maxHeight;
    Font font;
    public int linesPerPage;

    public TextDialog(int textWidth, String text) {
        textX = 0;
        maxHeight = 500;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textX = (240 - textWidth) / 2;
        lines = wrapText(text, textWidth, '^', font);

        // Each line is budgeted 22 px, so the default height of 500 allows 22 lines; fewer lines
        // shrink the page to the line count, and empty text gives 0.
        linesPerPage = maxHeight / (20 + 2);
        if (linesPerPage >= lines.size()) {
            linesPerPage = lines.size();
        }
    }

    public final void drawDialog(Graphics g) {
        //根据每个对话框显示的行数确定对话框的大小
        int dialogFrameHeight = 20 * linesPerPage + 25 + 5; //设置高度
        //绘制对话框背景
        g.setColor(0);
        g.fillRect(0, 320 - dialogFrameHeight, 240, dialogFrameHeight);

        //绘制文字内容
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (int i = firstLine; i < firstLine + linesPerPage && i < lines.size(); ++i) {
            g.drawString((String) lines.elementAt(i), textX, 320 - dialogFrameHeight + 2 + (i - firstLine) * 20, 0);
        }
        g.drawString("发送", 15, 318, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("返回", 225, 318, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public TextDialog(int textWidth, int height, String text) {
        textX = 0;
        maxHeight = 500;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textX = (240 - textWidth) / 2;
        maxHeight = height;
        lines = wrapText(text, textWidth, '^', font);
        linesPerPage = maxHeight / (20 + 2);
        if (linesPerPage >= lines.size()) {
            linesPerPage = lines.size();
        }
    }

    public final void drawLines(Graphics g, int y) {
        g.setFont(font);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        for (int i = firstLine; i < firstLine + linesPerPage && i < lines.size(); ++i) {
            g.drawString((String) lines.elementAt(i), textX, y + (i - firstLine) * 20, 0);
        }

    }

    /**
     * Only '^' acts as a forced break; with any other breakChar no character is checked for
     * breaks. A maxWidth of -1 turns off wrapping by width.
     */
    public static final Vector wrapText(String text, int maxWidth, char breakChar, Font font) {
        Vector result = new Vector(0, 1);
        int start = 0;

        for (int i = 0; i < text.length(); i++) {
            boolean lineBreakForce = false;
            char c = ' ';
            if (breakChar == '^') {
                c = text.charAt(i);
                if (c == breakChar) {
                    result.addElement(text.substring(start, i));
                    start = i + 1;
                    lineBreakForce = true;
                }
            }

            // When start..i-1 reaches maxWidth, the line ends before character i-1 and the next
            // line starts at that character, so it is carried over rather than dropped.
            if (maxWidth != -1 && !lineBreakForce && font.stringWidth(text.substring(start, i)) >= maxWidth) {
                result.addElement(text.substring(start, i - 1));
                start = Math.min(i - 1, text.length() - 1);
            }
        }

        // Text after the last break becomes the final line; a trailing '^' adds no empty line, and
        // empty text gives an empty Vector.
        if (start < text.length()) {
            result.addElement(text.substring(start));
        }
        return result;
    }
}
