/*
 * Plays a skill or effect animation from a SpriteSheet and applies the combat rules tied to
 * effectType: damage scaling, target choice and mana cost. Callers pick an animation with
 * setAction or start a move with setTarget. They then call update, which only advances frames, and
 * stepMove on each tick until it reports arrival; finished turns true when a one-shot action ends.
 * draw reads the part list of the current animation frame, shifts it by MapView.camX and camY, and
 * paints each part from the sheet's images or the shared skillImages2 set, either as placed or
 * mirrored.
 */
package app.sprite;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import dorverel.Layer.manager.MapView;
import dorverel.textio.PropertyTable;
import dorverel.textio.ResourceReader;
import dorverel.Tools.GameUtils;

/**
 * Effect sprite whose targeting, damage scaling, mana cost and animation table all depend on
 * effectType, which must be in 0..5 to index typeScales and frames.
 */
public final class SpriteEffect extends AnimatedSprite {

    public int effectType;
    /**
     * Cleared by setAction; only the end of action 0 or 3 sets it again.
     */
    public boolean finished;
    /**
     * target is the destination {x, y}, delta is the offset to it from the current position, and
     * remainingDist is the distance left to cover, 0 when idle.
     */
    private int[] target;
    private int[] delta;
    private int remainingDist;
    /**
     * Static, so one loaded set is shared by all instances.
     */
    public static Image[] skillImages2;
    public short[][][] frames;
    /**
     * Damage percentages indexed by effectType. For example, 40 damage at type 0 (150) becomes 60.
     */
    public static final int[] typeScales = {150, 200, 100, 180, 120, 90};

    /**
     * Drops the shared images; the next draw that needs them loads them again.
     */
    public final void release(){
        skillImages2 = null;
    }

    public SpriteEffect(SpriteSheet sheet, PropertyTable table, int frameIndex, boolean active) {
        super(sheet, frameIndex, active, 5);
        // A new effect counts as done until an action is set.
        finished = true;
        // Indexed [effectType][actionId][facing] and holds an animation id. Only type 1 defines action
        // 1, which setTarget uses. Types 2 and 5 define only action 0.
        frames = new short[][][]{
                     new short[0][],
            {{0},{1},{0},{2}},
                     {{0}},
                     new short[0][],
                     new short[0][],
                     {{0}}
        };
        target = new int[]{0, 0};
        delta = new int[]{0, 0};
    }

    /**
     * Each frame lasts sheet.frames[SpriteSheet.ANIMATION_TABLE][animId][frameIndex][1] ticks. When
     * the last frame ends, actions 0 and 3 set finished and every other action loops. In both cases
     * the animation restarts at frame 0.
     */
    public final void advanceFrame() {
        // Check for end of animation cycle
        int numFrames = sheet.frames[SpriteSheet.ANIMATION_TABLE][animId].length;
        // tick counts calls within the current frame; a duration of 3 shows the frame for three
        // calls before frameIndex moves on.
        if (++tick >= sheet.frames[SpriteSheet.ANIMATION_TABLE][animId][frameIndex][1]) {
            tick = 0;
            frameIndex++;
        }
        if (frameIndex >= numFrames) {
            switch (actionId) {
                default:
                    break;

                case 0:
                    finished = true;
                    break;

                case 3:
                    finished = true;
                    break;
            }
            frameIndex = 0;
        }
    }

    public final int scaleByType(int originalDamage) {
        // Integer division truncates and a result of 0 becomes 1, so a hit does at least 1; for
        // example, 1 damage at type 5 (90) gives 0, which becomes 1.
        int scaled = originalDamage * typeScales[effectType] / 100;
        return scaled != 0 ? scaled : 1;
    }

