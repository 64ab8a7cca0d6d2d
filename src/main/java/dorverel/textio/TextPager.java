/*
 * Lays text out into rows and paints it on a MIDP Graphics, in three modes chosen by constructor.
 * The first constructor wraps text for a 240-pixel-wide screen and paintScrolling lifts it a
 * little on every call; the second wraps it for page-by-page display with paintLines; the third
 * splits a colour-tagged string into fixed-width character rows that paintRevealed shows one
 * character per call until the page is complete. All modes read lines[0], and scroll and
 * scrollStep move scrollOffset, the first row painted. paintRevealed needs the third constructor,
 * which alone fills lines[1] and pageLimit, while paintLines and paintScrolling need the String
 * rows of the other two.
 */
package dorverel.textio;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import dorverel.Tools.GameUtils;

public final class TextPager
{
	private Vector[]	lines;			//分行结果, 彩色文本时~0页有色彩信息, ~1页是字符
	
	private boolean		revealing = true;	//是否滚动显示状态, FALSE 表示全部显示出来
	private boolean		scrolling = true;	//是否需要滚动的指示
	
	private int 		color;			//前景色
	
	private int			marginX;		//左边留白区的宽度
	
	private int			charSpacing;	//字符的水平间距
	
	/**
	 * Paint-call counter for paintScrolling; each tick lifts the text 2 pixels, and after a wrap
	 * it restarts negative so the text re-enters from below.
	 */
	int					scrollTicks = 0;//滚动的长度累计
	/**
	 * A row count in the paged and colored modes, but the whole text's height in pixels (rows
	 * times 20) in the scrolling mode.
	 */
	private int			visibleLines;	//文本在区域内显示的行数
	private int 		scrollOffset = 0;//滚动后,显示的偏移行
	/**
	 * In the colored mode this holds the line spacing in pixels, used as the row step.
	 */
	private int			linesPerPage;	//行高(整段滚动的文本中为区域内的行数)

	private String 		text; 			//需要显示的字符串
	Font font = GameUtils.smallFont;	//字体指定;
	
	private int 		segmentCount;	//当前行的字符数
	private int 		pageLimit;		//每面的行限制数
	
	private int			segmentIndex;	//当前行已显示的字符数
	private int 		startedLines;		//已显示的行数
	
	/**
	 * Empties every row vector and drops lines and font; methods that read lines cannot be used
	 * afterwards.
	 */
	public final void release(){
		if(lines!=null){
			for(int i=0;i<lines.length;i++){lines[i].removeAllElements();}	
		}
		
		lines=null;
		revealing=false;
		font=null;					
	}

	/**
	 * 整段向上滚动显示的文本
	 * 		width -- 文本的宽度, 在240宽的画面中居中
	 * 		height -- 显示区域的高度
	 */
	public TextPager(String string, int width, int height, Font font) {
		// Left margin that centers the text on a 240-pixel screen: width 200 gives 20.
		marginX = (240 - width) / 2;
		lines = new Vector[1];
		if (font != null) {
			this.font = font;
		}
		lines[0] = wrapText(string, width, '^', this.font);
		// Rows that fit at 20 pixels each; height 100 gives 5, and the text only moves when it has
		// more rows than that.
		linesPerPage = height / 20;
		scrolling = false;
		if (lines[0].size() > linesPerPage) {
			scrolling = true;
		}
		visibleLines = lines[0].size() * 20;
		scrollTicks = 0;
	}

	//绘制整段滚动的文本, 全部滚出后从区域下方重新开始
	public final void paintScrolling(Graphics g, int y, int rgb) {
		// Draws every row 20 pixels apart, lifted by 2 pixels per tick; when the text does not
		// overflow, scrolling is false and it stays still.
		g.setColor(rgb);
		if (scrolling) {
			scrollTicks++;
		}
		int size = lines[0].size();
		for (int r = 0; r < size; r++) {
			g.drawString((String) lines[0].elementAt(r), marginX, y + r * 20 - scrollTicks * 2, 0);
		}
		// Once the lift passes the total height the text has left the top, so ticks restart at
		// -(linesPerPage*23)/2 and the text returns that far below y. Example: 10 rows wrap when
		// ticks reach 101 (202 > 200); with linesPerPage 5, ticks become -57 and the text
		// reappears 114 pixels below y.
		if (scrollTicks * 2 > size * 20) {
			scrollTicks = -(linesPerPage * 23) / 2;
		}
	}

