/*
 * Every new instance calls make again, so no two share arrays.
 */
package game.map.data;

/** Placeholder map: a walled 20 x 20 field (see MapData8). */
public class MapData17 {
	public int[][][] data = MapData8.make(20, 20);
}