    public final CombatSprite[] selectTargets(Vector list) {
        Vector aliveList = new Vector(0, 1);
        for (int i = 0; i < list.size(); i++) {
            CombatSprite sprite = (CombatSprite)list.elementAt(i);
            // Only sprites that are not dead and are active can be chosen.
            if (!sprite.dead && sprite.active) {
                aliveList.addElement(sprite);
            }
        }
        int selectedIndices[] = null;
        int size = aliveList.size();
        // Single-target types keep the first sprite with the highest priority, because ties never
        // replace the pick; with priorities 2, 5, 5 the result is index 1. These types read index
        // 0, so at least one sprite must qualify. Types 2 and 5 return every qualifying sprite,
        // possibly none.
        switch (effectType) {
            case 0:
            case 1:
            case 3:
            case 4:
                selectedIndices = new int[1];
                for (int i = 0; i < size; i++) {
                    if (((CombatSprite)aliveList.elementAt(i)).priority > ((CombatSprite)aliveList.elementAt(selectedIndices[0])).priority) {
                        selectedIndices[0] = i;
                        continue;
                    }
                    if (((CombatSprite)aliveList.elementAt(i)).priority > ((CombatSprite)aliveList.elementAt(selectedIndices[0])).priority
                            && GameUtils.randomInRange(0, 1) == 0) {
                        selectedIndices[0] = i;
                    }
                }
                break;
            case 2:
            case 5:
                selectedIndices = new int[size];
                for (int i = 0; i < size; i++) {
                    selectedIndices[i] = i;
                }
                break;
        }
        CombatSprite targets[] = new CombatSprite[selectedIndices.length];
        for (int i = 0; i < selectedIndices.length; i++) {
            targets[i] = (CombatSprite)aliveList.elementAt(selectedIndices[i]);
        }
        return targets;
    }

    /**
     * The mana cost: 10%, 20% or 30% of baseValue, repeating for types 3 to 5, with a minimum of 1.
     * For example, base 45 at type 1 gives 9. An effectType outside 0..5 returns 1.
     */
    public final int manaCost(CombatSprite sprite) {
        int bonus = 0;
        int base = sprite.baseValue;
        if (effectType == 0) {
            bonus = base * 10 / 100;
        }
        else if (effectType == 1) {
            bonus = base * 20 / 100;
        }
        else if (effectType == 2) {
            bonus = base * 30 / 100;
        }
        else if (effectType == 3) {
            bonus = base * 10 / 100;
        }
        else if (effectType == 4) {
            bonus = base * 20 / 100;
        }
        else if (effectType == 5) {
            bonus = base * 30 / 100;
        }
        return bonus != 0 ? bonus : 1;
    }

    public final Sprite update(MapView mapView, Vector combatSprites) {
        // Effects do not act on the map or on other sprites; each call only advances the animation
        // and returns null.
        advanceFrame();
        return null;
    }

    public final void setAction(short actionId, int facing) {
        // A facing that has no entry for the action falls back to 0; type 1, action 1 has one
        // entry, so any facing above 0 uses that entry.
        if (facing < frames[effectType][actionId].length) {
            this.facing = facing;
        }
        else {
            this.facing = 0;
        }
        short animationId;
        animationId = frames[effectType][actionId][this.facing];
        this.actionId = actionId;
        animId = animationId;
        // Restarting at frame 0 with finished cleared makes a repeated call replay the animation
        // from the start.
        frameIndex = 0;
        finished = false;
    }

    public final void allocBuffers() {
        target = new int[2];
        delta = new int[2];
    }

    public final void setTarget(int targetX, int targetY) {
        // The move animation is set before the equality test, so it restarts even when the target
        // is unchanged; facing 100 falls back to 0.
        setAction((short)1, 100);
        if (targetX == target[0] && targetY == target[1]) {
            return;
        }
        target[0] = targetX;
        target[1] = targetY;
        delta[0] = target[0] - posX;
        delta[1] = target[1] - posY;
        // Example: from an offset of (30, 40) the distance is 50.
        remainingDist = GameUtils.integerSqrt(delta[0] * delta[0] + delta[1] * delta[1]);
    }

    // Returns -1 when there is no movement, 1 while moving, 0 on arrival
    public final int stepMove() {
        // An idle effect, or one that has arrived, reports -1 without moving.
        if (remainingDist == 0) {
            return -1;
        }
        int stepXY[] = new int[2];
        int status = 0;
        // delta is recomputed from the current position on each call, so the step keeps pointing
        // at the target even after the sprite has moved.
        delta[0] = target[0] - posX;
        delta[1] = target[1] - posY;
        // Each step is the direction scaled to speed. Example: speed 10, offset (30, 40) and 50
        // remaining give a step of (6, 8) with 40 left; four such steps leave (6, 8) with 10 left,
        // and the fifth call reaches 0 and snaps onto the target.
        stepXY[1] = speed * delta[1] / remainingDist;
        stepXY[0] = speed * delta[0] / remainingDist;
        remainingDist -= speed;
        // The step is taken only while distance remains and, on each axis, it does not pass the
        // target (the offset keeps its sign or reaches 0); otherwise the sprite jumps exactly onto
        // the target.
        if (remainingDist > 0 && (target[0] - posX) * ((target[0] - posX) - stepXY[0]) >= 0 && (target[1] - posY) * ((target[1] - posY) - stepXY[1]) >= 0) {
            move(stepXY[0], stepXY[1]);
            if (target[0] == posX && target[1] == posY) {
                status = 0;
                remainingDist = 0;
            }
            else {
                status = 1;
            }
        }
        else {
            remainingDist = 0;
            move(target[0] - posX, target[1] - posY);
            status = 0;
        }
        return status;
    }