	/**
	 * 按页显示的普通文本
	 * 		pageWidth -- 画面的宽度
	 * 		textWidth -- 文本的宽度, 在画面中居中
	 * 		pageHeight -- 显示区域的高度
	 * 		color -- 前景色
	 */
	public TextPager(int pageWidth, int textWidth, int pageHeight, int color, String string, Font font) {
		// Centers the text block within pageWidth, as the scrolling constructor does within 240.
		marginX = (pageWidth - textWidth) / 2;
		lines = new Vector[1];
		if (font != null) {
			this.font = font;
		}
		lines[0] = wrapText(string, textWidth, '^', this.font);
		this.color = color;
		// Rows per page from 22-pixel steps, capped at the row count so a short text is one page.
		visibleLines = pageHeight / 22;
		if (visibleLines >= lines[0].size()) {
			visibleLines = lines[0].size();
		}
	}

	public final int getLineCount() { return lines[0].size(); }

	public final int getVisibleLines() { return visibleLines; }

/**==================================================================
 * 本函数是"绘制二维彩色文本"的构造函数
 * 参数说明:
 * 		string -- 字符串,可能内含彩色标志
 * 		font -- 字符串绘画的字体 
 * 		charSpacing -- 字符的水平间距
 * 		lineSpacing -- 行高
 * 		pageWidth -- 一个面板的宽度
 * 		pageHeight -- 一个面板的高度
 * 		showAll -- 为true时逐字显示
 * 		newlineFlag -- 断行的标志字符
 * 		colorFlag -- 颜色标签的标志字符
==================================================================*/

	public TextPager(String string,Font font,int charSpacing,int lineSpacing,int pageWidth,int pageHeight
			,boolean showAll,char newlineFlag,char colorFlag){
		// Colored reveal mode: characters sit on a fixed grid, so each row holds as many
		// characters as computeColumns fits in pageWidth.
		this.charSpacing=charSpacing;
		
		linesPerPage=lineSpacing;
		// showAll sets both flags: revealing starts the one-character-per-call reveal now, and
		// scrolling makes scrollStep restart it on each new page. With false the whole page shows
		// at once.
		this.scrolling=showAll;
		this.revealing=showAll;

		this.font=font;
		text=string;
		
		color=computeColumns(this.font,charSpacing,pageWidth);   
		//在彩色文本中color不代表色彩, 而是存放每行的列数
		
		visibleLines=divide(pageHeight,lineSpacing);

		try{
			// Gives lines[0] as rows of Integer colours and lines[1] as rows of one-character
			// Strings, index for index.
			lines = parseColoredLines(text,color,newlineFlag,colorFlag);
		}catch (Exception e) {
			// Reached when a colour tag has fewer than 8 characters after it or a colour value
			// fails to parse.
			System.out.println(e.getMessage().concat("   字符串参数错误"));
			// A malformed colour tag leaves the pager empty.
			lines = new Vector[] {new Vector(0,1), new Vector(0,1)};
		}	

		final int size=lines[0].size();
		// Caps the page at the row count; an empty text gives 0 visible rows.
		if(visibleLines>size) visibleLines=size;
		
		// startedLines is 1-based and counts the lines started on the current page, relative to
		// scrollOffset.
		startedLines = 1;
		// Loads the first row's length and the page limit before the first paint.
		prepareLine(0);
	
	}

