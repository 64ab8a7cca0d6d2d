/*
 * Plays a scripted scene built from LayoutData: the constructor gathers the scene's sprites, and
 * the owner calls step once per frame to update them and to run every cell whose step number
 * equals stepCount. Cells move or animate sprites, steer the camera, open a caption, skip or
 * dialog panel, or switch a loading screen, and while any panel is shown no cell runs and
 * stepCount stays put. render draws whichever panels are flagged, and closeCaption, updateSkip and
 * closeSkip are the input hooks that advance or close them. Two commands hand data back through
 * step's return value.
 */
package app.game.customs;

import dorverel.Tools.GameUtils;
import dorverel.Tools.HudLayer;
import dorverel.textio.LayoutData;
import dorverel.textio.PropertyTable;
import game.prop.Prop;
import app.sprite.HeroSprite;
import app.sprite.Sprite;
import app.sprite.SpriteEffect;
import app.sprite.SpriteSheet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CustomScene {
    /**
     * Current script step; it rises by one after each frame in which cells were checked, and
     * release resets it to 0.
     */
    public long stepCount;
    public Sprite[] sprites;
    /**
     * Each show flag is paired with its panel field; render and step test the flag, and the close
     * methods clear both.
     */
    boolean showCaption = false;
    CaptionPanel caption;
    LayoutData data;
    boolean showSkip = false;
    boolean showDialog = false;
    boolean loading = false;
    public GameStage owner;
    SkipPanel skipPanel;
    DialogPanel dialog;

    public final void release() {
        this.stepCount = 0L;
        if (this.dialog != null) {
            this.dialog.release();
            this.dialog = null;
        }

        if (this.skipPanel != null) {
            this.skipPanel.release();
            this.skipPanel = null;
        }

        if (this.data != null) {
            this.data = null;
        }

        if (this.caption != null) {
            this.caption.release();
            this.caption = null;
        }

        this.sprites = null;
    }

    /**
     * The sprite table joins three groups in this order: characters picked by data.characterIds,
     * stage sprites by data.spriteIds, then stage effects by data.effectIds. Cell targets and focus
     * indexes refer to this combined table. For example, 2 character ids, 3 sprite ids and 1 effect
     * id give 6 slots, with the stage sprites at 2 to 4 and the effect at 5. If all three arrays
     * are null or empty, sprites stays null.
     */
    public CustomScene(GameStage stage, int entryId) {
        this.owner = stage;
        // entryId must be a key of stage.entries; the LayoutData found there supplies the ids, the
        // cells, the text table and the marker.
        this.data = (LayoutData)stage.entries.get(new Integer(entryId));
        int total = (this.data.characterIds != null ? this.data.characterIds.length : 0) + (this.data.spriteIds != null ? this.data.spriteIds.length : 0) + (this.data.effectIds != null ? this.data.effectIds.length : 0);
        if(total > 0) {
            this.sprites = new Sprite[total];
            int offset = 0;
            if(this.data.characterIds != null) {
                for(int k = 0; k < this.data.characterIds.length; ++k) {
                    // Character ids index owner.characters directly, so each must be in range of
                    // that array.
                    this.sprites[k] = this.owner.characters[this.data.characterIds[k]];
                }

                offset = this.data.characterIds.length;
            }

            int k;
            if(this.data.spriteIds != null) {
                for(k = 0; k < this.data.spriteIds.length; ++k) {
                    this.sprites[offset + k] = (Sprite)this.owner.sprites.elementAt(this.data.spriteIds[k]);
                }

                offset += this.data.spriteIds.length;
            }

            if(this.data.effectIds != null) {
                for(k = 0; k < this.data.effectIds.length; ++k) {
                    this.sprites[offset + k] = (Sprite)this.owner.effects.elementAt(this.data.effectIds[k]);
                }
            }
        }

        new HudLayer();
    }

    public final void render(Graphics graphics) {
        // While loading is set, a full 240x320 screen with centred text replaces every panel.
        if(this.loading) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(4338481);
            graphics.drawString("loading....", 120, 150, Graphics.HCENTER | Graphics.TOP);
        } else {
            // Panels are drawn in the order caption, skip, dialog, so a dialog lands on top of the
            // others.
            if(this.showCaption && this.caption != null) {
                this.caption.render(graphics);
            }

            if(this.showSkip && this.skipPanel != null) {
                this.skipPanel.render(graphics);
            }

            if(this.showDialog && this.dialog != null) {
                this.dialog.render(graphics);
            }

        }
    }

    public final int[] step() {
        int index;
        for(index = 0; this.sprites != null && index < this.sprites.length; ++index) {
            this.sprites[index].update(this.owner.layers, this.owner.sprites);
        }

        // Cells run only when the layer update yields neither 1 nor 0; otherwise the frame just
        // updates sprites and returns null without advancing stepCount.
        if(this.owner.layers.update() != 1 && this.owner.layers.update() != 0) {
            // An open panel pauses the script: step returns null and stepCount does not move until
            // the panel is closed.
            if(this.showCaption) {
                return null;
            } else if(this.showSkip) {
                return null;
            } else if(this.showDialog) {
                return null;
            } else {
                // each cell holds: [0] step, [1] command or sprite index, [2] x, [3] y,
                // [4] mode, [5] parameter, [6] text key, [7] focus sprite, [8] focus mode
                for(index = 0; index < this.data.cells.length; ++index) {
                    // Several cells may share a step number and then run in table order during the
                    // same frame.
                    if(this.data.cells[index][0] == this.stepCount) {
                        int target = this.data.cells[index][1];
                        int mode = this.data.cells[index][4];
                        int param = this.data.cells[index][5];
                        int textKey = this.data.cells[index][6];
                        int focusIndex = this.data.cells[index][7];
                        int x = this.data.cells[index][2];
                        int y = this.data.cells[index][3];
                        Sprite source;
                        HeroSprite hero;
                        // 10000 settles the item change keyed by the current storyMarker,
                        // stores this scene's label in its place and returns {x, y, mode, param,
                        // textKey, focusIndex}.
                        if(target == 10000) {
                            PropertyTable propTable;
                            Prop prop;
                            // Item changes by storyMarker: 1 swaps prop 65 for prop 67, 4 removes
                            // 66, 6 adds 66, 11 adds 65, and 0, 2, 3, 5 or any other value changes
                            // nothing. For example, marker 1 loads prop.txt, removes prop 65, adds
                            // prop 67 and clears the table.
                            if(this.owner.game.storyMarker.intValue() != 0) {
                                if(this.owner.game.storyMarker.intValue() == 1) {
                                    propTable = new PropertyTable("/dorverel/game/propData/prop.txt");
                                    prop = new Prop(propTable, 65);
                                    GameUtils.removeItem(prop);
                                    prop = new Prop(propTable, 67);
                                    GameUtils.addItem(prop);
                                    propTable.clear();
                                } else if(this.owner.game.storyMarker.intValue() != 2 && this.owner.game.storyMarker.intValue() != 3) {
                                    if(this.owner.game.storyMarker.intValue() == 4) {
                                        propTable = new PropertyTable("/dorverel/game/propData/prop.txt");
                                        prop = new Prop(propTable, 66);
                                        GameUtils.removeItem(prop);
                                        propTable.clear();
                                    } else if(this.owner.game.storyMarker.intValue() != 5 && this.owner.game.storyMarker.intValue() == 6) {
                                        propTable = new PropertyTable("/dorverel/game/propData/prop.txt");
                                        prop = new Prop(propTable, 66);
                                        GameUtils.addItem(prop);
                                        propTable.clear();
                                    } else if(this.owner.game.storyMarker.intValue() == 11) {
                                        propTable = new PropertyTable("/dorverel/game/propData/prop.txt");
                                        prop = new Prop(propTable, 65);
                                        GameUtils.addItem(prop);
                                        propTable.clear();
                                    }
                                }
                            }

                            // The new marker comes from this scene's data, so a later 10000 cell
                            // keys its item change on this value.
                            this.owner.game.storyMarker = this.data.marker;
                            // Returning here skips any later cells of the same step and leaves
                            // stepCount unchanged.
                            return new int[]{x, y, mode, param, textKey, focusIndex};
                        }

                        if(target == 10001) {
                            // Both panels read their script from data.table under the text key
                            // written as a decimal string, so key 12 looks up "12".
                            this.showSkip = true;
                            this.skipPanel = new SkipPanel(this, this.data.table.getString(String.valueOf(textKey)));
                        } else if(target == 10002) {
                            this.showDialog = true;
                            this.dialog = new DialogPanel(this, this.data.table.getString(String.valueOf(textKey)));
                        } else if(target == 10003) {
                            ;
                        } else if(target == 10004) {
                            // Mode 0 turns the loading screen on; any other mode turns it off, so
                            // a later 10004 cell with mode 1 ends it.
                            if(mode == 0) {
                                this.loading = true;
                            } else {
                                this.loading = false;
                            }
                        } else if(target == 10005) {
                            if(focusIndex != -1) {
                                // focusIndex indexes the combined sprite table, and cell entry 8
                                // becomes the camera's scrollSpeed.
                                this.owner.layers.sprite = this.sprites[focusIndex];
                                this.owner.layers.scrollSpeed = this.data.cells[index][8];
                            }
                        } else if(target == 10007) {
                            // x does double duty here: it indexes the sprite table for the scene
                            // and also names the data file, so x = 3 reads
                            // "/dorverel/sprite/s_3.txt".
                            source = this.sprites[x];
                            PropertyTable spriteTable = new PropertyTable((new StringBuffer()).append("/dorverel/sprite/s_").append(x).append(".txt").toString());
                            // Builds a new hero from the source sprite's sheet and the act value
                            // of its data file, then gives it one effect of each type 3, 4 and 5.
                            hero = new HeroSprite(source.sheet, spriteTable, 0, false, 1, 1, spriteTable.getInt("act"));
                            int[] effectTypes = new int[]{3, 4, 5};

                            for(int e = 0; e < effectTypes.length; ++e) {
                                SpriteSheet sheet = null;
                                // Of types 3, 4 and 5 only 5 passes this test, so type 5 loads
                                // sd_5.c while types 3 and 4 get a null sheet.
                                if(effectTypes[e] == 1 || effectTypes[e] == 5 || effectTypes[e] == 2) {
                                    sheet = new SpriteSheet((new StringBuffer()).append("/dorverel/game/sprite/data/sd_").append(effectTypes[e]).append(".c").toString(), new Image[0]);
                                }

                                SpriteEffect effect;
                                (effect = new SpriteEffect(sheet, null, 0, true)).effectType = effectTypes[e];
                                hero.effects.addElement(effect);
                            }

                            // Slot 1 of players is overwritten, dropping whatever hero it held
                            // before.
                            this.owner.game.players[1] = hero;
                        } else {
                            if(target == 10006) {
                                // 10006 hands the position back to the caller like 10000 does, but
                                // it leaves storyMarker and the items untouched.
                                return new int[]{10006, x, y};
                            }

                            // Any other target is an index into the sprite table; mode -1 leaves
                            // the sprite's position and action alone but still applies focus and
                            // caption.
                            if(mode != -1) {
                                // Mode 1000 places the sprite, activates it and sets action 0 with
                                // the cell parameter, or with 0 when the parameter is -1.
                                if(mode == 1000) {
                                    this.sprites[target].setPosition(x, y);
                                    if(!this.sprites[target].active) {
                                        this.sprites[target].active = true;
                                    }

                                    this.sprites[target].setAction((short)0, param == -1?0:param);
                                } else {
                                    // The other modes, 1 and 1001 included, end with
                                    // setAction(mode, param); mode 1 first moves toward (x, y) or,
                                    // with a -10 coordinate, just faces param, and mode 1001 first
                                    // jumps to (x, y) unless a coordinate is -10.
                                    if(mode == 1) {
                                        // -10 in either coordinate means turn only
                                        if(x == -10 || y == -10) {
                                            this.sprites[target].onFacing(param);
                                        } else {
                                            this.sprites[target].onMove(x, y);
                                        }
                                    } else if(mode == 1001) {
                                        if(x != -10 && y != -10) {
                                            this.sprites[target].setPosition(x, y);
                                        }
                                    }

                                    this.sprites[target].setAction((short)mode, param);
                                }
                            }

                            // Unlike 10005, a sprite cell can set focus and also open a caption in
                            // the same step.
                            if(focusIndex != -1) {
                                this.owner.layers.sprite = this.sprites[focusIndex];
                                this.owner.layers.scrollSpeed = this.data.cells[index][8];
                            }

                            // textKey -1 means no caption; otherwise the caption opens and pauses
                            // the script from the next frame on.
                            if(textKey != -1) {
                                this.showCaption = true;
                                this.caption = new CaptionPanel(this, this.data.table.getString(String.valueOf(textKey)));
                            }
                        }
                    }
                }

                // stepCount advances once per cell pass, after all cells of this step have run,
                // even when none matched.
                ++this.stepCount;
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * A shown caption closes only once isFinished is true. Otherwise, including while an
     * unfinished caption is up, a shown skip panel advances and any shown dialog closes.
     */
    public final void closeCaption() {
        if(this.showCaption && this.caption != null && this.caption.isFinished()) {
            this.showCaption = false;
            if(this.caption != null) {
                this.caption.release();
            }

            this.caption = null;
        } else {
            if(this.showSkip) {
                this.skipPanel.update();
            }

            if(this.showDialog) {
                this.showDialog = false;
                if(this.dialog != null) {
                    this.dialog.release();
                }

                this.dialog = null;
            }
        }
    }

    public final void updateSkip(int amount) {
        // Only positive amounts reach the skip panel, and only while it is shown.
        if(this.showSkip && amount > 0) {
            this.skipPanel.advance(amount);
        }

    }

    public final void closeSkip() {
        // Clearing showSkip lets the next step call resume running cells.
        if(this.showSkip) {
            this.showSkip = false;
            this.skipPanel.release();
            this.skipPanel = null;
        }

    }
}
