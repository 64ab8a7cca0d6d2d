package dorverel.textio;

/**
 * Plain data holder with public fields and no logic.
 */
public final class LayoutData {
	
	public PropertyTable table;
	public int[][]cells; 
	public int[] xs;
	public int[] ys;
	public int[] sizes;
	public int[] offsets;
	public Integer label;
		
}
