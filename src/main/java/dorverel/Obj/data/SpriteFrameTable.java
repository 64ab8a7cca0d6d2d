/*
 * Holds frame-index sequences in three levels. The outer index selects one of 15 sets, the middle
 * index selects a sequence within that set, and the innermost shorts list the frame numbers in
 * order.
 */
package dorverel.Obj.data;

public final class SpriteFrameTable {
    /**
     * Sets 1, 4, 8, 9, 10 and 11 are empty, and several sequences are empty as well. Some
     * sequences repeat a frame, such as 0, 0, 8, 9. This is an instance field, so each new table
     * builds its own copy of the arrays.
     */
    public short[][][] frames = {new short[][]{new short[]{0, 1, 2, 3}, new short[]{4, 5, 6, 7}, new short[]{8}, new short[]{9}, new short[]{13}, new short[]{14}, new short[]{10}, new short[]{11}, new short[0], new short[]{12}, new short[]{15}, new short[]{16}, new short[]{17}, new short[]{19}, new short[]{18}}, new short[0][0], new short[][]{new short[]{0}, new short[]{0, 1, 2, 3}, new short[]{4}, new short[]{5}, new short[]{6}, new short[]{7}, new short[]{8}, new short[]{9}, new short[]{10}, new short[0]}, new short[][]{new short[]{0, 1, 2, 3}, new short[]{4, 5, 6, 7}}, new short[0][0], new short[][]{new short[]{0, 1, 2, 3}, new short[]{4, 5, 6, 7}, new short[]{8}, new short[]{9}, new short[]{12}, new short[]{13}, new short[]{10}, new short[]{11}, new short[]{14}, new short[0]}, new short[][]{new short[]{0, 1, 2, 3}, new short[]{4, 5, 6, 7}, new short[]{8}, new short[]{9}}, new short[][]{new short[]{0, 1, 2, 3}, new short[]{4, 5, 6, 7}, new short[]{0, 0, 8, 9}, new short[]{0, 0, 10, 11}, new short[]{12}}, new short[0][0], new short[0][0], new short[0][0], new short[0][0], new short[][]{new short[]{0, 1, 2, 3}, new short[]{4, 5, 6, 7}, new short[]{8}, new short[]{9}, new short[]{12}, new short[]{13}, new short[]{10}, new short[]{11}, new short[]{14}, new short[0]}, new short[][]{new short[]{0, 1, 2, 3}}, new short[][]{new short[]{0, 1, 2}}};
}
