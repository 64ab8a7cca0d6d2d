/*
 * Runs an in-game pause menu: a grid of entries plus the screens they open, all chosen by one
 * state number that paint, confirm, moveCursor and goBack switch on. From the grid, confirm turns
 * the selected cell into a number from 1 to 9, builds the matching panel or help text and sets
 * state to that number. Later key calls go to that panel until goBack finds it willing to close,
 * drops it and returns to state 0. The inner panels read and change the shared hero sprites, the
 * inventories, coins and volume kept in GameUtils, the help overlay flags on the game canvas and
 * the save records in storage. confirm returns true only from state 9 and goBack only from state
 * 0, so the caller must check both results.
 */
package app.game.customs;

import dorverel.Layer.manager.MapView;
import dorverel.Tools.GameData;
import dorverel.Tools.GameUtils;
import dorverel.Tools.HudLayer;
import dorverel.Tools.NumberPainter;
import dorverel.Tools.Scrollbar;
import dorverel.game.GameCanvas;
import dorverel.textio.PropertyTable;
import dorverel.textio.ResourceReader;
import dorverel.textio.SaveSlots;
import dorverel.textio.TextDialog;
import dorverel.textio.TextPager;
import game.prop.Prop;
import app.sprite.HeroSprite;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

public final class GameMenu {
    /**
     * Entry artwork: paintGrid draws image k as the icon of the k-th cell and image k + 9 as its
     * caption, so the 18 images loaded here cover nine cells.
     */
    public Image[] cellImages;
    public Image[] titleBarImages;
    public Image labelImage;
    /**
     * Cells per row, read from the data file; confirm also divides by it to turn a row and column
     * into a choice number.
     */
    public int gridWidth = 0;
    /**
     * Rows shown at once; the constructor sets it to the full row count, so the whole grid is one
     * page and pageStart stays at 0.
     */
    public int pageRows = 0;
    /**
     * Gaps between cells, read as a tab-separated list: index 0 is the horizontal gap, index 1 the
     * vertical gap.
     */
    public int[] spacing;
    /**
     * Used only for its shape: each row's length is the number of cells in that row, and the last
     * row may be shorter than the rest.
     */
    public int[][] grid;
    int originX = 40;
    int originY = 50;
    int cellWidth;
    int cellHeight;
    /**
     * Index 0 is drawn bottom-right on every screen; index 1 is drawn bottom-left on the grid and
     * on the state 9 prompt.
     */
    public Image[] buttonImages;
    public int selectedCol;
    /**
     * Counted from pageStart, not from the top of grid; the absolute row is pageStart +
     * selectedRow.
     */
    public int selectedRow;
    public int pageStart = 0;
    /**
     * Animated highlight drawn over the selected grid cell; UpgradePanel also uses it to draw the
     * border around its selected stat.
     */
    HudLayer cursor;
    /**
     * Hero slots shared with the game, held by reference; entries may be null, and both hero
     * panels pack the non-null entries into their own arrays.
     */
    HeroSprite[] characters;
    /**
     * helpText, scrollBar and titleImage are set only while state is 7 or 8, and goBack clears
     * them when it leaves those states.
     */
    TextPager helpText;
    Scrollbar scrollBar;
    Image titleImage;
    GameCanvas game;
    // 0 = menu grid; 1-9 = the screen opened from the grid cell with that number
    public int state = 0;
    /**
     * Each panel exists only while state holds its number: confirm creates it, and goBack releases
     * it and sets the field back to null.
     */
    private VolumePanel volumePanel;
    private LoadPanel loadPanel;
    private SavePanel savePanel;
    private InfoPanel infoPanel;
    private BagPanel bagPanel;
    private UpgradePanel upgradePanel;

    /**
     * Drops the images and helper objects held by the menu so they can be collected; the panel
     * fields keep their values.
     */
    public final void release() {
        this.game = null;
        this.cellImages = null;
        this.titleBarImages = null;
        this.labelImage = null;
        this.characters = null;
        this.buttonImages = null;
        this.titleImage = null;
        if (this.scrollBar != null) {
            this.scrollBar.releaseImages();
            this.scrollBar = null;
        }
        if (this.helpText != null) {
            this.helpText.release();
            this.helpText = null;
        }
        if (this.characters != null) {
            this.characters = null;
        }
        if (this.cursor != null) {
            this.cursor.release();
            this.cursor = null;
        }
    }

    /**
     * Loads the menu art and sizes the grid from data file keys. characterList is stored without a
     * copy, so the panels change the caller's hero sprites directly.
     */
    public GameMenu(HeroSprite[] characterList, GameCanvas gameCanvas) {
        this.game = gameCanvas;
        ResourceReader reader = new ResourceReader();
        this.cellImages = new Image[18];
        reader.loadImages(this.cellImages, "/dorverel/icon/icon_13.c", 0, this.cellImages.length);
        this.titleBarImages = new Image[4];
        reader.loadImages(this.titleBarImages, "/dorverel/icon/icon_14.c", 0, this.titleBarImages.length);
        this.buttonImages = new Image[2];
        reader.loadImages(this.buttonImages, "/dorverel/icon/icon_8.c", 0, this.buttonImages.length);
        this.labelImage = reader.loadImage("/dorverel/icon/icon_3.c", 1);
        // paintGrid lays out every cell using the size of the first icon.
        this.cellWidth = this.cellImages[0].getWidth();
        this.cellHeight = this.cellImages[0].getHeight();
        this.gridWidth = GameUtils.dataFile.getInt("g_t_W");
        this.pageRows = GameUtils.dataFile.getInt("g_t_H");
        this.spacing = GameUtils.dataFile.getIntArray("g_t_jg", '\t');
        // Total number of entries; together with gridWidth it sets the row count and the length of
        // the last row.
        int cellCount = GameUtils.dataFile.getInt("g_t_leg");
        // Ceiling division: for example 10 cells with a width of 3 give 10 / 3 + 1 = 4 rows, while
        // 9 cells give exactly 3.
        this.grid = new int[cellCount % this.gridWidth == 0 ? cellCount / this.gridWidth : cellCount / this.gridWidth + 1][];
        for (int row = 0; row < this.grid.length; row++) {
            if (row != this.grid.length - 1) {
                this.grid[row] = new int[this.gridWidth];
            } else {
                // The last row holds the remainder, so 10 cells at width 3 leave a final row of
                // length 1, and 9 cells leave a full row of 3.
                this.grid[row] = new int[cellCount % this.gridWidth == 0 ? this.gridWidth : cellCount % this.gridWidth];
            }
        }
        // With pageRows equal to the row count, grid.length - pageRows is zero, so the scroll
        // branches in moveCursor only wrap between the first and last rows.
        this.pageRows = this.grid.length;
        this.selectedCol = 0;
        this.selectedRow = 0;
        this.pageStart = 0;
        this.cursor = new HudLayer();
        this.characters = characterList;
    }