	/**
	 * Total pixel height of all rows in the colored mode, where linesPerPage is the line spacing.
	 */
	public final int getPageHeight() { return linesPerPage * lines[0].size(); }
	
	
	/**********************************************************************************************
	 * 准备显示第nextIndex行, 并重新计算本页可显示的行数
	 *********************************************************************************************/
	private void prepareLine(int nextIndex) {
		// Resets the character counter for row nextIndex when that row exists, and always
		// recomputes pageLimit as min(visibleLines, rows left after scrollOffset). Example: 10
		// rows, 4 visible and offset 8 give pageLimit 2.
		if (nextIndex < lines[0].size()) {
			
			Vector vec = (Vector) lines[0].elementAt(nextIndex);
			segmentCount = vec.size();
			segmentIndex = 0;
		}
		final int size=lines[0].size();
			
		if (size-scrollOffset > visibleLines) pageLimit = visibleLines;
		else pageLimit = size-scrollOffset;
	}
	/***********************************************************************************/
	
	
	private void advanceReveal() {
		
		// Runs once per paintRevealed call, counting one more character each time.
		if (revealing) {
			
			segmentIndex ++;
			
			// The row moves on one call after its last character is counted, since segmentIndex
			// must exceed segmentCount. Example: rows of 3 and 2 characters on a two-row page
			// finish after 3+1+2+1 calls.
			if (segmentIndex > segmentCount) {
				
				startedLines++;
				if (startedLines > pageLimit) {
					revealing = false;
					return;
				}
				
				// startedLines is 1-based, so the row just started sits startedLines-1 rows below
				// scrollOffset.
				prepareLine(startedLines - 1 + scrollOffset);
			}
		}
	}


/*
 * 将字符串拆分成带颜色信息的行
 * 参数：
 *   string -- 字符串
 *   columns -- 每行最多的字符数, 达到后自动断行
 *   rowKey -- 断行的标志字符
 *   colTag -- 颜色标签的标志字符, 其后8个字符为"0x"开头的颜色值
 * 返回：
 *   [0]为每行各字符颜色的Vector, [1]为每行各字符的Vector
 */
public static final Vector[] parseColoredLines(String string,int columns,char rowKey,char colTag)
throws Exception{
	
	// Splits string into rows of single characters, with a parallel row of the colour each was
	// given. A row ends at rowKey (two in a row give an empty row), when it reaches columns
	// characters, or at the string's last character if that is text; colTag plus the next 8
	// characters only changes the colour. Example: columns 3 and "abcde" give rows "abc" and "de".
	Vector[][] colorList = new Vector[2][2];
	for (int x = 0; x < colorList.length; x++){  //一维[0]存放结果, [1]存放当前行; 二维0为颜色, 1为文字
	    for (int k = 0; k < colorList[x].length; k++){
	        colorList[x][k] = new Vector(0,1);
	    }
	}

	// Until the first tag, characters take the plain pagers' text colour.
	Integer 	currentColor = new Integer(0xFFEA7D);
	
	int rowLength;

	for(int i = 0;i < string.length();i++)	//遍历string
	{
		if(string.charAt(i) == rowKey)     //如果为断行的标志字符,则断行
		{
			colorList[0][0].addElement(colorList[1][0]);
		    colorList[0][1].addElement(colorList[1][1]);
		    colorList[1][0] = new Vector(0,1);
		    colorList[1][1] = new Vector(0,1);			
		}else
		if(string.charAt(i)==colTag){
			// The 8 characters after colTag must be "0x" or "0X" and six lowercase hex digits;
			// substring throws if fewer remain, and the loop's own increment then steps past the
			// last of them.
			currentColor=parseHexColor(string.substring(i+1,i+9));
			i+=8;
		} else
		{				
			colorList[1][0].addElement(currentColor);	 
			colorList[1][1].addElement(string.substring(i,i+1));		
			rowLength =colorList[1][0].size();          	
			// Keeps filling the row until it is full or this is the final character, which flushes
			// the pending row.
			if((rowLength < columns)&&(i != string.length()-1))
			{
				continue;
			}
			else  
			{
				colorList[0][0].addElement(colorList[1][0]);
			    colorList[0][1].addElement(colorList[1][1]);
			    colorList[1][0] = new Vector(0,1);
			    colorList[1][1] = new Vector(0,1);
			}
		}
	}

	return colorList[0];
}
   

// 根据给出的宽度的自动折行的过程。
// 参数是 string 是处理的文本字符串内容，
//       width 是每一行的宽度限制（若为-1表示无宽度限制），
//       breakChar 为'^'时按该字符断行，
//		 font 为字符的样式字体
// 返回折行后各行字符串的Vector
public static final Vector wrapText(String string, int width,char breakChar,Font font)
{        
// Walks the string once, cutting a row at each '^' (only when breakChar is '^') and, unless width
// is -1, when the text from start up to but not including i reaches width pixels. With width -1
// the font is never read.
Vector result = new Vector(0,1);
int start = 0;
for(int i = 0;i < string.length();i++)
{
	boolean endLineFlg = false;
	if(breakChar == '^')
		if(string.charAt(i) == breakChar)
    	{
			result.addElement(string.substring(start,i));
			endLineFlg = true;
			// Start moves past the break character, so a trailing one adds no line.
			start = i + 1;
			
		}        
	if((width != -1)&&
			(!endLineFlg))
	{
    	// The measured text excludes the character at i, so the row keeps start..i-2 and character
    	// i-1 opens the next row. Example: width 30 with 6-pixel characters cuts at i=5, keeping 4
    	// characters (24 pixels).
    	if(font.stringWidth(string.substring(start,i)) >= width)
    	{
    		result.addElement(string.substring(start,i - 1));		
    		start = Math.min(i - 1,string.length() - 1);
    	}
	}
}
// Appends whatever follows the last cut.
if(start < string.length())
{
	result.addElement(string.substring(start));
}
return result;
}

/**
 * Parses "0x" or "0X" followed by at most six lowercase hex digits, scanning from the right with
 * place weights 1, 16, 256 and so on. Example: "0xff8000" gives 15*1048576 + 15*65536 + 8*4096 =
 * 16744448, which is 0xFF8000. A string over 8 characters, a missing prefix or an uppercase or
 * other digit throws a plain Exception whose message names the failed check.
 */
public static final Integer parseHexColor(String hexNumber) throws Exception{
	
	int[] multipliers = {1, 16, 256, 4096, 65536, 1048576};
	char[] hexChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	
	boolean found;
	int hexLength;
	if((hexLength = hexNumber.length()) > 8) throw new Exception("NumberFormatException1");
	char char1 = hexNumber.charAt(0);
	char char2;
	int place = 0;

	if((char2 = hexNumber.charAt(1)) != 'x' && char2 != 'X' || char1 != '0') throw new Exception("NumberFormatException2");
	
	hexNumber = hexNumber.substring(2, hexLength);
	
	int value = 0;

	
	for(int i = hexNumber.length() - 1; i >=0; i--) {
		char chr = hexNumber.charAt(i);
		found = false;
		for(int j = 0;j < hexChars.length; j++) {
			if(hexChars[j] == chr) {
				value += j * multipliers[place];
				place++;
				found = true;
			}
		}
		
		if(!found) throw new Exception("NumberFormatException3");
	}
	
	return new Integer(value);
}


	
/**
 * Characters per row when each takes the sample character's width plus charSpacing; width 240,
 * spacing 2 and a 12-pixel character give 240/14 = 17.
 */
private int computeColumns(Font font,int charSpacing,int canvasWidth){

	charSpacing += font.charWidth('大');

	return canvasWidth / charSpacing;
}
	/**
	 * Integer division; a zero lineSpacing makes it throw ArithmeticException inside the
	 * constructor.
	 */
	private int divide(int a,int b){
		return a/b;
	}
	
	
	
