/*
 * Public-field record bundling a PropertyTable, several int arrays and an Integer.
 */
package dorverel.textio;

public final class LayoutData {
	
	public PropertyTable table;
	public int[][]cells; 
	public int[] characterIds;
	public int[] spriteIds;
	public int[] effectIds;
	public int[] area;
	public Integer marker;
		
}
