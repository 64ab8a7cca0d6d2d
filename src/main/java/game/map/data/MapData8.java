/*
 * Generates tile layers in code rather than loading them: make fills a two-layer array indexed
 * [layer][row][col], and each map class calls it from its field initializer.
 */
package game.map.data;

/**
 * Field map: 50 x 30 tiles. Layer 0 is the ground (1 grass, 2 path, 3 wall), layer 1 the collision
 * overlay (1 blocks). The walls run round the border.
 */
public class MapData8 {
	public int[][][] data = make(50, 30);

	static int[][][] make(int cols, int rows) {
		int[][][] d = new int[2][rows][cols];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				boolean wall = r == 0 || c == 0 || r == rows - 1 || c == cols - 1;
				// Border tiles are walls; inside, path tiles lie on the diagonals where (r + c) %
				// 7 == 0, such as r 3, c 4, and every other tile is grass.
				d[0][r][c] = wall ? 3 : (r + c) % 7 == 0 ? 2 : 1;
				d[1][r][c] = wall ? 1 : 0;
			}
		}
		return d;
	}
}