	/************************************************************************
	 * 用于普通文字的显示, 每行高20
	 * 参数：
	 * 		y为首行的y坐标位置；
	 * 		alignmode为17时以x=120为基准居中对齐，否则从左边留白处左对齐。
	 ************************************************************************/
		
	public final void paintLines(Graphics g,int y,int alignmode)
	{
			// Draws up to visibleLines String rows from scrollOffset, 20 pixels apart; the rows
			// must be Strings, as the two plain constructors make them.
			g.setColor(color);g.setFont(font);
			
			// Centered on x=120, the middle of a 240-pixel screen.
			if(alignmode==(Graphics.HCENTER | Graphics.TOP)){
				for(int r=scrollOffset; r < scrollOffset+visibleLines && r< lines[0].size(); r++)
				{
					g.drawString((String) lines[0].elementAt(r),
							120,	
							y + ((r-scrollOffset)*20),	//y, 
							alignmode);
				}
			}else
			for(int r=scrollOffset; r < scrollOffset+visibleLines && r< lines[0].size(); r++)
			{
				// Anchor 0 is treated as TOP|LEFT, so rows start at marginX.
				g.drawString((String) lines[0].elementAt(r),
						marginX,
						y + ((r-scrollOffset)*20),	//y, 
						0);
			}
	}
		

