/*
 * Runs an in-game shop screen as a small state machine on a 240x320 canvas. State 0 lists the
 * items on offer and shows a scrolling description of the highlighted one, state 1 shows a
 * purchase-success message, and state 100 offers the unlock bundle. The two-argument constructor
 * picks the starting state from mode; in state 0, render and handleKey rely on the visibleItems
 * and infoBox that rebuildItems builds. handleKey moves the cursor, hands a chosen item to a
 * MenuFlow on the GameCanvas and reports leaving the screen through its return value. The static
 * purchase flags are shared by every instance and decide which rows rebuildItems lists.
 */
package app.shop;

import dorverel.Tools.GameUtils;
import dorverel.Tools.KeyMap;
import dorverel.game.GameCanvas;
import dorverel.textio.PropertyTable;
import dorverel.textio.TextPager;
import game.prop.Prop;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopMenu {

    public int savedState;
    public int state;
    public int cursor;
    public GameCanvas game;
    public TextPager infoBox;
    /**
     * Class-wide flags: once set, doubleExpBought, doubleGoldBought and stealthBought hide items
     * 3, 4 and 5 from the list.
     */
    public static boolean doubleExpBought = false, doubleGoldBought = false, stealthBought = false, unlockAllBought = false;
    public String[] itemNames;
    public Vector visibleItems;
    /**
     * Panel rectangles are stored as {x, y, width, height}; description pagers get width - 30 and
     * height - 20, so the list pager is 190 by 60.
     */
    public int listBounds[];
    public int buyBounds[];
    /**
     * Entries 0 to 6 match itemNames; the extra last entry is the text shown in mode 1.
     */
    public static final String[] itemDescriptions = {
        "购买超值大礼包，内含：连升3级，极品套装，双倍金钱，双倍经验，无敌之术，隐身之术，金币三万",
        "购买此功能当前所有角色等级连升3级。",
        "购买极品武器，辅你驰聘疆场。极品武器共两把，请先检查装备包裹空格，以免造成不必要的损失。",
        "购买双倍经验，购买此功能以后打怪获取经验增加双倍。",
        "购买双倍金钱，购买此功能以后打怪获取金钱增加双倍。",
        "购买隐身之术，特殊的付印，怪物就不会主动来攻击。",
        "购买金币，立即获得三万金币。",
        "激活后续关卡^精彩剧情即将展开，是否要开启后续所有关卡，并赠送惊喜超值大礼包（华佗秘制*5，金钱一万）"};

    /**
     * Sets only the names and panel rectangles; game stays null, so the fire key in state 0 needs
     * a canvas assigned first.
     */
    public ShopMenu() {
        itemNames = new String[]{
            "超值大礼包", "连升三级", "极品套装", "双倍经验", "双倍金钱", "隐身之术", "购买金币"
        };
        listBounds = new int[]{
            10, 200, 220, 80
        };
        buyBounds = new int[]{
            10, 20, 220, 270
        };
    }

    public ShopMenu(int mode, GameCanvas gamecanvas) {
        itemNames = new String[]{
            "超值大礼包", "连升三级", "极品套装", "双倍经验", "双倍金钱", "隐身之术", "购买金币"
        };
        listBounds = new int[]{
            10, 200, 220, 80
        };
        buyBounds = new int[]{
            10, 20, 220, 270
        };
        savedState = gamecanvas.state;
        game = gamecanvas;
        // Mode 0 opens the item list and mode 1 opens the unlock offer; any other mode stays in
        // state 0 without a list built.
        if (mode == 0) {
            state = 0;
            rebuildItems();
        } else if (mode == 1) {
            state = 100;
            infoBox = new TextPager(itemDescriptions[itemDescriptions.length - 1], buyBounds[2] - 30, buyBounds[3] - 20, GameUtils.smallFont);
        }
    }

    /**
     * Clears the whole screen on each call; states 2 to 8 draw nothing more.
     */
    public final void render(Graphics g) {
        g.setColor(0x423331);
        g.fillRect(0, 0, 240, 320);
        if (state == 0) {
            for (int i = 0; i < visibleItems.size(); i++) {

                g.setColor(0xffa900);
                if (i == cursor) {
                    g.setColor(0x00ff37);
                }
                // Rows are 20 px apart from y = 25, so row i sits at 25 + 20i; visibleItems maps
                // each row to an index into itemNames.
                g.drawString(itemNames[((Integer) visibleItems.elementAt(i)).intValue()], 240 / 2, 25 + i * 20, Graphics.HCENTER | Graphics.TOP);
            }

            GameUtils.drawPanel(g, GameUtils.iconImages, listBounds[0], listBounds[1], listBounds[2], listBounds[3], 3, 3, true);
            // Clipping to the panel interior, y 205 to 275 for listBounds, keeps scrolled text
            // inside the frame; the clip is reset to the full screen afterwards.
            g.setClip(0, listBounds[1] + 5, 240, listBounds[3] - 10);
            infoBox.paintScrolling(g, listBounds[1] + 10, 0xffea7d);
            g.setClip(0, 0, 240, 320);
            g.drawString("购买", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("返回", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (state == 1) {
            g.setColor(0xffa900);
            g.drawString("购买成功,请及时保存游戏", 240 / 2, 50, Graphics.HCENTER | Graphics.TOP);
            g.drawString("返回", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (state == 2) {
        } else if (state == 3) {
        } else if (state == 4) {
        } else if (state == 5) {
        } else if (state == 6) {
        } else if (state == 7) {
        } else if (state == 8) {
        } else if (state == 100) {
            GameUtils.drawPanel(g, GameUtils.iconImages, buyBounds[0], buyBounds[1], buyBounds[2], buyBounds[3], 3, 3, true);
            g.setClip(0, buyBounds[1] + 5, 240, buyBounds[3] - 10);
            infoBox.paintScrolling(g, buyBounds[1] + 10, 0xffea7d);
            g.setClip(0, 0, 240, 320);
            g.setColor(0xffa900);
            g.drawString("购买", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("返回", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Returns 0 when the right soft key leaves the list, 1 when it leaves the unlock offer, and
     * -1000 otherwise, meaning the shop stays open.
     */
    public final int handleKey(int i) {
        if (state == 0) {
            if (i == KeyMap.actionUp) {
                // Up and down wrap around; with four rows, up from row 0 goes to row 3. Each move
                // rebuilds the description pager for the newly selected item.
                cursor--;
                if (cursor < 0) {
                    cursor = visibleItems.size() - 1;
                }
                int itemIndex = ((Integer) visibleItems.elementAt(cursor)).intValue();
                infoBox = new TextPager(itemDescriptions[itemIndex], listBounds[2] - 30, listBounds[3] - 20, GameUtils.smallFont);
            } else if (i == KeyMap.actionDown) {
                cursor++;
                if (cursor > visibleItems.size() - 1) {
                    cursor = 0;
                }
                int itemIndex = ((Integer) visibleItems.elementAt(cursor)).intValue();
                infoBox = new TextPager(itemDescriptions[itemIndex], listBounds[2] - 30, listBounds[3] - 20, GameUtils.smallFont);
            } else if (i == KeyMap.actionFire || i == KeyMap.actionLeftSoft) {
                int itemIndex = ((Integer) visibleItems.elementAt(cursor)).intValue();
                // The purchase is handed to a new MenuFlow; only when canBuy passes does it record
                // the current canvas state to return to, start, and switch the canvas to state 11.
                game.progress = new MenuFlow(itemIndex);
                if (game.progress.canBuy()) {
                    game.progress.setReturnState(game.state);
                    game.progress.start();
                    game.state = 11;
                }
            } else if (i == KeyMap.actionRightSoft) {
                return 0;
            }
        } else if (state == 1) {
            if (i == KeyMap.actionRightSoft) {
                // Rebuilding after a purchase drops any item whose flag was just set and clamps
                // the cursor.
                state = 0;
                rebuildItems();
            }
        } else if (state == 100) {
            if (i == KeyMap.actionLeftSoft) {
                PropertyTable propTable = new PropertyTable("/dorverel/game/propData/prop.txt");
                // Grants four identical props and adds 10000 to coins, then shows the success
                // screen.
                for (int i1 = 0; i1 < 4; i1++) {
                    Prop prop = new Prop(propTable, 64);
                    GameUtils.addItem(prop);
                }
                GameUtils.coins += 10000;
                state = 1;
            } else if (i == KeyMap.actionRightSoft) {
                return 1;
            }
        }
        return -1000;
    }

    public final void rebuildItems() {
        visibleItems = new Vector(0, 1);
        for (int index = 0; index < itemNames.length; index++) {
            // Item 5 is kept only without stealthBought, item 3 only without doubleExpBought and
            // item 4 only without doubleGoldBought; every other index passes the last test.
            // Example: with double experience and stealth bought, the rows are 0, 1, 2, 4, 6.
            if (index == 5 ? !stealthBought : index == 3 ? !doubleExpBought : index != 4 || !doubleGoldBought) {
                visibleItems.addElement(new Integer(index));

            }
        }
        int size = visibleItems.size();
        // Items 0, 1, 2 and 6 always pass, so size is at least 4 and the clamp leaves cursor on a
        // row; in the example above, a cursor of 6 becomes 4.
        if (cursor >= size) {
            cursor = size - 1;
        }
        int itemIndex = ((Integer) visibleItems.elementAt(cursor)).intValue();
        System.out.println("====  " + itemIndex);
        infoBox = new TextPager(itemDescriptions[itemIndex], listBounds[2] - 30, listBounds[3] - 20, GameUtils.smallFont);
    }
}
