/*
 * Builds up to three tile layers for a map from a property table. It moves one camera shared by
 * all instances through the static camX and camY, and those values are applied as the pixel offset
 * of every layer. load must run first, because the scroll limits in setTarget and scrollBy depend
 * on mapWidth and mapHeight, which come from the main layer. After that, update turns the sprite's
 * position into a target and moves the camera one step. scrollBy keeps the camera inside the map
 * and passes the offset to each layer. paintBack draws the main layer, and paintFront then draws
 * the second layer and the optional overlay on top of it, all in a fixed 240 by 320 view.
 */
package dorverel.Layer.manager;

import dorverel.Tools.GameUtils;
import dorverel.textio.PropertyTable;
import dorverel.textio.ResourceReader;
import game.map.data.MapDataProvider;
import app.sprite.Sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {
    private int mapId;
    private int topWidth = 0;
    private int topHeight = 0;
    /**
     * The camera is stored as a layer offset, so it is 0 or negative. For example, camX -100 draws
     * the map 100 pixels further left.
     */
    public static int camX;
    public static int camY;
    /**
     * distanceLeft drops by this amount on each step. With the default of 10000, any distance up
     * to 10000 reaches the target in a single step.
     */
    public int scrollSpeed = 10000;
    /**
     * This is the remaining straight-line distance to target. A value of 0 means stepScroll is
     * idle.
     */
    private int distanceLeft;
    private int[] target = {0, 0};
    private int[] delta = {0, 0};
    private int mapWidth;
    private int mapHeight;
    private Image[] images;
    private TileLayer mainLayer;
    /**
     * This is static, so it is shared by all instances. It is built without images, so TileLayer
     * paints it as coloured blocks.
     */
    public static TileLayer overlayLayer;
    private TileLayer secondLayer;
    public boolean showOverlay = false;
    public Sprite sprite;

    /**
     * After this call both paint methods draw nothing, and sprite must be set again before update
     * is called. The camera and the map size are left as they are.
     */
    public final void reset() {
        this.images = null;
        if (this.mainLayer != null) {
            this.mainLayer.release();
            this.mainLayer = null;
        }
        if (overlayLayer != null) {
            overlayLayer.release();
            overlayLayer = null;
        }
        if (this.secondLayer != null) {
            this.secondLayer.release();
            this.secondLayer = null;
        }
        if (this.sprite != null) {
            this.sprite = null;
        }
    }

    public MapView() {
        this.mapId = -1;
        // topWidth and topHeight are still 0 here, so the camera starts at 0, 0.
        camX = (-3) * this.topWidth;
        camY = (-4) * this.topHeight;
    }

    public final int update() {
        // sprite must be set before this call. The return value is the code from stepScroll.
        setTarget(this.sprite.posX, this.sprite.posY);
        return stepScroll();
    }

    public final void load(PropertyTable loader) {
        this.mapId = loader.getInt("id");
        // The old references are dropped but not released here, unlike in reset. secondLayer is
        // reassigned in both branches below.
        this.images = null;
        this.mainLayer = null;
        overlayLayer = null;
        this.topWidth = loader.getInt("topw");
        this.topHeight = loader.getInt("toph");
        // tileW and tileH set the cell size for all three layers. The key "length" sets how many
        // images are read from tileDir, and the key "kid" is passed to the reader with them.
        int tileW = loader.getInt("imw");
        int tileH = loader.getInt("imh");
        // A layer id of -1 means that layer is absent.
        String tileDir = loader.getString("imway");
        int mainId = loader.getInt("Qid");
        int overlayId = loader.getInt("Cid");
        int secondId = loader.getInt("Tid");
        ResourceReader reader = new ResourceReader();
        this.images = new Image[loader.getInt("length")];
        reader.loadImages(this.images, tileDir, loader.getInt("kid"), this.images.length);
        camX = 0;
        camY = 0;
        // These maps take their layer data from code instead of the "dataway" resource
        if (mainId != -1) {
            int[][] matrix;
            if (this.mapId != 9 && this.mapId != 11 && this.mapId != 12 && this.mapId != 14 && this.mapId != 16 && this.mapId != 17 && this.mapId != 18 && this.mapId != 15 && this.mapId != 8) {
                System.out.println(loader.getString("dataway"));
                System.out.println("Qid " + mainId);
                // Resource matrices are indexed by id plus 1, while provider data is indexed by
                // the id itself.
                matrix = reader.readMatrix(mainId + 1, loader.getString("dataway"));
            } else {
                matrix = new MapDataProvider().getMapData(this.mapId)[mainId];
            }
            this.mainLayer = new TileLayer(matrix, this.images, tileW, tileH, 240, 320);
        } else {
            this.mainLayer = null;
        }
        if (overlayId != -1) {
            // The same map-id test picks where the overlay data comes from.
            int[][] overlayMatrix = (this.mapId == 9 || this.mapId == 11 || this.mapId == 12 || this.mapId == 14 || this.mapId == 16 || this.mapId == 17 || this.mapId == 18 || this.mapId == 15 || this.mapId == 8) ? new MapDataProvider().getMapData(this.mapId)[overlayId] : reader.readMatrix(overlayId + 1, loader.getString("dataway"));
            overlayLayer = new TileLayer(overlayMatrix, null, tileW, tileH, 240, 320);
        } else {
            overlayLayer = null;
        }
        if (secondId != -1) {
            int[][] secondMatrix = (this.mapId == 9 || this.mapId == 11 || this.mapId == 12 || this.mapId == 14 || this.mapId == 16 || this.mapId == 17 || this.mapId == 18 || this.mapId == 15 || this.mapId == 8) ? new MapDataProvider().getMapData(this.mapId)[secondId] : reader.readMatrix(secondId + 1, loader.getString("dataway"));
            this.secondLayer = new TileLayer(secondMatrix, this.images, tileW, tileH, 240, 320);
        } else {
            this.secondLayer = null;
        }
        // This puts every layer at the camera origin of 0, 0 set above.
        applyLayerOffsets(camX, camY);
        // Without a main layer, mapWidth and mapHeight keep their values from the previous map.
        if (mainId != -1) {
            this.mapWidth = this.mainLayer.getPixelWidth();
            this.mapHeight = this.mainLayer.getPixelHeight();
        }
        System.gc();
    }

    /**
     * The target centres the point in the view and is pinned at the edges. For example, with
     * topHeight 0, mapHeight 1000 and y 500 the vertical target is -340. At y 840 or more it stays
     * at -680. An unchanged target returns early, so the scroll in progress is kept.
     */
    public final void setTarget(int x, int y) {
        int destY;
        if (y <= 160 + this.topHeight) {
            destY = 0 - this.topHeight;
        } else if (y >= (this.mapHeight - this.topHeight) - 160) {
            destY = -((this.mapHeight - this.topHeight) - 320);
        } else {
            destY = -(y - 160);
        }
        // The horizontal target follows the same rule, with a half-width of 120 and a view of 240.
        // For example, with topWidth 0, mapWidth 480 and x 300, it gives -180.
        int destX = x <= 120 + this.topWidth ? 0 - this.topWidth : x >= (this.mapWidth - this.topWidth) - 120 ? -((this.mapWidth - this.topWidth) - 240) : -(x - 120);
        if (destX == this.target[0] && destY == this.target[1]) {
            return;
        }
        this.target[0] = destX;
        this.target[1] = destY;
        // The delta is taken from the current camera. For example, a delta of -30, -40 passes 2500
        // to GameUtils.integerSqrt.
        this.delta[0] = this.target[0] - camX;
        this.delta[1] = this.target[1] - camY;
        this.distanceLeft = GameUtils.integerSqrt((this.delta[0] * this.delta[0]) + (this.delta[1] * this.delta[1]));
    }

    public final void paintBack(Graphics g) {
        if (this.mainLayer != null) {
            this.mainLayer.paint(g);
        }
    }

    public final void paintFront(Graphics g) {
        if (this.secondLayer != null) {
            this.secondLayer.paint(g);
        }
        // The overlay is drawn last and only when showOverlay is set.
        if (this.showOverlay && overlayLayer != null) {
            overlayLayer.paint(g);
        }
    }

    // Returns -1 when idle, 1 while still scrolling and 0 once the target is reached.
    public final int stepScroll() {
        if (this.distanceLeft != 0) {
            int[] speedVec = {0, 0};
            // The delta is recomputed because clamping in scrollBy may have moved the camera less
            // than the last step.
            this.delta[0] = this.target[0] - camX;
            this.delta[1] = this.target[1] - camY;
            // This scales the delta so that one step has a length of about scrollSpeed. For
            // example, with speed 10, delta -30, -40 and distance 50, the step is -6, -8 and
            // distanceLeft becomes 40.
            speedVec[1] = (this.scrollSpeed * this.delta[1]) / this.distanceLeft;
            speedVec[0] = (this.scrollSpeed * this.delta[0]) / this.distanceLeft;
            this.distanceLeft -= this.scrollSpeed;
            // A negative product means this step would cross the target on that axis, so the
            // camera snaps to the target exactly. For example, a remaining x of -5 with a step of
            // -6 gives -5 times 1, which is negative.
            if (this.distanceLeft <= 0 || (this.target[0] - camX) * ((this.target[0] - camX) - speedVec[0]) < 0 || (this.target[1] - camY) * ((this.target[1] - camY) - speedVec[1]) < 0) {
                this.distanceLeft = 0;
                scrollBy(this.target[0] - camX, this.target[1] - camY);
                return 0;
            }
            scrollBy(speedVec[0], speedVec[1]);
            // Clamping can land the camera exactly on the target before distanceLeft runs out.
            if (this.target[0] == camX && this.target[1] == camY) {
                this.distanceLeft = 0;
                return 0;
            }
            return 1;
        }
        return -1;
    }

    public final void scrollBy(int dx, int dy) {
        camX += dx;
        camY += dy;
        // camX is kept between -(mapWidth - 240 - topWidth) and -topWidth. For example, with
        // mapWidth 480 and topWidth 0 the range is -240 to 0. camY is kept the same way with 320.
        if (camX > (-this.topWidth)) {
            camX = -this.topWidth;
        } else if (camX < (-((this.mapWidth - 240) - this.topWidth))) {
            camX = -((this.mapWidth - 240) - this.topWidth);
        }
        if (camY > 0 - this.topHeight) {
            camY = 0 - this.topHeight;
        } else if (camY < (-((this.mapHeight - 320) - this.topHeight))) {
            camY = -((this.mapHeight - 320) - this.topHeight);
        }
        applyLayerOffsets(camX, camY);
    }

    private void applyLayerOffsets(int x, int y) {
        // Every layer present gets the same offset, so the layers stay aligned.
        if (this.mainLayer != null) {
            this.mainLayer.setPosition(x, y);
        }
        if (overlayLayer != null) {
            overlayLayer.setPosition(x, y);
        }
        if (this.secondLayer != null) {
            this.secondLayer.setPosition(x, y);
        }
    }
}