	/**
	 * Paints the current page of colored characters, each at x plus its column times (charSpacing
	 * + sample character width) and each row linesPerPage pixels lower, then advances the reveal
	 * by one character. Needs the colored constructor, the only one that fills lines[1] and
	 * pageLimit.
	 */
	public final void paintRevealed(Graphics g, int x, int y) {
		
		g.setFont(font);
				
		if (revealing) {
			
			current_line:
			for (int r=scrollOffset; r<startedLines+scrollOffset; r++) {			
				if (r<lines[0].size()){
				
					Vector colors = (Vector) lines[0].elementAt(r);
					Vector chars = (Vector) lines[1].elementAt(r);
					int size = colors.size();
					
					// Rows before the current one are drawn in full; the current row shows only
					// its first segmentIndex characters, so the first call shows nothing of it.
					if (r==startedLines+scrollOffset-1) {
						//最后一行只显示到当前已显示的字符
						for (int i=0; i<segmentIndex; i++) {
						
							int rgb = 0;
							String substr = null;
							int writeX = 0;
							
							// Keeps segmentIndex from indexing past the row's length.
							if(i <= (colors.size()-1)){
							
								rgb = ((Integer)colors.elementAt(i)).intValue();
							
								substr = (String)chars.elementAt(i);
								
								writeX = x + ((i)*(charSpacing+font.charWidth('大')));
			
								g.setColor(rgb);
							
								g.drawString(substr, 
										 writeX, 
										 y + (linesPerPage*(r-scrollOffset)), 
										 0);
							}
						}
						// Rows after the one being revealed are not drawn yet.
						break current_line;
					}else{
						
						for (int i=0; i<size; i++) {
							
							int rgb = ((Integer)colors.elementAt(i)).intValue();
							
							String substr = (String)chars.elementAt(i);
							
							int writeX = x + ((i)*(charSpacing+font.charWidth('大')));
		
							g.setColor(rgb);
							
							g.drawString(substr, 
										 writeX, 
										 y + (linesPerPage*(r-scrollOffset)), 
										 0);
						}
					}
				}
			}
		}else{
			
			// Fully shown page: pageLimit rows from scrollOffset.
			for (int r=scrollOffset; r<pageLimit+scrollOffset; r++) {			
				if (r<lines[0].size()){
				
					Vector colors = (Vector) lines[0].elementAt(r);
					Vector chars = (Vector) lines[1].elementAt(r);
					
					int size = colors.size();
		
					for (int i=0; i<size; i++) {
		
						int rgb = ((Integer)colors.elementAt(i)).intValue();
						
						String substr = (String)chars.elementAt(i);
						
						int writeX = x + ((i)*(charSpacing+font.charWidth('大')));
	
						g.setColor(rgb);
						
						g.drawString(substr, 
									 writeX, 
									 y + (linesPerPage*(r-scrollOffset)), 
									 0);
					}
				}
			}		
		}
				
		// Advancing after drawing means each character appears on the call after the one that
		// counts it.
		advanceReveal();
		
	}
	
	
	/**
	 * The first call while revealing completes the page and returns false; once the page is
	 * complete it returns true, so one input can either finish the reveal or report that the page
	 * was already shown.
	 */
	public final boolean skipReveal() {
		if (revealing) {
			  
			revealing = false;
			return false;
		} else {
			return true;
		}
	}
	
	
	/**
	 * Moves scrollOffset by pos and clamps it to 0..rows-visibleLines; with 10 rows and 4 visible,
	 * scroll(9) from 0 gives 6. Unlike scrollStep it leaves pageLimit and the reveal as they were.
	 */
	public final void scroll(int pos) {
		this.scrollOffset += pos;
		
		if (scrollOffset > lines[0].size()-visibleLines) scrollOffset = lines[0].size()-visibleLines;
		if (scrollOffset < 0) scrollOffset = 0;
		
	}
	

	//返回true表示已到头或到尾, 无法继续滚动
	public final boolean scrollStep(int offset, boolean pageMode) {
		int newOffset=0;
		
		// pageMode turns offset into whole pages of visibleLines rows.
		if(!pageMode)newOffset=offset;
		else newOffset= offset * visibleLines;
		
		int size=lines[0].size();
		
		// Refuses to move forward when the last rows are already on screen, or back when at the
		// top, and reports true.
		if (newOffset > 0) {
			if (size-scrollOffset <= visibleLines) return true;
		} else if (newOffset < 0) {
			if (scrollOffset <= 0) return true;
		}
		
		scrollOffset += newOffset;
		
		// The clamp uses the row count, not rows-visibleLines, so a page step can leave a short
		// last page. Example: 10 rows, 4 visible, offset 4: a page forward gives 8 and shows 2
		// rows; another is refused since 10-8 <= 4.
		if (scrollOffset > size) scrollOffset = size;
		else if (scrollOffset < 0) scrollOffset = 0;
				
		// With showAll set, the reveal restarts from the new top row and pageLimit is recomputed.
		if (scrolling) {
			revealing = true;
			startedLines = 1;
			prepareLine(scrollOffset);			
		}
		
		return false;
	}
	
}
