/*
 * Holds key codes shared by the whole program in static fields: seven action values chosen by a
 * layout number, and number-pad key codes taken from Canvas. The static initializer applies layout
 * 1 through the constructor and then sets the same seven values directly, so actions start as 1 to
 * 7. Constructing a KeyMap with another layout rewrites these statics for every reader, and the
 * object itself keeps no state. mapKeyToAction turns number-pad presses into whatever action
 * values the current layout has set.
 */
package dorverel.Tools;

import javax.microedition.lcdui.Canvas;

public final class KeyMap {
    /**
     * The action fields change with each layout the constructor applies; code that reads them sees
     * the most recent layout.
     */
    public static int actionUp;

    public static int actionDown;

    public static int actionLeft;

    public static int actionRight;

    public static int actionFire;

    public static int actionLeftSoft; 

    public static int actionRightSoft; 

    /**
     * The key fields are set only in the static initializer, from the standard Canvas key
     * constants.
     */
    public static int keyTwo;

    public static int keyFour;

    public static int keyFive;

    public static int keySix;

    public static int keyEight;

    public static int keyNine; 

    /** # (pound key) */
    public static int keyPound; 

    /** * (star key) */
    public static int keyStar; 

    static {
        new KeyMap(1);
        actionUp = 1;
        actionDown = 2;
        actionLeft = 3;
        actionRight = 4;
        actionFire = 5;
        actionLeftSoft = 6;
        actionRightSoft = 7;
        keyTwo = Canvas.KEY_NUM2;
        keyFour = Canvas.KEY_NUM4;
        keyFive = Canvas.KEY_NUM5;
        keySix = Canvas.KEY_NUM6;
        keyEight = Canvas.KEY_NUM8;
        keyNine = Canvas.KEY_NUM9;
        keyPound = Canvas.KEY_POUND;
        keyStar = Canvas.KEY_STAR;
    }
    
    public static final int mapKeyToAction(int keyCode) {
        // Taking the absolute value lets a negative key code match by its magnitude. Under layout
        // 1, KEY_NUM2 (50) gives 1 and KEY_NUM5 (53) gives 5. An unmatched code, which includes 9,
        // pound and star, comes back as its magnitude, so -6 returns 6, the same as actionLeftSoft
        // under layout 1.
        int code = Math.abs(keyCode);
        if (code == keyTwo) {
            return actionUp;
        } else if (code == keyFive) {
            return actionFire;
        } else if (code == keyFour) {
            return actionLeft;
        } else if (code == keySix) {
            return actionRight;
        } else if (code == keyEight) {
            return actionDown;
        } else {
            return code;
        }
    }



   /**
    * Overwrites the static action values for the given layout. An unlisted type changes nothing.
    * Layouts 4, 5, 6, 11 and 12 leave actionLeftSoft and actionRightSoft at whatever an earlier
    * call set.
    */
   public KeyMap(int keyMapType){
        // Layouts 8 and 13 set identical values. Layout 14 matches layout 2 except that actionFire
        // is 8 instead of 20. Layout 7 is layout 1 with the two soft values swapped.
        switch(keyMapType){
        case 1:
        actionUp = 1;
        actionDown = 2;
        actionLeft = 3;
        actionRight = 4;
        actionFire = 5;
        actionLeftSoft = 6;
        actionRightSoft = 7;
        break;
        
        case 2:
        actionUp = 1;
        actionDown = 6;
        actionLeft = 2;
        actionRight = 5;
        actionFire = 20;
        actionLeftSoft = 21;
        actionRightSoft = 22;
        break;
        
        case 3:
        actionUp = 1;
        actionDown = 2;
        actionLeft = 3;
        actionRight = 4;
        actionFire = 5;
        actionLeftSoft = 21;
        actionRightSoft = 22;
        // Writes the new left soft value, 21, to standard output each time this layout is applied.
        System.out.println(actionLeftSoft);
        break;

        case 4:
        actionUp = 15;
        actionDown = 16;
        actionLeft = 17;
        actionRight = 18;
        actionFire = 24;        
        break;
        
        case 5:
        actionUp = 1;
        actionDown = 2;
        actionLeft = 3;
        actionRight = 4;
        actionFire = 6;
        break;
        
        case 6:
        actionUp = 1;
        actionDown = 2;
        actionLeft = 3;
        actionRight = 4;
        actionFire = 5;
        break;
        
        case 7:
        actionUp = 1;
        actionDown = 2;
        actionLeft = 3;
        actionRight = 4;
        actionFire = 5;
        actionLeftSoft = 7;
        actionRightSoft = 6;
        break;
        
        case 8:
        actionUp = 59;
        actionDown = 60;
        actionLeft = 61;
        actionRight = 62;
        actionFire = 26;
        actionLeftSoft = 1;
        actionRightSoft = 4;
        break;

        case 9:
        actionUp = 1;
        actionDown = 2;
        actionLeft = 3;
        actionRight = 4;
        actionFire = 5;
        actionLeftSoft=202;
        actionRightSoft=203;
        break;
        
        case 10:
        actionUp = 1;
        actionDown = 2;
        actionLeft = 3;
        actionRight = 4;
        actionFire = 5;
        actionLeftSoft=105;
        actionRightSoft=106;
        break;

        case 11:
        actionUp = 16;
        actionDown = 17;
        actionLeft = 19;
        actionRight = 18;
        actionFire = 27;
        break;
        
        case 12:
        actionUp = 1;
        actionDown = 3;
        actionLeft = 2;
        actionRight = 5;
        actionFire = 20;
        break;
        
        case 13:
        actionUp = 59;
        actionDown = 60;
        actionLeft = 61;
        actionRight = 62;
        actionFire = 26;
        actionLeftSoft = 1;
        actionRightSoft = 4;
        break;

        case 14:
        actionUp = 1;
        actionDown = 6;
        actionLeft = 2;
        actionRight = 5;
        actionFire = 8;
        actionLeftSoft = 21;
        actionRightSoft = 22;
        break;
        }

    }

}