    /**
     * Clears the whole 240 by 320 screen and draws the view for the current state. The
     * bottom-right button and the title bar are drawn over every state.
     */
    public final void paint(Graphics graphics) {
        graphics.setColor(4338481);
        graphics.fillRect(0, 0, 240, 320);
        if (this.state == 0) {
            this.paintGrid(graphics);
        } else if (this.state == 1) {
            this.upgradePanel.paint(graphics);
        } else if (this.state == 2) {
            this.bagPanel.paint(graphics);
        } else if (this.state == 3) {
            this.infoPanel.paint(graphics);
        } else if (this.state == 4) {
            this.savePanel.paint(graphics, 0);
        } else if (this.state == 5) {
            this.loadPanel.paint(graphics, 0);
        } else if (this.state == 6) {
            this.volumePanel.paint(graphics);
        } else if (this.state == 7 || this.state == 8) {
            // Help and about share one layout: the title picture, a framed panel with the
            // scrollbar at its right edge, and the text pager inside it.
            graphics.drawImage(this.titleImage, 120, 30, Graphics.HCENTER | Graphics.TOP);
            GameUtils.drawPanel(graphics, GameUtils.iconImages, 20, 50, 188, 240, 4, 4, true);
            this.scrollBar.paint(graphics, 208, 50);
            this.helpText.paintLines(graphics, 60, Graphics.HCENTER | Graphics.TOP);
        } else if (this.state == 9) {
            // The state 9 prompt. confirm answers it by returning true; goBack answers it by
            // returning to the grid.
            String prompt = "\u662f\u5426\u8fd4\u56de\u6e38\u620f\u4e3b\u754c\u9762\uff1f";
            graphics.setColor(16771709);
            graphics.drawString(prompt, 120, 140, Graphics.HCENTER | Graphics.TOP);
            graphics.drawImage(this.buttonImages[1], 5, 315, Graphics.BOTTOM | Graphics.LEFT);
        }
        // This is drawn in every state, anchored bottom-right. The title bar is drawn last so it
        // covers the top edge.
        graphics.drawImage(this.buttonImages[0], 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
        this.paintTitleBar(graphics);
    }

    /**
     * Handles the confirm key. On the grid it opens the screen for the selected cell; in other
     * states it passes the key to the open panel. Returns true only when confirm is pressed on the
     * state 9 prompt.
     */
    public final boolean confirm() {
        if (this.state == 0) {
            int choice;
            // Turns the cursor into a 1-based cell number. For example, with gridWidth 3,
            // pageStart 0, selectedRow 1 and selectedCol 2 the number is (0 + 1) * 3 + 2 + 1 = 6,
            // which opens the volume panel. Numbers above 9 leave state unchanged.
            if ((choice = (this.pageStart + this.selectedRow) * this.gridWidth + this.selectedCol + 1) == 1) {
                // A new panel is built each time one is entered, so its cursor and screen-local
                // values start over.
                this.upgradePanel = new UpgradePanel();
                this.state = 1;
            } else if (choice == 2) {
                this.bagPanel = new BagPanel();
                this.state = 2;
            } else if (choice == 3) {
                this.infoPanel = new InfoPanel();
                this.state = 3;
            } else if (choice == 4) {
                this.savePanel = new SavePanel();
                this.state = 4;
            } else if (choice == 5) {
                this.loadPanel = new LoadPanel();
                this.state = 5;
            } else if (choice == 6) {
                this.volumePanel = new VolumePanel();
                this.state = 6;
            } else if (choice == 7) {
                // Help and about read their text from /ha.txt under the keys help and about, and
                // use frames 0 and 1 of the same title image set.
                this.titleImage = new ResourceReader().loadImage("/dorverel/icon/icon_24.c", 0);
                this.helpText = new TextPager(240, 158, 220, 16771709, new PropertyTable("/ha.txt").getString("help"), GameUtils.smallFont);
                // The scrollbar is sized from the pager's total and visible line counts, so the
                // two stay in step when moveCursor scrolls them together.
                this.scrollBar = new Scrollbar(240, this.helpText.getLineCount(), this.helpText.getVisibleLines());
                this.state = 7;
            } else if (choice == 8) {
                this.titleImage = new ResourceReader().loadImage("/dorverel/icon/icon_24.c", 1);
                this.helpText = new TextPager(240, 158, 220, 16771709, new PropertyTable("/ha.txt").getString("about"), GameUtils.smallFont);
                this.scrollBar = new Scrollbar(240, this.helpText.getLineCount(), this.helpText.getVisibleLines());
                this.state = 8;
            } else if (choice == 9) {
                this.state = 9;
            }
        } else if (this.state == 1) {
            this.upgradePanel.confirm();
        } else if (this.state == 2) {
            this.bagPanel.confirm();
        } else if (this.state != 3) {
            if (this.state == 4) {
                this.savePanel.confirm();
            } else if (this.state == 5) {
                this.loadPanel.confirm();
            } else if (this.state != 6 && this.state != 7 && this.state != 8 && this.state == 9) {
                return true;
            }
        }
        return false;
    }

    /**
     * On the grid, a vertical step past the top or bottom wraps to the other end. A horizontal
     * step past the end of a row moves to the first cell of the next row. A step before the start
     * moves to the last cell of the previous row, wrapping from the first row to the last. In
     * other states the step goes to the open panel.
     */
    public final void moveCursor(int dx, int dy) {
        if (this.state == 0) {
            this.selectedRow += dy;
            if (this.selectedRow < 0) {
                if (this.pageStart == 0) {
                    this.pageStart = this.grid.length - this.pageRows;
                    this.selectedRow = this.pageRows - 1;
                } else {
                    this.pageStart--;
                    this.selectedRow = 0;
                }
            } else if (this.selectedRow > this.pageRows - 1) {
                if (this.pageStart == this.grid.length - this.pageRows) {
                    this.pageStart = 0;
                    this.selectedRow = 0;
                } else {
                    this.pageStart++;
                    this.selectedRow = this.pageRows - 1;
                }
            }
            // Keeps the column inside the row just entered before dx is applied, because the last
            // row can be shorter. For example, moving down from column 2 into a one-cell last row
            // puts the cursor on column 0.
            if (this.selectedCol > this.grid[this.pageStart + this.selectedRow].length - 1) {
                this.selectedCol = this.grid[this.pageStart + this.selectedRow].length - 1;
            }
            this.selectedCol += dx;
            if (this.selectedCol < 0) {
                // Stepping left off column 0 lands on the last cell of the row above, or of the
                // last row when already on the top row. The recursive call then changes the row
                // and handles its wrap.
                if (this.pageStart + this.selectedRow != 0) {
                    this.selectedCol = this.grid[this.pageStart + this.selectedRow - 1].length - 1;
                } else {
                    this.selectedCol = this.grid[this.grid.length - 1].length - 1;
                }
                this.moveCursor(0, -1);
            }
            // Stepping right past the end of a row lands on column 0 of the next row; the
            // recursive call wraps from the last row to the first.
            if (this.selectedCol > this.grid[this.pageStart + this.selectedRow].length - 1) {
                this.selectedCol = 0;
                this.moveCursor(0, 1);
                return;
            }
        } else {
            if (this.state == 1) {
                this.upgradePanel.moveCursor(dx, dy);
                return;
            }
            if (this.state == 2) {
                this.bagPanel.moveCursor(dx, dy);
                return;
            }
            if (this.state == 3) {
                return;
            }
            if (this.state == 4) {
                this.savePanel.moveCursor(dy);
                return;
            }
            if (this.state == 5) {
                this.loadPanel.moveCursor(dy);
                return;
            }
            if (this.state == 6) {
                // The volume panel receives the negated steps, so the net change is dx - dy: a dx
                // of +1 raises the volume by one, and a dy of +1 lowers it by one.
                this.volumePanel.adjust(-dx, -dy);
                return;
            }
            if (this.state == 7 || this.state == 8) {
                // The text and the scrollbar scroll by the same dy, so the bar keeps matching the
                // visible lines.
                this.helpText.scroll(dy);
                this.scrollBar.scroll(1, dy);
            }
        }
    }

    /**
     * Handles the back key. On the grid it returns true and changes nothing. In a panel it asks
     * the panel whether it may close and, if so, releases it, clears the field and returns to the
     * grid. Every non-grid path ends with System.gc() and returns false.
     */
    public final boolean goBack() {
        if (this.state == 0) {
            return true;
        }
        if (this.state == 1) {
            if (this.upgradePanel.back()) {
                this.upgradePanel.release();
                this.upgradePanel = null;
                this.state = 0;
            }
        } else if (this.state == 2) {
            // The bag and upgrade panels first step back through their own inner stages and allow
            // the close only from their first stage.
            if (this.bagPanel.tryClose()) {
                this.bagPanel.release();
                this.bagPanel = null;
                this.state = 0;
            }
        } else if (this.state == 3) {
            if (this.infoPanel.canExit()) {
                this.infoPanel.release();
                this.infoPanel = null;
                this.state = 0;
            }
        } else if (this.state == 4) {
            if (this.savePanel.canExit()) {
                this.savePanel.release();
                this.savePanel = null;
                this.state = 0;
            }
        } else if (this.state == 5) {
            // The load panel closes on the first back, with no check.
            this.loadPanel.release();
            this.loadPanel = null;
            this.state = 0;
        } else if (this.state == 6) {
            // For the volume panel, back is what closes it, because its confirm always returns
            // true.
            if (this.volumePanel.confirm()) {
                this.volumePanel.release();
                this.volumePanel = null;
                this.state = 0;
            }
        } else if (this.state != 7 && this.state != 8) {
            if (this.state == 9) {
                this.state = 0;
            }
        } else {
            // Help and about have no panel object, so dropping the pager, the scrollbar and the
            // title picture is enough.
            this.helpText = null;
            this.scrollBar = null;
            this.titleImage = null;
            this.state = 0;
        }
        // Requests a collection right after a screen is dropped, so its images can be freed.
        System.gc();
        return false;
    }

    /**
     * For each cell it draws the icon, the highlight if the cell is selected, a shared label plate
     * under the icon and the caption image under that. cellIndex counts the cells drawn, so the
     * artwork follows cell order.
     */
    private void paintGrid(Graphics graphics) {
        int cellIndex = 0;
        for (int row = this.pageStart; row < this.pageStart + this.pageRows; row++) {
            for (int col = 0; col < this.grid[row].length; col++) {
                int x = this.originX + col * (this.cellWidth + this.spacing[0]);
                // Rows are spaced by cell height plus the vertical gap; x is the cell's centre
                // because every image here is anchored at HCENTER.
                int y = this.originY + row * (this.cellHeight + this.spacing[1]);
                graphics.drawImage(this.cellImages[cellIndex], x, y, Graphics.HCENTER | Graphics.TOP);
                if (row == this.selectedRow + this.pageStart && col == this.selectedCol) {
                    // The highlight is drawn one pixel left of the cell centre.
                    this.cursor.drawAnimation(graphics, 0, x - 1, y, Graphics.HCENTER | Graphics.TOP);
                }
                int labelY = y + this.cellHeight;
                graphics.drawImage(this.labelImage, x, labelY, Graphics.HCENTER | Graphics.TOP);
                // The caption sits two pixels below the label plate.
                int captionY = labelY + (this.labelImage.getHeight() + 2);
                graphics.drawImage(this.cellImages[cellIndex + 9], x, captionY, Graphics.HCENTER | Graphics.TOP);
                cellIndex++;
            }
        }
        graphics.drawImage(this.buttonImages[1], 5, 315, Graphics.BOTTOM | Graphics.LEFT);
    }

    private void paintTitleBar(Graphics graphics) {
        // The middle frame is tiled across the full width, then the two end caps are drawn over it
        // at left and right, and the centre badge is drawn last.
        GameUtils.drawTiledBackground(graphics, this.titleBarImages[1], 0, 0, 240, this.titleBarImages[1].getHeight());
        graphics.drawImage(this.titleBarImages[0], 0, 0, 0);
        graphics.drawImage(this.titleBarImages[2], 240, 0, Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(this.titleBarImages[3], 120, 3, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Screen for spending a hero's attribute points. In mode 0 horizontal steps pick the hero, in
     * mode 1 the player picks one of four stats in a 2 by 2 grid, and in mode 2 points move
     * between the pool and that stat. back steps out one mode and, when leaving mode 2, writes the
     * change to the hero.
     */
    private final class UpgradePanel {
        /**
         * Index into heroes, not into owner.characters.
         */
        private int heroIndex;
        /**
         * Selected stat: 0 attack, 1 defense, 2 mana, 3 magic defense, the same order used by
         * paint and back.
         */
        private int statIndex;
        private Image[] headerImages;
        private Image[] barImages;
        private int rowGap;
        /**
         * Points not yet written to the hero. Entries 0 to 3 are per stat and entry 4 is the
         * remaining pool. Their sum stays equal to the hero's attributePoints while points are
         * moved and after a commit.
         */
        private int[] pendingGains;
        /**
         * Used only for its 2 by 2 shape when paint lays out the stat block.
         */
        private int[][] gridCells;
        /**
         * One row per hero holding x, y, the active flag as 1 or 0, and facing. Captured on entry
         * and restored when back is pressed in mode 0.
         */
        private int[][] savedHeroStates;
        private Image[] statIcons;
        private Image[] borderFrames;
        private int mode;
        private TextPager infoText;
        private HeroSprite[] heroes;
        private Image[] digits0;
        private Image[] digits2;
        private Image[] digits3;
        /**
         * Position in the 2 by 2 stat grid; moveCursor derives statIndex from it as selRow * 2 +
         * selCol.
         */
        private int selCol;
        private int selRow;
        private final GameMenu owner;

        {
            // Runs when GameMenu.confirm builds the panel. It needs at least one non-null hero,
            // because hero 0 is read right away.
            this.owner = GameMenu.this;
            this.heroIndex = 0;
            this.statIndex = 0;
            this.rowGap = 10;
            this.gridCells = new int[2][2];
            this.mode = 0;
            ResourceReader reader = new ResourceReader();
            // Two passes over owner.characters: the first counts the non-null heroes, the second
            // copies them in order into a packed array. For example, slots {A, null, B} give
            // heroes {A, B}.
            int heroCount = 0;
            for (int i = 0; i < owner.characters.length; i++) {
                if (owner.characters[i] != null) {
                    heroCount++;
                }
            }
            this.heroes = new HeroSprite[heroCount];
            int heroSlot = 0;
            for (int j = 0; j < owner.characters.length; j++) {
                if (owner.characters[j] != null) {
                    this.heroes[heroSlot] = owner.characters[j];
                    heroSlot++;
                }
            }
            this.headerImages = new Image[9];
            reader.loadImages(this.headerImages, "/dorverel/icon/icon_15.c", 0, this.headerImages.length);
            this.barImages = new Image[4];
            reader.loadImages(this.barImages, "/dorverel/icon/icon_16.c", 0, this.barImages.length);
            this.statIcons = new Image[14];
            reader.loadImages(this.statIcons, "/dorverel/icon/icon_17.c", 0, this.statIcons.length);
            this.borderFrames = new Image[4];
            reader.loadImages(this.borderFrames, "/dorverel/icon/icon_18.c", 0, this.borderFrames.length);
            this.digits0 = new Image[12];
            reader.loadImages(this.digits0, "/num_0.c", 0, this.digits0.length);
            this.digits2 = new Image[12];
            reader.loadImages(this.digits2, "/num_2.c", 0, this.digits2.length);
            this.digits3 = new Image[12];
            reader.loadImages(this.digits3, "/num_3.c", 0, this.digits3.length);
            this.pendingGains = new int[5];
            this.pendingGains[0] = 0;
            this.pendingGains[1] = 0;
            this.pendingGains[2] = 0;
            this.pendingGains[3] = 0;
            // The pool starts with all of hero 0's unspent points, and no stat has a pending gain.
            this.pendingGains[4] = this.heroes[this.heroIndex].attributePoints;
            this.savedHeroStates = new int[this.heroes.length][4];
            for (int k = 0; k < this.savedHeroStates.length; k++) {
                this.savedHeroStates[k][0] = this.heroes[k].posX;
                this.savedHeroStates[k][1] = this.heroes[k].posY;
                if (this.heroes[k].active) {
                    this.savedHeroStates[k][2] = 1;
                }
                if (!this.heroes[k].active) {
                    this.savedHeroStates[k][2] = 0;
                }
                this.savedHeroStates[k][3] = this.heroes[k].facing;
                // Every hero is made active, given action 13 and placed at the fixed point 70, 120
                // with the camera offset subtracted.
                this.heroes[k].active = true;
                this.heroes[k].setAction((short) 13, 100);
                this.heroes[k].setPosition(70 - MapView.camX, 120 - MapView.camY);
            }
            // Hint 0 is shown when the hero has points to spend, and hint 1 when it has none.
            if (this.heroes[this.heroIndex].attributePoints > 0) {
                this.infoText = new TextPager(GameData.attributeHints[0], 180, 60, GameUtils.smallFont);
            } else {
                this.infoText = new TextPager(GameData.attributeHints[1], 180, 60, GameUtils.smallFont);
            }
            // The help overlay stays up until it is marked ready. Until then confirm only dismisses
            // it, moveSelection and back are ignored, and paint keeps drawing it.
            if (!owner.game.helpPage.attributeShown) {
                owner.game.helpPage.setText(owner.game.helpPage.attributeHelpText);
            }
        }

        /**
         * Drops the art and the hint pager; the hero sprites themselves keep their state.
         */
        public final void release() {
            this.barImages = null;
            this.statIcons = null;
            this.borderFrames = null;
            this.headerImages = null;
            this.digits2 = null;
            this.digits0 = null;
            if (this.infoText != null) {
                this.infoText.release();
                this.infoText = null;
            }
            if (this.heroes != null) {
                this.heroes = null;
            }
            this.digits0 = null;
        }

        /**
         * Draws from top to bottom: five header rows (level, health, mana, experience, free
         * points), the 2 by 2 stat block with pending gains, a hint panel, the hero sprite and,
         * until it is dismissed, the help overlay.
         */
        public final void paint(Graphics graphics) {
            int y = this.owner.originY - 20;
            for (int i = 0; i < 5; i++) {
                graphics.drawImage(this.headerImages[i], 120, y, 0);
                if (i == 0) {
                    NumberPainter.drawDigits(graphics, this.digits2, this.heroes[this.heroIndex].level, 120 + this.headerImages[i].getWidth() + 5,
                            y + this.headerImages[i].getHeight(), Graphics.LEFT, Graphics.BOTTOM);
                } else if (i == 4) {
                    NumberPainter.drawDigits(graphics, this.digits2, this.pendingGains[4], 120 + this.headerImages[i].getWidth() + 5,
                            y + this.headerImages[i].getHeight(), Graphics.LEFT, Graphics.BOTTOM);
                } else {
                    // Vertical offset that centres the bar frame within a header row.
                    int barY = (this.headerImages[0].getHeight() - this.barImages[3].getHeight()) / 2;
                    graphics.drawImage(this.barImages[3], 120 + this.headerImages[0].getWidth() + 5, y + barY, 0);
                    if (i == 1) {
                        int barWidth = this.barImages[0].getWidth() - 2;
                        // Fill width is value times inner width divided by the maximum: with
                        // health 50 of 100 and a 62 pixel bar image, the inner width is 60 and 30
                        // pixels are shown. The maximum must be nonzero.
                        int fill = this.heroes[this.heroIndex].health * barWidth / this.heroes[this.heroIndex].maxHealth();
                        // The clip starts one pixel in and is fill pixels wide, so drawing the
                        // whole bar image shows only its filled part; the clip is then reset to
                        // the full screen.
                        graphics.setClip(120 + this.headerImages[0].getWidth() + 5 + 1, y + barY, fill, this.headerImages[0].getHeight());
                        graphics.drawImage(this.barImages[0], 120 + this.headerImages[0].getWidth() + 5, y + barY, 0);
                        graphics.setClip(0, 0, 240, 320);
                        int health = this.heroes[this.heroIndex].health;
                        int maxHealth = this.heroes[this.heroIndex].maxHealth();
                        NumberPainter scorePainter;
                        (scorePainter = new NumberPainter()).setOrigin(120 + this.headerImages[0].getWidth() + 5 + 36, y + barY);
                        scorePainter.setAnchor(Graphics.HCENTER, Graphics.TOP);
                        scorePainter.drawScore(graphics, health, maxHealth, this.digits0);
                    } else if (i == 2) {
                        int barWidth = this.barImages[0].getWidth() - 2;
                        int fill = this.heroes[this.heroIndex].mana * barWidth / this.heroes[this.heroIndex].maxMana();
                        graphics.setClip(120 + this.headerImages[0].getWidth() + 5 + 1, y + barY, fill, this.headerImages[0].getHeight());
                        graphics.drawImage(this.barImages[1], 120 + this.headerImages[0].getWidth() + 5, y + barY, 0);
                        graphics.setClip(0, 0, 240, 320);
                        int mana = this.heroes[this.heroIndex].mana;
                        int maxMana = this.heroes[this.heroIndex].maxMana();
                        NumberPainter scorePainter;
                        (scorePainter = new NumberPainter()).setOrigin(120 + this.headerImages[0].getWidth() + 5 + 36, y + barY);
                        scorePainter.setAnchor(Graphics.HCENTER, Graphics.TOP);
                        scorePainter.drawScore(graphics, mana, maxMana, this.digits0);
                    } else if (i == 3) {
                        int barWidth = this.barImages[0].getWidth() - 2;
                        int fill = this.heroes[this.heroIndex].exp * barWidth / this.heroes[this.heroIndex].expForNextLevel();
                        graphics.setClip(120 + this.headerImages[0].getWidth() + 5 + 1, y + barY, fill, this.headerImages[0].getHeight());
                        graphics.drawImage(this.barImages[2], 120 + this.headerImages[0].getWidth() + 5, y + barY, 0);
                        graphics.setClip(0, 0, 240, 320);
                        int experience = this.heroes[this.heroIndex].exp;
                        int expMax = this.heroes[this.heroIndex].expForNextLevel();
                        NumberPainter scorePainter;
                        (scorePainter = new NumberPainter()).setOrigin(120 + this.headerImages[0].getWidth() + 5 + 36, y + barY);
                        scorePainter.setAnchor(Graphics.HCENTER, Graphics.TOP);
                        scorePainter.drawScore(graphics, experience, expMax, this.digits0);
                    }
                    graphics.setClip(0, 0, 240, 320);
                }
                // Each header row advances by the height of header 0 plus rowGap.
                y += this.headerImages[0].getHeight() + this.rowGap;
            }
            int statSlot = 0;
            y += 10;
            for (int row = 0; row < this.gridCells.length; row++) {
                for (int col = 0; col < this.gridCells[row].length; col++) {
                    // Stat columns sit at x 30 and 130.
                    int x = 30 + col * 100;
                    // headerImages 5 to 8 are the stat labels, one per slot.
                    graphics.drawImage(this.headerImages[5 + statSlot], x, y, 0);
                    int valueX = x + this.headerImages[5 + statSlot].getWidth() + 3;
                    int valueY = y + this.headerImages[5 + statSlot].getHeight() - 1;
                    int value = 0;
                    if (statSlot == 0) {
                        value = this.heroes[this.heroIndex].baseAttack;
                    } else if (statSlot == 1) {
                        value = this.heroes[this.heroIndex].baseDefense;
                    } else if (statSlot == 2) {
                        value = this.heroes[this.heroIndex].baseMana;
                    } else if (statSlot == 3) {
                        value = this.heroes[this.heroIndex].baseMagicDefense;
                    }
                    NumberPainter.drawDigits(graphics, this.digits3, value, valueX, valueY, Graphics.LEFT, Graphics.BOTTOM);
                    // afterX is the right edge of the printed value: its digit count times the
                    // digit width, plus 3. For example, a value of 125 with 8 pixel digits gives
                    // valueX + 27.
                    int afterX = valueX + (String.valueOf(value).length() * this.digits3[0].getWidth() + 3);
                    if (this.pendingGains[statSlot] > 0) {
                        // A pending gain shows glyph 10 of digits2 followed by the amount, and
                        // afterX moves past it so the highlight box covers the gain too.
                        graphics.drawImage(this.digits2[10], afterX, valueY, Graphics.BOTTOM | Graphics.LEFT);
                        int plusX = afterX + (this.digits2[10].getWidth() + 3);
                        NumberPainter.drawDigits(graphics, this.digits2, this.pendingGains[statSlot], plusX, valueY, Graphics.LEFT, Graphics.BOTTOM);
                        afterX = plusX + String.valueOf(this.pendingGains[statSlot]).length() * this.digits2[0].getWidth();
                    }
                    // The selection box is drawn only while a stat is being chosen or changed, and
                    // it covers the label, the value and any gain.
                    if ((this.mode == 1 || this.mode == 2) && statSlot == this.statIndex) {
                        int boxX = 30 + col * 100 - 2;
                        int boxY = y - 2;
                        int boxW = afterX - boxX + 2;
                        int boxH = this.headerImages[5 + statSlot].getHeight() + 2;
                        // The border extends 2 pixels beyond the box on each side and is drawn
                        // with the four frame images.
                        this.owner.cursor.drawBorder(graphics, this.borderFrames, boxX - 2, boxY - 2, boxW + 4, boxH + 4, 2, 2);
                    }
                    statSlot++;
                }
                y += this.headerImages[5].getHeight() + this.rowGap;
            }
            y += 10;
            // The hint panel starts 10 pixels under the stat block and reaches down to 25 pixels
            // above the bottom of the 320 pixel screen.
            GameUtils.drawPanel(graphics, GameUtils.iconImages, 20, y, 200, 320 - y - 25, 4, 4, true);
            // The panels' pagers come from the scrolling constructor, drawn by paintScrolling(g, y,
            // rgb); paintLines takes an alignment there, not a colour.
            this.infoText.paintScrolling(graphics, y + 7, 16771709);
            // The hero is drawn first and its animation is then advanced one step per paint.
            this.heroes[this.heroIndex].draw(graphics);
            this.heroes[this.heroIndex].tickAnimation();
            // The overlay is drawn last so it covers the panel until confirm marks it shown.
            if (!this.owner.game.helpPage.attributeShown) {
                this.owner.game.helpPage.render(graphics);
            }
        }

        /**
         * In mode 0 horizontal steps switch heroes, in mode 1 both axes move the stat selection,
         * and in mode 2 horizontal steps move single points: left returns one point from the stat
         * to the pool, right spends one point from the pool on the stat.
         */
        public final void moveCursor(int dx, int dy) {
            if (this.mode == 0) {
                // With only one hero the move is ignored. The hero index clamps at both ends
                // instead of wrapping.
                if (this.heroes.length > 1) {
                    this.heroIndex += dx;
                    if (this.heroIndex < 0) {
                        this.heroIndex = 0;
                    } else if (this.heroIndex > this.heroes.length - 1) {
                        this.heroIndex = this.heroes.length - 1;
                    }
                    // Any hero step, even one that stays on the same index at an end, starts a
                    // fresh pending table from that hero's points and discards uncommitted gains.
                    this.pendingGains = new int[5];
                    this.pendingGains[0] = 0;
                    this.pendingGains[1] = 0;
                    this.pendingGains[2] = 0;
                    this.pendingGains[3] = 0;
                    this.pendingGains[4] = this.heroes[this.heroIndex].attributePoints;
                    if (this.heroes[this.heroIndex].attributePoints > 0) {
                        this.infoText = new TextPager(GameData.attributeHints[0], 180, 60, GameUtils.smallFont);
                        return;
                    }
                    this.infoText = new TextPager(GameData.attributeHints[1], 180, 60, GameUtils.smallFont);
                    return;
                }
            } else {
                if (this.mode == 1) {
                    this.moveSelection(dx, dy);
                    // For example, row 1 and column 0 give stat 2, mana.
                    this.statIndex = this.selRow * 2 + this.selCol;
                    this.infoText = new TextPager(GameData.statHints[this.statIndex], 180, 60, GameUtils.smallFont);
                    return;
                }
                if (this.mode == 2) {
                    if (dx < 0) {
                        // Left does nothing when the stat has no pending gain, so this panel never
                        // takes a stat below the hero's stored value.
                        if (this.pendingGains[this.statIndex] > 0) {
                            this.pendingGains[this.statIndex]--;
                            this.pendingGains[4]++;
                            return;
                        }
                    } else if (dx > 0 && this.pendingGains[4] > 0) {
                        this.pendingGains[4]--;
                        this.pendingGains[this.statIndex]++;
                    }
                }
            }
        }

        /**
         * Moves within the 2 by 2 stat grid and clamps at its edges; it is ignored while the help
         * overlay is still showing.
         */
        private void moveSelection(int dc, int dr) {
            if (!this.owner.game.helpPage.attributeShown) {
                return;
            }
            this.selCol += dc;
            this.selRow += dr;
            if (this.selCol < 0) {
                this.selCol = 0;
            } else if (this.selCol > 1) {
                this.selCol = 1;
            }
            if (this.selRow < 0) {
                this.selRow = 0;
                return;
            }
            if (this.selRow > 1) {
                this.selRow = 1;
            }
        }

        public final void confirm() {
            // This first confirm only dismisses the help overlay and does not advance the mode.
            if (!this.owner.game.helpPage.attributeShown) {
                this.owner.game.helpPage.attributeShown = true;
                return;
            }
            // Entering mode 1 starts on stat 0 and shows its hint; selCol and selRow are also 0 at
            // this point, because back from mode 1 resets them.
            if (this.mode == 0) {
                this.mode = 1;
                this.statIndex = 0;
                this.infoText = new TextPager(GameData.statHints[this.statIndex], 180, 60, GameUtils.smallFont);
                return;
            }
            if (this.mode == 1) {
                // Mode 2 shows hint 4 of statHints; confirm in mode 2 does nothing more.
                this.infoText = new TextPager(GameData.statHints[4], 180, 60, GameUtils.smallFont);
                this.mode = 2;
            }
        }

        /**
         * Steps out one mode. Returns true only from mode 0, after every hero is put back as
         * saved; GameMenu then closes the panel.
         */
        public final boolean back() {
            if (!this.owner.game.helpPage.attributeShown) {
                return false;
            }
            if (this.mode == 0) {
                // Each hero gets back its saved x, y and active flag, and action 0 with its saved
                // facing.
                for (int i = 0; i < this.savedHeroStates.length; i++) {
                    this.heroes[i].posX = this.savedHeroStates[i][0];
                    this.heroes[i].posY = this.savedHeroStates[i][1];
                    if (this.savedHeroStates[i][2] == 0) {
                        this.heroes[i].active = false;
                    } else if (this.savedHeroStates[i][2] == 1) {
                        this.heroes[i].active = true;
                    }
                    this.heroes[i].setAction((short) 0, this.savedHeroStates[i][3]);
                }
                return true;
            }
            // Leaving stat choice resets the selection to stat 0 and brings back the hero hint.
            if (this.mode == 1) {
                this.selCol = 0;
                this.selRow = 0;
                this.statIndex = 0;
                if (this.heroes[this.heroIndex].attributePoints > 0) {
                    this.infoText = new TextPager(GameData.attributeHints[0], 180, 60, GameUtils.smallFont);
                } else {
                    this.infoText = new TextPager(GameData.attributeHints[1], 180, 60, GameUtils.smallFont);
                }
                this.mode = 0;
            } else if (this.mode == 2) {
                // Only the selected stat is committed; mode 2 changes only that stat, so the other
                // stats have no pending gain. For example, a gain of 2 on attack with a pool of 1
                // adds 2 to baseAttack and leaves attributePoints at 1.
                if (this.statIndex == 0) {
                    this.heroes[this.heroIndex].baseAttack += this.pendingGains[this.statIndex];
                } else if (this.statIndex == 1) {
                    this.heroes[this.heroIndex].baseDefense += this.pendingGains[this.statIndex];
                } else if (this.statIndex == 2) {
                    this.heroes[this.heroIndex].baseMana += this.pendingGains[this.statIndex];
                } else if (this.statIndex == 3) {
                    this.heroes[this.heroIndex].baseMagicDefense += this.pendingGains[this.statIndex];
                }
                this.heroes[this.heroIndex].attributePoints = this.pendingGains[4];
                // Zeroing the committed gain keeps the pending table in step with the hero, so the
                // same gain is not added again by a later commit.
                this.pendingGains[this.statIndex] = 0;
                this.mode = 1;
                this.infoText = new TextPager(GameData.statHints[this.statIndex], 180, 60, GameUtils.smallFont);
            }
            return false;
        }
    }

    /**
     * Equipment and inventory screen driven by a stage number. Stage 0 chooses between the
     * equipment card (heroIndex 0) and the bag card (heroIndex 1). Stages 1 and 2 pick an
     * equipment slot and then a matching item from inventory 0. Stages 3 to 6 pick an inventory
     * tab, an item in the bag grid and a hero to use it on, then show the result. tryClose walks
     * these stages backward.
     */
    private final class BagPanel {
        private int stage;
        /**
         * In stage 0 this is the chosen card, 0 or 1; from stage 1 on it is the index of the hero
         * being equipped.
         */
        private int heroIndex;
        private Image[] cardImages;
        /**
         * Equipment slot, 0 to 4, under the cursor in stages 1 and 2.
         */
        private int selectedSlot;
        /**
         * Reused: in stage 2 it is the candidate's position within the visible window; in stages 3
         * to 6 it is the inventory tab, 0 to 2, whose items are shown.
         */
        private int cursor;
        private HeroSprite[] heroes;
        /**
         * Reused: in stages 1 and 2 it holds one row per hero with x, y, facing and action, saved
         * on entering stage 1. In stages 3 to 6 it is a bag_H by bag_W array used only for its
         * shape.
         */
        private int[][] grid;
        private Image[] statIcons;
        private Image[] equipSlotImages;
        private Image[] digits2;
        private Image[] digits3;
        private Image[] slotFrames;
        private Image[] tabIcons;
        private Image[] selectFrames;
        private Image[] digits0;
        private Image[] itemIcons;
        private Image coinIcon;
        private Image[] smallDigits;
        /**
         * Change to each total stat if the candidate under the cursor were equipped, in paint's
         * order: magic defense, max mana, defense, attack. When null, no deltas are drawn.
         */
        private int[] statDeltas;
        private HudLayer cursorBorder;
        private int visibleSlots;
        /**
         * Items from inventory 0 that fit the selected slot, rebuilt by refreshCandidates.
         */
        private Vector candidates;
        private TextPager tooltip;
        /**
         * Width and height of the tooltip panel; they also size the pagers and the candidate row.
         */
        private int[] panelSize;
        private int[][] savedHeroStates;
        private int selCol;
        private int selRow;
        /**
         * Reused: in stage 2 it is the index of the first visible candidate; in stage 5 it is the
         * hero chosen to receive the item.
         */
        private int scroll;
        private final GameMenu owner;

        {
            // Built by GameMenu.confirm. Like UpgradePanel, it packs the non-null heroes, saves
            // their state, poses all of them at one spot and loads the art.
            this.owner = GameMenu.this;
            this.stage = 0;
            this.heroIndex = 0;
            this.selectedSlot = 0;
            this.cursor = 0;
            this.tooltip = null;
            this.panelSize = new int[]{200, 60};
            this.selCol = 0;
            this.selRow = 0;
            this.scroll = 0;
            // heroIndex serves first as the counter for the packed size and then as the copy
            // position, and is then reset to 0.
            for (int i = 0; i < owner.characters.length; i++) {
                if (owner.characters[i] != null) {
                    this.heroIndex++;
                }
            }
            this.heroes = new HeroSprite[this.heroIndex];
            this.heroIndex = 0;
            for (int i = 0; i < owner.characters.length; i++) {
                if (owner.characters[i] != null) {
                    this.heroes[this.heroIndex] = owner.characters[i];
                    this.heroIndex++;
                }
            }
            this.savedHeroStates = new int[this.heroes.length][4];
            this.heroIndex = 0;
            for (int i = 0; i < this.savedHeroStates.length; i++) {
                this.savedHeroStates[i][0] = this.heroes[i].posX;
                this.savedHeroStates[i][1] = this.heroes[i].posY;
                if (this.heroes[i].active) {
                    this.savedHeroStates[i][2] = 1;
                }
                if (!this.heroes[i].active) {
                    this.savedHeroStates[i][2] = 0;
                }
                this.savedHeroStates[i][3] = this.heroes[i].facing;
                this.heroes[i].active = true;
                this.heroes[i].setAction((short) 13, 100);
                this.heroes[i].setPosition(70 - MapView.camX, 120 - MapView.camY);
            }
            this.cursorBorder = new HudLayer();
            this.candidates = new Vector(0, 1);
            ResourceReader reader = new ResourceReader();
            this.cardImages = new Image[4];
            reader.loadImages(this.cardImages, "/dorverel/icon/icon_19.c", 0, this.cardImages.length);
            this.statIcons = new Image[4];
            reader.loadImages(this.statIcons, "/dorverel/icon/icon_15.c", 5, this.statIcons.length);
            this.equipSlotImages = new Image[10];
            reader.loadImages(this.equipSlotImages, "/dorverel/icon/icon_20.c", 0, this.equipSlotImages.length);
            this.slotFrames = new Image[14];
            reader.loadImages(this.slotFrames, "/dorverel/icon/icon_25.c", 0, this.slotFrames.length);
            this.tabIcons = new Image[6];
            reader.loadImages(this.tabIcons, "/dorverel/icon/icon_26.c", 0, this.tabIcons.length);
            this.selectFrames = new Image[9];
            reader.loadImages(this.selectFrames, "/dorverel/icon/icon_25.c", 3, this.selectFrames.length);
            this.digits0 = new Image[12];
            reader.loadImages(this.digits0, "/num_0.c", 0, this.digits0.length);
            this.itemIcons = new Image[68];
            reader.loadImages(this.itemIcons, "/dorverel/icon/icon_5.c", 1, this.itemIcons.length);
            this.digits2 = new Image[12];
            reader.loadImages(this.digits2, "/num_2.c", 0, this.digits2.length);
            this.digits3 = new Image[13];
            reader.loadImages(this.digits3, "/num_3.c", 0, this.digits3.length);
            this.coinIcon = reader.loadImage("/dorverel/icon/icon_5.c", 0);
            this.smallDigits = new Image[10];
            reader.loadImages(this.smallDigits, "/num_2.c", 0, this.smallDigits.length);
            // Number of slots in the candidate row; for example, 200 / 40 = 5 for a 40 pixel slot
            // frame.
            this.visibleSlots = this.panelSize[0] / this.slotFrames[2].getWidth();
        }

        public final void release() {
            this.cardImages = null;
            this.equipSlotImages = null;
            this.slotFrames = null;
            this.selectFrames = null;
            this.tabIcons = null;
            this.statDeltas = null;
            this.digits0 = null;
            this.cursorBorder = null;
            this.itemIcons = null;
            this.coinIcon = null;
            this.smallDigits = null;
            if (this.candidates != null) {
                this.candidates.removeAllElements();
                this.candidates = null;
            }
            if (this.tooltip != null) {
                this.tooltip.release();
                this.tooltip = null;
            }
            if (this.cursorBorder != null) {
                this.cursorBorder.release();
                this.cursorBorder = null;
            }
            if (this.heroes != null) {
                this.heroes = null;
            }
            this.panelSize = null;
        }

        public final void paint(Graphics graphics) {
            if (this.stage == 0) {
                // Two cards 120 pixels apart, centred at x 70 and 190. Each has an upper image
                // hanging above y 80 and a lower image starting at y 83, and the cursor marks the
                // card that heroIndex names.
                for (int i = 0; i < 2; i++) {
                    graphics.drawImage(this.cardImages[i], 70 + 120 * i, 80, Graphics.HCENTER | Graphics.BOTTOM);
                    graphics.drawImage(this.cardImages[i + 2], 70 + 120 * i, 83, Graphics.HCENTER | Graphics.TOP);
                    if (i == this.heroIndex) {
                        this.cursorBorder.drawAnimation(graphics, 0, 70 + 120 * i, 80, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
                return;
            }
            // Stages 3 to 6 draw the bag screen here; stages 1 and 2 fall through to the equipment
            // screen below.
            if (this.stage != 1 && this.stage != 2) {
                if (this.stage == 3 || this.stage == 4 || this.stage == 5 || this.stage == 6) {
                    for (int s = 0; s < 3; s++) {
                        // Offsets that centre a tab icon in its frame. The active tab uses frame 0
                        // and icon s + 3; the other tabs use frame 1 and icon s.
                        int dx = (this.slotFrames[0].getWidth() - this.tabIcons[s].getWidth()) / 2;
                        int dy = (this.slotFrames[0].getHeight() - this.tabIcons[s].getHeight()) / 2;
                        if (this.cursor == s) {
                            graphics.drawImage(this.slotFrames[0], 18 + s * this.slotFrames[0].getWidth(), 30, 0);
                            graphics.drawImage(this.tabIcons[s + 3], 18 + s * this.slotFrames[0].getWidth() + dx, 30 + dy, 0);
                        } else {
                            graphics.drawImage(this.slotFrames[1], 18 + s * this.slotFrames[0].getWidth(), 30, 0);
                            graphics.drawImage(this.tabIcons[s], 18 + s * this.slotFrames[0].getWidth() + dx, 30 + dy, 0);
                        }
                    }
                    int y = 30 + this.slotFrames[0].getHeight();
                    // Cell gaps are read from the data file on every paint: index 0 is horizontal,
                    // index 1 vertical.
                    int[] bagSpacing = GameUtils.dataFile.getIntArray("bag_JG", '\t');
                    GameUtils.drawPanel(graphics, GameUtils.iconImages, 18, y, 204, 240, 2, 2, true);
                    int rowTop = y;
                    int rowY = y + GameUtils.iconImages[4].getHeight();
                    int colX = 18 + GameUtils.iconImages[5].getWidth();
                    for (int row = 0; row < this.grid.length; row++) {
                        int cellY = rowY + bagSpacing[1];
                        for (int col = 0; col < this.grid[row].length; col++) {
                            int cellX = colX + bagSpacing[0] + col * (this.slotFrames[2].getWidth() + bagSpacing[0]);
                            graphics.drawImage(this.slotFrames[2], cellX, cellY, 0);
                            // Cells map to inventory entries row by row at index row * width +
                            // col; cells past the end of the tab's list are drawn empty.
                            if (row * this.grid[0].length + col < GameUtils.inventories[this.cursor].size()) {
                                Prop item = (Prop)GameUtils.inventories[this.cursor].elementAt(row * this.grid[0].length + col);
                                // Centres an icon on its cell: with a 24 pixel icon in a 20 pixel
                                // frame the offset is 2, so the icon is drawn 2 pixels up and to
                                // the left.
                                int itemDx = (this.itemIcons[item.propId].getWidth() - this.slotFrames[2].getWidth()) / 2;
                                int itemDy = (this.itemIcons[item.propId].getHeight() - this.slotFrames[2].getHeight()) / 2;
                                graphics.drawImage(this.itemIcons[item.propId], cellX - itemDx, cellY - itemDy, 0);
                                // Only stackable items show a count, right-aligned in the
                                // bottom-right corner of the cell.
                                if (item.stackable) {
                                    int quantity = item.quantity;
                                    NumberPainter.drawDigits(graphics, this.digits0, quantity,
                                            cellX + this.slotFrames[2].getWidth() - 2, cellY + this.slotFrames[2].getHeight() - 2, Graphics.RIGHT, Graphics.BOTTOM);
                                }
                            }
                            if (this.stage == 4 && this.selRow == row && this.selCol == col) {
                                this.cursorBorder.drawAnimation(graphics, 0, cellX, cellY, 0);
                            }
                        }
                        rowY = cellY + this.slotFrames[2].getHeight();
                    }
                    // The coin bar sits a fixed 160 pixels below the tab row, and the tooltip sits
                    // under the coin bar.
                    y += 160;
                    int color = graphics.getColor();
                    graphics.setColor(15578967);
                    graphics.fillRect(colX, y, 198, 18);
                    graphics.drawImage(this.coinIcon, colX + 5, y + 1, 0);
                    NumberPainter.drawNumber(graphics, GameUtils.coins, colX + 20, y + 4, Graphics.LEFT, Graphics.TOP, this.smallDigits);
                    graphics.setColor(color);
                    y += 20;
                    // Clips the tooltip to the inside of its panel so long text cannot spill over.
                    graphics.setClip(23, y + 5, this.panelSize[0] + 4 - 10, this.panelSize[1] - 10);
                    if (this.tooltip != null) {
                        this.tooltip.paintScrolling(graphics, y + 4, 16771709);
                    }
                    graphics.setClip(0, 0, 240, 320);
                    // Stage 5 overlays a hero picker, centred horizontally and sized to fit every
                    // hero icon plus a top and bottom frame, with a marker beside the hero at
                    // index scroll.
                    if (this.stage == 5) {
                        int heroCount = this.heroes.length;
                        int totalHeight = 0;
                        for (int k = 0; k < heroCount; k++) {
                            totalHeight += this.heroes[k].icon.getHeight() + 2;
                        }
                        int boxHeight = totalHeight + this.selectFrames[5].getHeight() * 2;
                        int boxWidth = this.heroes[0].icon.getWidth() + 20;
                        int boxX = (240 - boxWidth) / 2;
                        GameUtils.drawPanel(graphics, this.selectFrames, boxX, 100, boxWidth, boxHeight, 0, 0, true);
                        for (int k = 0; k < heroCount; k++) {
                            int itemY = 100 + this.selectFrames[5].getHeight() + k * (this.heroes[k].icon.getHeight() + 2);
                            graphics.drawImage(this.heroes[k].icon, boxX + 15, itemY, 0);
                            if (k == this.scroll) {
                                int markY = (this.heroes[k].icon.getHeight() - this.slotFrames[12].getHeight()) / 2;
                                graphics.drawImage(this.slotFrames[12], boxX + 3, itemY + markY, 0);
                            }
                        }
                    }
                    if (!this.owner.game.helpPage.bagShown) {
                        this.owner.game.helpPage.render(graphics);
                    }
                }
                return;
            }
            // Equipment screen for stages 1 and 2: five slot images, where the highlighted variant
            // of slot i is image i + 5, with the equipped item's icon to the right of each slot.
            int rowY = 50;
            for (int i = 0; i < this.equipSlotImages.length / 2; i++) {
                if (this.selectedSlot == i) {
                    graphics.drawImage(this.equipSlotImages[i + 5], 140, rowY, 0);
                } else {
                    graphics.drawImage(this.equipSlotImages[i], 140, rowY, 0);
                }
                if (this.heroes[this.heroIndex].equipment[i] != null) {
                    int propId = this.heroes[this.heroIndex].equipment[i].propId;
                    int width = this.equipSlotImages[i].getWidth();
                    int dy = (this.equipSlotImages[i].getHeight() - this.itemIcons[propId].getHeight()) / 2;
                    graphics.drawImage(this.itemIcons[propId], 140 + width + 5, rowY + dy, 0);
                }
                rowY += this.equipSlotImages[0].getHeight() + 4;
            }
            rowY += 10;
            // Totals are shown as a 2 by 2 block in the order magic defense, max mana, defense,
            // attack, matching statDeltas.
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    int x = 30 + j * 100;
                    int idx = i * 2 + j;
                    graphics.drawImage(this.statIcons[idx], x, rowY, 0);
                    int value = 0;
                    if (idx == 0) {
                        value = this.heroes[this.heroIndex].totalMagicDefense();
                    } else if (idx == 1) {
                        value = this.heroes[this.heroIndex].totalMaxMana();
                    } else if (idx == 2) {
                        value = this.heroes[this.heroIndex].totalDefense();
                    } else if (idx == 3) {
                        value = this.heroes[this.heroIndex].totalAttack();
                    }
                    int valueX = x + this.statIcons[idx].getWidth() + 3;
                    NumberPainter.drawDigits(graphics, this.digits3, value, valueX, rowY + this.statIcons[idx].getHeight(), Graphics.LEFT, Graphics.BOTTOM);
                    // In stage 2 each total shows the change the candidate would bring: glyph 11
                    // for zero or less, glyph 10 above zero, then the size of the change. The
                    // value's width is counted as 7 pixels per digit.
                    if (this.stage == 2 && this.statDeltas != null) {
                        int deltaX = valueX + (String.valueOf(value).length() * 7 + 2);
                        int delta;
                        if ((delta = this.statDeltas[idx]) <= 0) {
                            graphics.drawImage(this.digits2[11], deltaX, rowY + this.statIcons[idx].getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        } else if (delta > 0) {
                            graphics.drawImage(this.digits2[10], deltaX, rowY + this.statIcons[idx].getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        }
                        deltaX += 9;
                        NumberPainter.drawDigits(graphics, this.digits2, Math.abs(delta), deltaX, rowY + this.statIcons[idx].getHeight(), Graphics.LEFT, Graphics.BOTTOM);
                    }
                }
                rowY += this.statIcons[0].getHeight() + 5;
            }
            // Centres the candidate row. Slots are anchored at VCENTER|HCENTER, so each slot's x is
            // its centre. For example, a 200 panel with 40 slots gives a first centre of 40 and
            // spacing of 40.
            int startX = (240 - this.panelSize[0] + this.panelSize[0] % this.slotFrames[2].getWidth()) / 2 + this.slotFrames[2].getWidth() / 2;
            int startY = rowY + this.slotFrames[2].getWidth() / 2 + 5;
            for (int i = 0; i < this.visibleSlots; i++) {
                graphics.drawImage(this.slotFrames[2], startX + i * this.slotFrames[2].getWidth(), startY, Graphics.VCENTER | Graphics.HCENTER);
            }
            // Candidates from scroll onward fill the visible slots, and in stage 2 the highlight
            // goes on the one at scroll + cursor.
            if (this.candidates.size() >= 0) {
                for (int i = this.scroll; i < this.scroll + this.visibleSlots; i++) {
                    if (this.candidates.size() > i) {
                        Prop item = (Prop)this.candidates.elementAt(i);
                        graphics.drawImage(this.itemIcons[item.propId], startX + (i - this.scroll) * this.slotFrames[2].getWidth(), startY, Graphics.VCENTER | Graphics.HCENTER);
                        if (this.stage == 2 && i == this.scroll + this.cursor) {
                            this.cursorBorder.drawAnimation(graphics, 0, startX + (i - this.scroll) * this.slotFrames[2].getWidth(), startY, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                }
            }
            // The tooltip panel sits 40 pixels below the stat block.
            rowY += 40;
            GameUtils.drawPanel(graphics, GameUtils.iconImages, 20, rowY, this.panelSize[0], this.panelSize[1], 4, 4, true);
            graphics.setClip(25, rowY + 5, this.panelSize[0] - 10, this.panelSize[1] - 10);
            if (this.tooltip != null) {
                this.tooltip.paintScrolling(graphics, rowY + 10, 16771709);
            }
            graphics.setClip(0, 0, 240, 320);
            // On this screen the animation advances before the hero is drawn, the reverse order of
            // UpgradePanel.
            this.heroes[this.heroIndex].tickAnimation();
            this.heroes[this.heroIndex].draw(graphics);
            if (!this.owner.game.helpPage.equipShown) {
                this.owner.game.helpPage.render(graphics);
            }
        }

        public final void moveCursor(int dx, int dy) {
            if (this.stage == 0) {
                // Any move in stage 0 flips between the two cards.
                this.heroIndex = this.heroIndex == 0 ? 1 : 0;
                return;
            }
            if (this.stage == 1) {
                if (!this.owner.game.helpPage.equipShown) {
                    return;
                }
                // Vertical steps move the slot, clamped to 0..4. A move that hits a limit returns
                // before the tooltip and candidates are refreshed.
                if (dy != 0) {
                    this.selectedSlot += dy;
                    if (this.selectedSlot < 0) {
                        this.selectedSlot = 0;
                        return;
                    }
                    if (this.selectedSlot > 4) {
                        this.selectedSlot = 4;
                        return;
                    }
                    String text;
                    // An empty slot shows labels 5 and 7; a filled slot shows the item's name,
                    // required level and description, followed by label 6.
                    if (this.heroes[this.heroIndex].equipment[this.selectedSlot] == null) {
                        text = new StringBuffer().append(GameData.equipLabels[5]).append("^")
                                .append(GameData.equipLabels[7]).toString();
                    } else {
                        text = new StringBuffer().append(this.heroes[this.heroIndex].equipment[this.selectedSlot].name).append("^")
                                .append(GameData.equipLabels[12]).append(this.heroes[this.heroIndex].equipment[this.selectedSlot].requiredLevel).append("^")
                                .append(this.heroes[this.heroIndex].equipment[this.selectedSlot].description).append("^")
                                .append(GameData.equipLabels[6]).toString();
                    }
                    this.tooltip = new TextPager(text, this.panelSize[0] - 30, this.panelSize[1] - 20, GameUtils.smallFont);
                    this.refreshCandidates(this.selectedSlot);
                    return;
                }
                // Horizontal steps change the hero when there is more than one. Only an actual
                // change resets the slot and the window, rebuilds the tooltip and rebuilds the
                // candidates for slot 0.
                if (dx != 0 && this.heroes.length != 1) {
                    int previous = this.heroIndex;
                    this.heroIndex += dx;
                    if (this.heroIndex < 0) {
                        this.heroIndex = 0;
                    } else if (this.heroIndex > this.heroes.length - 1) {
                        this.heroIndex = this.heroes.length - 1;
                    }
                    if (previous != this.heroIndex) {
                        this.selectedSlot = 0;
                        this.cursor = 0;
                        this.scroll = 0;
                        String text;
                        if (this.heroes[this.heroIndex].equipment[this.selectedSlot] == null) {
                            text = new StringBuffer().append(GameData.equipLabels[5]).append("^")
                                    .append(GameData.equipLabels[7]).toString();
                        } else {
                            text = new StringBuffer().append(this.heroes[this.heroIndex].equipment[this.selectedSlot].name).append("^")
                                    .append(GameData.equipLabels[12]).append(this.heroes[this.heroIndex].equipment[this.selectedSlot].requiredLevel).append("^")
                                    .append(this.heroes[this.heroIndex].equipment[this.selectedSlot].description).append("^")
                                    .append(GameData.equipLabels[6]).toString();
                        }
                        this.tooltip = new TextPager(text, this.panelSize[0] - 25, this.panelSize[1] - 20, GameUtils.smallFont);
                        this.refreshCandidates(this.selectedSlot);
                    }
                    return;
                }
            } else {
                if (this.stage == 2) {
                    int size;
                    // Only horizontal steps with a nonempty list are handled. Example: 7
                    // candidates, 5 visible, scroll 0 and cursor 4. A right step makes the cursor
                    // 5, so scroll becomes 1, the cursor stays at 4 and candidate 5 is shown.
                    if ((size = this.candidates.size()) != 0 && dy == 0) {
                        this.cursor += dx;
                        // Stepping left past slot 0 scrolls back one place if possible; either way
                        // the cursor stays on slot 0.
                        if (this.cursor < 0) {
                            if (this.scroll > 0) {
                                this.scroll--;
                                this.cursor = 0;
                            } else {
                                this.scroll = 0;
                                this.cursor = 0;
                            }
                        }
                        // With fewer candidates than slots, the cursor clamps to the last one.
                        // Otherwise pushing right from the last slot scrolls forward until scroll
                        // reaches size - visibleSlots.
                        if (size < this.visibleSlots) {
                            if (this.cursor >= size) {
                                this.cursor = size - 1;
                            }
                        } else if (this.cursor > this.visibleSlots - 1) {
                            if (this.scroll == size - this.visibleSlots) {
                                this.cursor = this.visibleSlots - 1;
                            } else {
                                this.scroll++;
                                this.cursor = this.visibleSlots - 1;
                            }
                        }
                        // The tooltip and stat deltas are refreshed for the candidate at scroll +
                        // cursor.
                        this.showCandidateInfo(this.scroll + this.cursor);
                    }
                    return;
                }
                if (this.stage == 3) {
                    if (!this.owner.game.helpPage.bagShown) {
                        return;
                    }
                    // Tabs clamp between 0 and 2; moves are ignored until the bag help is
                    // dismissed.
                    this.cursor += dx;
                    if (this.cursor < 0) {
                        this.cursor = 0;
                    }
                    if (this.cursor > 2) {
                        this.cursor = 2;
                        return;
                    }
                } else {
                    if (this.stage == 4) {
                        // Bag grid moves wrap on both axes. Every row has the same width, so
                        // grid[0].length turns a cell into an inventory index.
                        this.selRow += dy;
                        this.selCol += dx;
                        if (this.selRow < 0) {
                            this.selRow = this.grid.length - 1;
                        } else if (this.selRow > this.grid.length - 1) {
                            this.selRow = 0;
                        }
                        if (this.selCol < 0) {
                            this.selCol = this.grid[this.selRow].length - 1;
                        } else if (this.selCol > this.grid[this.selRow].length - 1) {
                            this.selCol = 0;
                        }
                        this.showItemInfo(this.selRow * this.grid[0].length + this.selCol);
                        return;
                    }
                    if (this.stage == 5) {
                        // Hero picker: vertical steps move scroll, clamped to the hero list.
                        this.scroll += dy;
                        if (this.scroll < 0) {
                            this.scroll = 0;
                            return;
                        }
                        if (this.scroll > this.heroes.length - 1) {
                            this.scroll = this.heroes.length - 1;
                        }
                    }
                }
            }
        }

        public final void confirm() {
            if (this.stage == 0) {
                if (this.heroIndex == 0) {
                    this.heroIndex = 0;
                    // Records each hero's x, y, facing and action before posing them all for the
                    // equipment screen; tryClose from stage 1 puts these values back.
                    this.grid = new int[this.heroes.length][4];
                    for (int i = 0; i < this.grid.length; i++) {
                        this.grid[i][0] = this.heroes[i].posX;
                        this.grid[i][1] = this.heroes[i].posY;
                        this.grid[i][2] = this.heroes[i].facing;
                        this.grid[i][3] = this.heroes[i].actionId;
                        this.heroes[i].setPosition(70 - MapView.camX, 120 - MapView.camY);
                        this.heroes[i].setAction((short) 13, 100);
                    }
                    this.stage = 1;
                    String text;
                    if (this.heroes[this.heroIndex].equipment[this.selectedSlot] == null) {
                        text = new StringBuffer().append(GameData.equipLabels[5]).append("^")
                                .append(GameData.equipLabels[7]).toString();
                    } else {
                        text = new StringBuffer().append(this.heroes[this.heroIndex].equipment[this.selectedSlot].name).append("^")
                                .append(GameData.equipLabels[12]).append(this.heroes[this.heroIndex].equipment[this.selectedSlot].requiredLevel).append("^")
                                .append(this.heroes[this.heroIndex].equipment[this.selectedSlot].description).append("^")
                                .append(GameData.equipLabels[6]).toString();
                    }
                    this.tooltip = new TextPager(text, this.panelSize[0] - 25, this.panelSize[1] - 20, GameUtils.smallFont);
                    this.refreshCandidates(this.selectedSlot);
                    // On the first visit the equipment help overlay is raised; the next confirm in
                    // stage 1 only dismisses it.
                    if (!this.owner.game.helpPage.equipShown) {
                        this.owner.game.helpPage.setText(this.owner.game.helpPage.equipHelpText);
                        return;
                    }
                } else if (this.heroIndex == 1) {
                    this.tooltip = new TextPager(GameData.equipLabels[13], this.panelSize[0] - 25, this.panelSize[1] - 20, GameUtils.smallFont);
                    this.stage = 3;
                    this.cursor = 0;
                    this.selectedSlot = 0;
                    this.scroll = 0;
                    // The rows and columns of the bag grid come from the data file keys bag_H and
                    // bag_W.
                    this.grid = new int[GameUtils.dataFile.getInt("bag_H")][GameUtils.dataFile.getInt("bag_W")];
                    if (!this.owner.game.helpPage.bagShown) {
                        this.owner.game.helpPage.setText(this.owner.game.helpPage.bagHelpText);
                        return;
                    }
                }
            } else {
                if (this.stage == 1) {
                    // The first confirm only marks the help overlay done. Until then, moves and
                    // back are ignored in stage 1.
                    if (!this.owner.game.helpPage.equipShown) {
                        this.owner.game.helpPage.equipShown = true;
                        return;
                    }
                    this.stage = 2;
                    // An empty candidate list shows label 8 instead of item details.
                    if (this.candidates.size() == 0) {
                        this.tooltip = new TextPager(GameData.equipLabels[8], this.panelSize[0] - 25, this.panelSize[1] - 20, GameUtils.smallFont);
                    } else {
                        this.showCandidateInfo(0);
                    }
                    this.cursor = 0;
                    return;
                }
                if (this.stage == 2) {
                    // Confirm on an empty window position does nothing.
                    if (this.cursor + this.scroll < this.candidates.size()) {
                        Prop item;
                        // Items whose required level is above the hero's level are ignored, with
                        // no message.
                        if ((item = (Prop)this.candidates.elementAt(this.cursor + this.scroll)).requiredLevel <= this.heroes[this.heroIndex].level) {
                            // Swap: the old item takes the new item's place in the candidate list
                            // and is appended to inventory 0, and the new item leaves inventory 0.
                            if (this.heroes[this.heroIndex].equipment[this.selectedSlot] != null) {
                                Prop old = this.heroes[this.heroIndex].equipment[this.selectedSlot];
                                this.heroes[this.heroIndex].equipment[this.selectedSlot] = item;
                                this.candidates.setElementAt(old, this.cursor + this.scroll);
                                GameUtils.inventories[0].removeElement(item);
                                GameUtils.inventories[0].addElement(old);
                            } else {
                                // Filling an empty slot removes the item from both lists.
                                this.heroes[this.heroIndex].equipment[this.selectedSlot] = item;
                                this.candidates.removeElementAt(this.cursor + this.scroll);
                                GameUtils.inventories[0].removeElement(item);
                                // If the cursor was on the last candidate, it steps back,
                                // scrolling first if possible. For example, with 3 candidates,
                                // scroll 0 and cursor 2, the removal leaves 2 items and the cursor
                                // moves to 1.
                                if (this.scroll + this.cursor == this.candidates.size()) {
                                    if (this.scroll > 0) {
                                        this.scroll--;
                                    } else if (this.cursor > 0) {
                                        this.cursor--;
                                    }
                                }
                            }
                            this.showCandidateInfo(this.scroll + this.cursor);
                        }
                        return;
                    }
                } else {
                    if (this.stage == 3) {
                        if (!this.owner.game.helpPage.bagShown) {
                            this.owner.game.helpPage.bagShown = true;
                            return;
                        }
                        this.selCol = 0;
                        this.selRow = 0;
                        this.showItemInfo(0);
                        this.stage = 4;
                        return;
                    }
                    if (this.stage == 4) {
                        // Only tabs 0 and 1 lead to the hero picker, and only from a cell that
                        // holds an item; tab 2 ignores confirm.
                        if (this.cursor == 0 || this.cursor == 1) {
                            if (this.selRow * this.grid[0].length + this.selCol < GameUtils.inventories[this.cursor].size()) {
                                this.stage = 5;
                            }
                            return;
                        }
                    } else if (this.stage == 5) {
                        HeroSprite chosen = this.heroes[this.scroll];
                        int index = this.selRow * this.grid[0].length + this.selCol;
                        Prop item;
                        int result;
                        // checkTarget gives the outcome for the chosen hero. The item is applied
                        // only for results 4 and 5, and the result always picks the message shown
                        // in stage 6.
                        if ((result = (item = (Prop)GameUtils.inventories[this.cursor].elementAt(index)).checkTarget(chosen)) == 4 || result == 5) {
                            chosen.applyItem(item);
                        }
                        this.tooltip = new TextPager(GameData.equipMessages[result], this.panelSize[0] - 30, 60, GameUtils.smallFont);
                        this.stage = 6;
                    }
                }
            }
        }

        /**
         * Fills the tooltip with the bag entry at index in the current tab, or with label 11 when
         * that cell is empty.
         */
        private void showItemInfo(int index) {
            if (GameUtils.inventories[this.cursor].size() > index) {
                Prop item = (Prop)GameUtils.inventories[this.cursor].elementAt(index);
                String text = new StringBuffer().append(item.name).append("^").append(GameData.equipLabels[12])
                        .append(item.requiredLevel).append("^").append(item.description).toString();
                this.tooltip = new TextPager(text, this.panelSize[0] - 30, this.panelSize[1] - 20, GameUtils.smallFont);
                return;
            }
            this.tooltip = new TextPager(GameData.equipLabels[11], this.panelSize[0] - 30, this.panelSize[1] - 20, GameUtils.smallFont);
        }

        /**
         * Steps back one stage. Returns true only from stage 0, after restoring every hero's saved
         * x, y, active flag and facing; GameMenu then releases the panel.
         */
        public final boolean tryClose() {
            if (this.stage == 0) {
                for (int i = 0; i < this.savedHeroStates.length; i++) {
                    this.heroes[i].posX = this.savedHeroStates[i][0];
                    this.heroes[i].posY = this.savedHeroStates[i][1];
                    if (this.savedHeroStates[i][2] == 0) {
                        this.heroes[i].active = false;
                    } else if (this.savedHeroStates[i][2] == 1) {
                        this.heroes[i].active = true;
                    }
                    this.heroes[i].setAction((short) 0, this.savedHeroStates[i][3]);
                }
                return true;
            }
            if (this.stage == 1) {
                // Back is ignored while the equipment help is showing.
                if (!this.owner.game.helpPage.equipShown) {
                    return false;
                }
                this.heroIndex = 0;
                this.tooltip = null;
                this.statDeltas = null;
                this.candidates.removeAllElements();
                for (int i = 0; i < this.grid.length; i++) {
                    // Heroes get back the position, action and facing recorded when stage 1 was
                    // entered, and the cursor returns to the equipment card.
                    this.heroes[i].setPosition(this.grid[i][0], this.grid[i][1]);
                    this.heroes[i].setAction((short) this.grid[i][3], this.grid[i][2]);
                }
                this.stage = 0;
            } else if (this.stage == 2) {
                // Back from candidate choice shows the slot's item again and rebuilds the
                // candidate list, which also picks up any swap just made.
                String text;
                if (this.heroes[this.heroIndex].equipment[this.selectedSlot] == null) {
                    text = new StringBuffer().append(GameData.equipLabels[5]).append("^")
                            .append(GameData.equipLabels[7]).toString();
                } else {
                    text = new StringBuffer().append(this.heroes[this.heroIndex].equipment[this.selectedSlot].name).append("^")
                            .append(GameData.equipLabels[12]).append(this.heroes[this.heroIndex].equipment[this.selectedSlot].requiredLevel).append("^")
                            .append(this.heroes[this.heroIndex].equipment[this.selectedSlot].description).append("^")
                            .append(GameData.equipLabels[6]).toString();
                }
                this.tooltip = new TextPager(text, this.panelSize[0] - 25, this.panelSize[1] - 20, GameUtils.smallFont);
                this.refreshCandidates(this.selectedSlot);
                this.scroll = 0;
                this.cursor = 0;
                this.stage = 1;
            } else if (this.stage == 3) {
                if (!this.owner.game.helpPage.bagShown) {
                    return false;
                }
                // Returns to stage 0 with the bag card selected and the grid shape dropped.
                this.stage = 0;
                this.heroIndex = 1;
                this.selCol = 0;
                this.selRow = 0;
                this.cursor = 0;
                this.scroll = 0;
                this.selectedSlot = 0;
                this.grid = null;
            } else if (this.stage == 4) {
                this.tooltip = new TextPager(GameData.equipLabels[13], this.panelSize[0] - 25, this.panelSize[1] - 20, GameUtils.smallFont);
                this.stage = 3;
                this.selCol = 0;
                this.selRow = 0;
            } else if (this.stage == 5) {
                this.stage = 4;
                this.scroll = 0;
            } else if (this.stage == 6) {
                // The cell's text is rebuilt because the used item may have changed or left the
                // inventory.
                this.showItemInfo(this.selRow * this.grid[0].length + this.selCol);
                this.stage = 4;
                this.scroll = 0;
            }
            return false;
        }

        /**
         * Shows the candidate at index and sets statDeltas to its bonuses minus those of the item
         * now in the slot, or to its own bonuses when the slot is empty; for example, attack 12
         * against 8 gives +4. An index out of range shows a fixed message and clears the deltas,
         * so paint draws none.
         */
        private void showCandidateInfo(int index) {
            if (index < this.candidates.size() && index >= 0) {
                Prop item = (Prop)this.candidates.elementAt(index);
                String text = new StringBuffer().append(item.name).append("^").append(GameData.equipLabels[12])
                        .append(item.requiredLevel).append("^").append(item.description).append("^")
                        .append(GameData.equipLabels[9]).toString();
                this.tooltip = new TextPager(text, this.panelSize[0] - 25, this.panelSize[1] - 20, GameUtils.smallFont);
                this.statDeltas = new int[4];
                if (this.heroes[this.heroIndex].equipment[this.selectedSlot] != null) {
                    Prop current = this.heroes[this.heroIndex].equipment[this.selectedSlot];
                    this.statDeltas[0] = item.magicDefenseBonus - current.magicDefenseBonus;
                    this.statDeltas[1] = item.manaBonus - current.manaBonus;
                    this.statDeltas[2] = item.defenseBonus - current.defenseBonus;
                    this.statDeltas[3] = item.attackBonus - current.attackBonus;
                } else {
                    this.statDeltas[0] = item.magicDefenseBonus;
                    this.statDeltas[1] = item.manaBonus;
                    this.statDeltas[2] = item.defenseBonus;
                    this.statDeltas[3] = item.attackBonus;
                }
                return;
            }
            this.tooltip = new TextPager("\u672a\u9009\u62e9\u88c5\u5907", this.panelSize[0] - 25, this.panelSize[1] - 20, GameUtils.smallFont);
            this.statDeltas = null;
        }

        /**
         * Rebuilds candidates from inventory 0 for the given slot and resets scroll, but not
         * cursor. Slot 0 takes item type 0 for hero type 0, item type 1 for hero type 1, and
         * nothing for other hero types; slots 1 to 4 take item types 2 to 5.
         */
        private void refreshCandidates(int slot) {
            this.scroll = 0;
            this.candidates = new Vector(0, 1);
            int heroType = this.heroes[this.heroIndex].type;
            for (int i = 0; i < GameUtils.inventories[0].size(); i++) {
                Prop item = (Prop)GameUtils.inventories[0].elementAt(i);
                if (slot == 0) {
                    if (heroType == 0) {
                        if (item.type == 0) {
                            this.candidates.addElement(item);
                        }
                    } else if (heroType == 1 && item.type == 1) {
                        this.candidates.addElement(item);
                    }
                } else if (slot == 1) {
                    if (item.type == 2) {
                        this.candidates.addElement(item);
                    }
                } else if (slot == 2) {
                    if (item.type == 3) {
                        this.candidates.addElement(item);
                    }
                } else if (slot == 3) {
                    if (item.type == 4) {
                        this.candidates.addElement(item);
                    }
                } else if (slot == 4 && item.type == 5) {
                    this.candidates.addElement(item);
                }
            }
        }
    }

    /**
     * Shows two texts chosen by the story marker in two framed panels; it takes no input and
     * always allows closing.
     */
    private final class InfoPanel {
        TextPager[] textBoxes = new TextPager[2];

        {
            int index;
            // Picks the questGoals row for storyMarker, clamped at 0. The table needs at least
            // storyMarker rows.
            if ((index = GameMenu.this.game.storyMarker.intValue() - 1) < 0) {
                index = 0;
            }
            // Column 0 is the short text for the upper panel and column 1 the longer text for the
            // lower panel.
            this.textBoxes[0] = new TextPager(GameData.questGoals[index][0], 170, 60, GameUtils.smallFont);
            this.textBoxes[1] = new TextPager(GameData.questGoals[index][1], 170, 170, GameUtils.smallFont);
        }

        public final void release() {
            this.textBoxes = null;
        }

        public final void paint(Graphics graphics) {
            GameUtils.drawPanel(graphics, GameUtils.iconImages, 20, 35, 200, 70, 2, 2, true);
            GameUtils.drawPanel(graphics, GameUtils.iconImages, 20, 115, 200, 180, 2, 2, true);
            this.textBoxes[0].paintScrolling(graphics, 50, 16771709);
            this.textBoxes[1].paintScrolling(graphics, 130, 16771709);
        }

        public final boolean canExit() {
            return true;
        }
    }

    /**
     * Lists the save slots from the stored gameRes record and writes the current game to the
     * selected slot. An occupied slot first raises a confirm dialog: a second confirm overwrites
     * it, and back closes the dialog instead of the panel.
     */
    private final class SavePanel {
        int selected;
        String[][] saveTexts;
        /**
         * 1 when the slot's label differs from the empty-slot text, otherwise 0.
         */
        int[] saveExists;
        boolean confirming;
        TextDialog dialogBox;
        private final GameMenu owner;

        {
            this.owner = GameMenu.this;
            this.selected = 0;
            String[] slots;
            // The record is unpacked into one label per slot. saveExists is sized first because
            // parseSlots fills it.
            this.saveExists = new int[(slots = GameCanvas.unpackStrings(GameCanvas.storage.read("gameRes"))).length];
            this.saveTexts = this.parseSlots(slots);
            this.confirming = false;
        }

        public final void release() {
            if (this.dialogBox != null) {
                this.dialogBox.release();
                this.dialogBox = null;
            }
            this.saveTexts = null;
        }

        public final void paint(Graphics graphics, int ignored) {
            for (int i = 0; i < this.saveTexts.length; i++) {
                GameUtils.drawPanel(graphics, GameUtils.iconImages, 20, 53 + i * 85, 200, 60, 3, 3, true);
                if (i == this.selected) {
                    graphics.setColor(65335);
                } else {
                    graphics.setColor(16754944);
                }
                for (int j = 0; j < this.saveTexts[i].length; j++) {
                    graphics.drawString(this.saveTexts[i][j], 35, 53 + i * 85 + 5 + j * 20, 0);
                }
            }
            if (this.confirming) {
                this.dialogBox.paint(graphics);
            }
        }

        public final boolean canExit() {
            // Back while the dialog is open only closes the dialog.
            if (this.confirming) {
                this.confirming = false;
                return false;
            }
            return true;
        }

        public final void moveCursor(int delta) {
            if (this.confirming) {
                return;
            }
            this.selected += delta;
            if (this.selected < 0) {
                this.selected = 0;
            }
            if (this.selected > this.saveTexts.length - 1) {
                this.selected = this.saveTexts.length - 1;
            }
        }

        public final void confirm() {
            // The first confirm on an occupied slot opens the overwrite dialog and stops. The next
            // confirm, or any confirm on an empty slot, saves.
            if (this.saveExists[this.selected] != 0 && !this.confirming) {
                this.confirming = true;
                this.dialogBox = new TextDialog("$0xffea7d\u5f53\u524d\u5df2\u6709\u5b58\u50a8\u8bb0\u5f55\uff0c\u7ee7\u7eed\u5c06\u8986\u76d6\u539f\u59cb\u8bb0\u5f55\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de\uff0c\u5de6\u8f6f\u952e/\u786e\u5b9a\u952e\u7ee7\u7eed\u8986\u76d6\u8bb0\u5f55");
                return;
            }
            if (this.confirming) {
                this.confirming = false;
            }
            // The game state is written under the slot's own key. The slot label is then rebuilt
            // from the current stage name and time, and the whole label list is written back, so
            // the list read next time matches.
            byte[] saveData = this.owner.game.saveState();
            GameCanvas.storage.write(saveData, SaveSlots.keys[this.selected]);
            // MONTH is 0-based, hence the + 1, and HOUR_OF_DAY is the 24-hour clock. The fields are
            // written without zero padding.
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
            String label = new StringBuffer().append("<\u5b58\u6863").append(this.selected + 1).append(">")
                    .append(this.owner.game.stage.name).append("^").append(now.get(Calendar.YEAR)).append("\u5e74")
                    .append(now.get(Calendar.MONTH) + 1).append("\u6708").append(now.get(Calendar.DAY_OF_MONTH)).append("\u65e5 ")
                    .append(now.get(Calendar.HOUR_OF_DAY)).append(":").append(now.get(Calendar.MINUTE)).append(":")
                    .append(now.get(Calendar.SECOND)).toString();
            SaveSlots.gameRes[this.selected] = label;
            GameCanvas.storage.write(GameCanvas.packStrings(SaveSlots.gameRes), "gameRes");
            // Parsing again refreshes both the shown text and saveExists, so this slot now counts
            // as occupied.
            this.saveTexts = this.parseSlots(SaveSlots.gameRes);
        }

        /**
         * Wraps each label to 190 pixels, passing '^' as the separator to wrapText, and records in
         * saveExists whether each slot holds a save.
         */
        public final String[][] parseSlots(String[] slots) {
            String[][] parsed = new String[slots.length][];
            for (int i = 0; i < slots.length; i++) {
                if (slots[i].equals("<\u6682\u65e0\u8bb0\u5f55>")) {
                    this.saveExists[i] = 0;
                } else {
                    this.saveExists[i] = 1;
                }
                Vector lines = TextPager.wrapText(slots[i], 190, '^', GameUtils.smallFont);
                parsed[i] = new String[lines.size()];
                for (int j = 0; j < lines.size(); j++) {
                    parsed[i][j] = (String)lines.elementAt(j);
                }
            }
            return parsed;
        }
    }

    /**
     * The same slot list as SavePanel, read-only: confirm on an occupied slot asks the game to
     * load that slot, and confirm on an empty slot does nothing.
     */
    private final class LoadPanel {
        int selected;
        String[][] slotTexts;
        int[] slotExists;
        private final GameMenu owner;

        {
            this.owner = GameMenu.this;
            this.selected = 0;
            String[] slots;
            int length = (slots = GameCanvas.unpackStrings(GameCanvas.storage.read("gameRes"))).length;
            this.slotExists = new int[length];
            this.slotTexts = new String[length][];
            for (int i = 0; i < slots.length; i++) {
                if (slots[i].equals("<\u6682\u65e0\u8bb0\u5f55>")) {
                    this.slotExists[i] = 0;
                } else {
                    this.slotExists[i] = 1;
                }
                Vector lines = TextPager.wrapText(slots[i], 190, '^', GameUtils.smallFont);
                this.slotTexts[i] = new String[lines.size()];
                for (int j = 0; j < lines.size(); j++) {
                    this.slotTexts[i][j] = (String)lines.elementAt(j);
                }
            }
        }

        public final void release() {
            this.slotTexts = null;
            this.slotExists = null;
        }

        public final void paint(Graphics graphics, int ignored) {
            for (int i = 0; i < this.slotTexts.length; i++) {
                GameUtils.drawPanel(graphics, GameUtils.iconImages, 20, 53 + i * 85, 200, 60, 3, 3, true);
                if (i == this.selected) {
                    graphics.setColor(65335);
                } else {
                    graphics.setColor(16754944);
                }
                for (int j = 0; j < this.slotTexts[i].length; j++) {
                    graphics.drawString(this.slotTexts[i][j], 35, 53 + i * 85 + 5 + j * 20, 0);
                }
            }
        }

        public final void moveCursor(int delta) {
            this.selected += delta;
            if (this.selected < 0) {
                this.selected = 0;
            }
            if (this.selected > this.slotTexts.length - 1) {
                this.selected = this.slotTexts.length - 1;
            }
        }

        public final void confirm() {
            if (this.slotExists[this.selected] != 0) {
                this.owner.game.loadLevel(GameCanvas.LOAD_GAME_STATE, this.selected);
            }
        }
    }

    /**
     * Shows and sets the shared volume, which runs from 0 to 20.
     */
    private final class VolumePanel {
        public Image volumeIcon;
        public Image[] digits;

        {
            ResourceReader reader = new ResourceReader();
            this.volumeIcon = reader.loadImage("/dorverel/icon/icon_22.c", 0);
            this.digits = new Image[10];
            reader.loadImages(this.digits, "/num_2.c", 0, this.digits.length);
        }

        public final void release() {
            this.volumeIcon = null;
            this.digits = null;
        }

        public final void paint(Graphics graphics) {
            graphics.setColor(0);
            graphics.fillRect(90, 100, 60, 40);
            // The bar gets volume * 5, the same 0 to 100 scale that adjust sends to the player.
            MenuScreen.drawVolumeBar(graphics, 90, 100, 60, 40, GameUtils.volume * 5);
            graphics.drawImage(this.volumeIcon, 92, 142, 0);
            int digitX = 92 + this.volumeIcon.getWidth() + 3;
            NumberPainter.drawDigits(graphics, this.digits, GameUtils.volume, digitX, 142 + this.volumeIcon.getHeight() - 1, Graphics.LEFT, Graphics.BOTTOM);
        }

        /**
         * Subtracts dec, adds inc, clamps the result to 0..20 and applies it to the music player
         * at once; for example, volume 20 with inc 1 stays at 20 and sets level 100.
         */
        public final void adjust(int dec, int inc) {
            GameUtils.volume -= dec;
            GameUtils.volume += inc;
            if (GameUtils.volume < 0) {
                GameUtils.volume = 0;
            }
            if (GameUtils.volume > 20) {
                GameUtils.volume = 20;
            }
            // GameUtils.bgmPlayer must be non-null here. The control is looked up by its short
            // name, which MMAPI allows for the controls in javax.microedition.media.control.
            ((VolumeControl)GameUtils.bgmPlayer.getControl("VolumeControl"))
                    .setLevel(GameUtils.volume * 5);
        }

        /**
         * Lets goBack close the panel right away, since adjust has already applied the level.
         */
        public final boolean confirm() {
            return true;
        }
    }
}
