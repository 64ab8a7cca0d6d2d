package game.map.data;

public final class MapDataProvider
{
	// Returns the data table for the given map, or null when the map has none
	public final int[][][] getMapData(int mapId)
	{
		// Only maps 8, 9, 11, 12 and 14 to 18 have a table. Every other id, including 10 and 13,
		// returns null.
		switch(mapId)
		{
			case 8:
				return new MapData8().data;
				
			case 9:
				return new MapData9().data;
				
			case 11:
				return new MapData11().data;
				
			case 12:
				return new MapData12().data;
				
			case 14:
				return new MapData14().data;
				
			case 15:
				return new MapData15().data;
				
			case 16:
				return new MapData16().data;
				
			case 17:
				return new MapData17().data;
				
			case 18:
				return new MapData18().data;
				
			default:
				return null;
		}
	}
}
