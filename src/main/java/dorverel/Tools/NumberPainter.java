/*
 * Draws integers on screen as rows of glyph images taken from one array. Entries 0 to 9 are the
 * digits, 10 is the slash, 11 is the positive sign and 14 is the minus sign. The width of
 * digits[2] serves as the cell width for every glyph. The instance keeps an origin, an anchor and
 * flags that only drawScore uses, while the static methods take these on each call. drawNumber and
 * drawSignedNumber turn the anchor into a left edge and place the decimal digits of a String,
 * whereas drawDigits has a separate branch for each digit count and draws each glyph with the
 * anchor as given.
 */
package dorverel.Tools;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NumberPainter {
    /**
     * originX and originY are set by setOrigin and read only by drawScore.
     */
    int originX;

    int originY;

    /**
     * Refreshed from digits[2] on every drawScore call.
     */
    int digitWidth;

    /**
     * Only LEFT, RIGHT and HCENTER make drawScore draw anything; any other value draws nothing.
     */
    int anchor;

    /**
     * OR'd into every glyph anchor, so it can carry the vertical anchor bits.
     */
    int paintFlags;

    private static final int POSITIVE_SIGN = 11;

    private static final int NEGATIVE_SIGN = 14;

    private static final int SLASH     = 10;

    public final void setAnchor(int a, int flags) {
        anchor = a;
        paintFlags = flags;
    }

    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }
    

    /**
     * Draws current, a slash and highest. Example: with LEFT, originX 10, digitWidth 8, current 42
     * and highest 100, the glyphs go at 10 and 18, the slash at 26, and 100 starts at 34. RIGHT
     * builds from highest leftward, and HCENTER centres the slash on originX with one number on
     * each side.
     */
    public final void drawScore(Graphics g, int currentScore, int highestScore, Image digits[]) {
        if (digits == null) {
            return;
        }
        // Spacing assumes that every glyph is as wide as digits[2].
        digitWidth = digits[2].getWidth();
        
        if (anchor == Graphics.LEFT) {
            drawDigits(g, digits, currentScore, originX, originY, Graphics.LEFT, paintFlags);

            String cs = String.valueOf(currentScore);
            int x = originX + cs.length() * digitWidth;
            g.drawImage(digits[SLASH], x, originY, anchor | paintFlags); // draw '/'

            drawDigits(g, digits, highestScore, 
                originX + (cs.length() + 1) * digitWidth,
                originY, Graphics.LEFT, paintFlags);
        } else if (anchor == Graphics.RIGHT) {
            // With originX 100, digitWidth 8 and highest 100, the right edges are 100, 92 and 84.
            // The slash's right edge is 76, and current ends at 68.
            drawDigits(g, digits, highestScore, originX, originY, 
                       Graphics.RIGHT, paintFlags);
            String hs = String.valueOf(highestScore);
            int x = originX - hs.length() * digitWidth;
            g.drawImage(digits[SLASH], x, originY, anchor | paintFlags); // draw '/'
            drawDigits(g, digits, currentScore, 
                originX - (hs.length() + 1) * digitWidth,
                originY, Graphics.RIGHT, paintFlags);
        } else if (anchor == Graphics.HCENTER) {
            // highest starts half a cell right of originX and current ends half a cell left of it,
            // so the slash fills the middle cell.
            drawDigits(g, digits, highestScore, originX + digitWidth / 2, 
                       originY, Graphics.LEFT, paintFlags);
            g.drawImage(digits[SLASH], originX, originY, anchor | paintFlags); // draw '/'
            drawDigits(g, digits, currentScore, originX - digitWidth / 2, 
                       originY, Graphics.RIGHT, paintFlags);
        }
    }


    /**
     * Reserves one extra slot in front of the digits for the sign glyph: the minus sign for a
     * negative num, else the positive sign.
     */
    public static final void drawSignedNumber(Graphics g, int num, int x, int y, int anchor, int paintFlags, Image digits[]) {
        int digitWidth = digits[2].getWidth();
        String s = String.valueOf(Math.abs(num));

        // Example: num 305, digitWidth 8, RIGHT at x 100. The width is 32, the sign x is 68, and
        // the digits go at 76, 84 and 92. Each x is already a left edge, so it is drawn LEFT.
        int width = (s.length() + 1) * digitWidth;
        int upperLeftX = x;
        if (anchor == Graphics.LEFT) {
            upperLeftX = x;
        } else if (anchor == Graphics.RIGHT) {
            upperLeftX = x - width;
        } else if (anchor == Graphics.HCENTER) {
            upperLeftX = x - width / 2;
        }
        // Zero gets the positive sign, because only num below zero picks the minus sign.
        g.drawImage(digits[num < 0 ? NEGATIVE_SIGN : POSITIVE_SIGN], upperLeftX, y, Graphics.LEFT | paintFlags); 

        upperLeftX += digitWidth;
        for (int i = 0; i < s.length(); i++) {
            int di = Integer.parseInt(s.substring(i, i + 1)); // get single digit 
            g.drawImage(digits[di], upperLeftX + i * digitWidth, 
                        y, Graphics.LEFT | paintFlags);
        }
    }
    


    /**
     * Same layout as drawSignedNumber without the sign slot. Example: num 42, digitWidth 8,
     * HCENTER at x 50 gives a width of 16, a left edge of 42, and glyphs at 42 and 50. An anchor
     * other than the three listed treats x as the left edge.
     */
    public static final void drawNumber(Graphics g, int num, int x, int y, int anchor, int paintFlags, Image digits[]) {
        int digitWidth = digits[2].getWidth();
        String s = String.valueOf(num);
        int width = s.length() * digitWidth;
        int upperLeftX = x;
        if (anchor == Graphics.LEFT) {
            upperLeftX = x;
        } else if (anchor == Graphics.RIGHT) {
            upperLeftX = x - width;
        } else if (anchor == Graphics.HCENTER) {
            upperLeftX = x - width / 2;
        }
        for (int i = 0; i < s.length(); i++) {
            int di = Integer.parseInt(s.substring(i, i + 1)); // get single digit 
            g.drawImage(digits[di], upperLeftX + i * digitWidth, 
                        y, Graphics.LEFT | paintFlags);
        }
    }
    
    

    public static final void drawDigits(Graphics g, Image digits[], int num, int x, int y, int anchor, int paintFlags) {
        if (digits == null) {
            return;
        }
        // LEFT handles 0 to 9999, RIGHT handles 0 to 99999, and HCENTER handles magnitudes up to
        // 999. Larger values fall through every branch and draw nothing.
        int digitWidth = digits[2].getWidth();

        int posX = x;
        if (anchor == Graphics.LEFT) {

            if (num < 10) {
                posX = x;
                g.drawImage(digits[num], posX, y, anchor | paintFlags);
            } else if (num < 100) {
                posX = x;
                g.drawImage(digits[num / 10], posX, y, anchor | paintFlags);
                posX += digitWidth;
                g.drawImage(digits[num % 10], posX, y, anchor | paintFlags);
            } else if (num < 1000) {
                posX = x;

                g.drawImage(digits[num / 100], posX, y, anchor | paintFlags);
                posX += digitWidth;

                int rNum = num % 100;
                g.drawImage(digits[rNum / 10], posX, y, anchor | paintFlags);
                posX += digitWidth;

                g.drawImage(digits[rNum % 10], posX, y, anchor | paintFlags);
            } else if (num < 10000) {
                posX = x;
                g.drawImage(digits[num / 1000], posX, y, anchor | paintFlags);
                posX += digitWidth;

                int rNum = num % 1000;
                g.drawImage(digits[rNum / 100], posX, y, anchor | paintFlags);
                posX += digitWidth;

                rNum = rNum % 100;
                g.drawImage(digits[rNum / 10], posX, y, anchor | paintFlags);
                posX += digitWidth;

                rNum = rNum % 10;
                g.drawImage(digits[rNum], posX, y, anchor | paintFlags);
            }
        } else if (anchor == Graphics.RIGHT) {
            // Builds leftward from the ones digit, with each glyph's right edge at posX. Example:
            // 305 at x 100 with digitWidth 8 draws 5 at 100, 0 at 92 and 3 at 84.
            if (num < 10) {
                posX = x;
                g.drawImage(digits[num], posX, y, anchor | paintFlags);
            } else if (num < 100) {
                posX = x;
                g.drawImage(digits[num % 10], posX, y, anchor | paintFlags);
                posX -= digitWidth;

                g.drawImage(digits[num / 10], posX, y, anchor | paintFlags);
            } else if (num < 1000) {
                posX = x;

                g.drawImage(digits[num % 10], posX, y, anchor | paintFlags);
                posX -= digitWidth;

                g.drawImage(digits[num % 100 / 10], posX, y, anchor | paintFlags);
                posX -= digitWidth;

                g.drawImage(digits[num / 100], posX, y, anchor | paintFlags);
            } else if (num < 10000) {
                posX = x;

                int rNum = num;
                g.drawImage(digits[rNum % 10], posX, y, anchor | paintFlags);
                posX -= digitWidth;

                rNum = rNum % 100;
                g.drawImage(digits[rNum / 10], posX, y, anchor | paintFlags);
                posX -= digitWidth;

                rNum = num % 1000;
                g.drawImage(digits[rNum / 100], posX, y, anchor | paintFlags);
                posX -= digitWidth;

                rNum = num % 10000;
                g.drawImage(digits[rNum / 1000], posX, y, anchor | paintFlags);
            } else if (num < 100000) {
                posX = x;

                // The modulus by 1000000 leaves any value below 100000 unchanged, so rNum starts
                // equal to num.
                int rNum = num % 1000000;
                g.drawImage(digits[rNum % 10], posX, y, anchor | paintFlags);
                posX -= digitWidth;

                rNum = rNum % 100;
                g.drawImage(digits[rNum / 10], posX, y, anchor | paintFlags);
                posX -= digitWidth;

                rNum = num % 1000;
                g.drawImage(digits[rNum / 100], posX, y, anchor | paintFlags);
                posX -= digitWidth;

                rNum = num % 10000;
                g.drawImage(digits[rNum / 1000], posX, y, anchor | paintFlags);
                posX -= digitWidth;

                g.drawImage(digits[num / 10000], posX, y, anchor | paintFlags);
            }
        } else if (anchor == Graphics.HCENTER) {
            // Glyph centers are spaced one digitWidth apart around x. With digitWidth 8 and x 50,
            // 42 draws 4 at 46 and 2 at 54, and 305 draws at 42, 50 and 58. A negative num draws
            // its magnitude with the minus sign one slot to the left.
            int sign = num;
            num = Math.abs(num);
            if (num < 10) {
                if (sign < 0) {//負號
                    g.drawImage(digits[NEGATIVE_SIGN], x - digitWidth, y, 
                                anchor | paintFlags);
                }
                g.drawImage(digits[num], x, y, anchor | paintFlags);
            } else if (num < 100) {
                if (sign < 0) {
                    g.drawImage(digits[NEGATIVE_SIGN], x - digitWidth * 3 / 2,
                                y, anchor | paintFlags);
                }
                g.drawImage(digits[num / 10], x - digitWidth / 2, y, 
                            anchor | paintFlags);
                g.drawImage(digits[num % 10], x + digitWidth / 2, y, 
                            anchor | paintFlags);

            } else if (num < 1000) {
                if (sign < 0) {
                    g.drawImage(digits[NEGATIVE_SIGN], x - digitWidth * 2, y, anchor | paintFlags);                     
                }
                g.drawImage(digits[num / 100], x - digitWidth, y, 
                            anchor | paintFlags);
                g.drawImage(digits[num % 100 / 10], x, y, 
                            anchor | paintFlags);
                g.drawImage(digits[num % 10], x + digitWidth, y, 
                            anchor | paintFlags);
            }
        }
    }
}