    public final void draw(Graphics g) {
        if (!active) {
            return;
        }
        // An animation frame row holds the part id, duration, x offset, y offset and draw mode at
        // indices 0 to 4; each part row holds an image index, x offset, y offset and transform.
        int[][] frame = sheet.frames[SpriteSheet.PART_TABLE][sheet.frames[SpriteSheet.ANIMATION_TABLE][animId][frameIndex][0]];
        int screenX = posX + MapView.camX;
        int screenY = posY + MapView.camY;
        // Mode 0 draws parts as placed, mode 2 draws them mirrored, and mode 1 or any other value
        // draws nothing.
        drawMode = (byte)sheet.frames[SpriteSheet.ANIMATION_TABLE][animId][frameIndex][4];
        int frameWidth;
        switch (drawMode) {
            case 0:
                for (int i = 0; i < frame.length; i++) {
                    Image sourceImage = null;
                    // Image indices past sheet.images address skillImages2, which is loaded once
                    // when first needed.
                    if (frame[i][0] >= sheet.images.length) {
                        int skillImageIndex = frame[i][0] - sheet.images.length;
                        if(skillImages2 == null){
                            ResourceReader reader = new ResourceReader();
                            skillImages2 = new Image[26];
                            reader.loadImages(skillImages2, "/dorverel/game/sprite/image/skill_1.c", 0, skillImages2.length);
                        }
                        sourceImage = skillImages2[skillImageIndex];
                    }
                    else {
                        sourceImage = sheet.images[frame[i][0]];
                    }
                    // Transform 0 draws the whole image directly; any other value is passed to
                    // drawRegion as the transform.
                    if (frame[i][3] == 0) {
                        g.drawImage(sourceImage, screenX + sheet.frames[SpriteSheet.ANIMATION_TABLE][animId][frameIndex][2] + frame[i][1], screenY + sheet.frames[SpriteSheet.ANIMATION_TABLE][animId][frameIndex][3] + frame[i][2], Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        g.drawRegion(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), frame[i][3], screenX + sheet.frames[SpriteSheet.ANIMATION_TABLE][animId][frameIndex][2] + frame[i][1], screenY + sheet.frames[SpriteSheet.ANIMATION_TABLE][animId][frameIndex][3] + frame[i][2], Graphics.TOP | Graphics.LEFT);
                    }
                }

                return;

            case 1:
            default:
                return;

            // Mirrored drawing
            case 2:
                int drawX = 0;
                int drawY = 0;
                for (int i = 0; i < frame.length; i++) {
                    int mirrorType = SpriteSheet.mirrorDirection(frame[i][3]);
                    Image sourceImage = null;
                    if (frame[i][0] >= sheet.images.length) {
                        int skillImageIndex = frame[i][0] - sheet.images.length;
                        if(skillImages2 == null){
                            ResourceReader reader = new ResourceReader();
                            skillImages2 = new Image[26];
                            reader.loadImages(skillImages2, "/dorverel/game/sprite/image/skill_1.c", 0, skillImages2.length);
                        }
                        sourceImage = skillImages2[skillImageIndex];
                    }
                    else {
                        sourceImage = sheet.images[frame[i][0]];
                    }
                    // MIDP transforms 4 to 7 turn the image by 90 degrees, so the drawn width is
                    // the image height.
                    switch (mirrorType) {
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            frameWidth = sourceImage.getHeight();
                            break;

                        default:
                            frameWidth = sourceImage.getWidth();
                            break;
                    }
                    // Mirrored parts are placed from the right at screenX - frame x - part x -
                    // width; for example, screenX 100 with offsets 5 and 3 and width 20 gives x =
                    // 72.
                    g.drawRegion(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), mirrorType, screenX - sheet.frames[SpriteSheet.ANIMATION_TABLE][animId][frameIndex][2] - frame[i][1] - frameWidth, screenY + sheet.frames[SpriteSheet.ANIMATION_TABLE][animId][frameIndex][3] + frame[i][2], Graphics.TOP | Graphics.LEFT);
                }

                return;
        }
    }
}
