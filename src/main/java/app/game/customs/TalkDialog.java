/*
 * Runs a scripted conversation loaded by id from a property table, showing its lines one at a
 * time. Each line's mode picks one of two panels: mode 2 builds an ItemPanel shop screen with buy
 * and sell pages, and any other mode builds an InfoPanel with an optional portrait, name plate and
 * revealed text. The owner calls paint each frame and forwards keys to confirm, onBack, nextLine
 * and moveCursor. confirm or nextLine returns true once the last line is finished, and release
 * frees both panels. The shop reads and changes the shared GameUtils coins and inventories.
 */
package app.game.customs;

import dorverel.Tools.GameData;
import dorverel.Tools.GameUtils;
import dorverel.Tools.HudLayer;
import dorverel.Tools.NumberPainter;
import dorverel.textio.PropertyTable;
import dorverel.textio.ResourceReader;
import dorverel.textio.TextDialog;
import dorverel.textio.TextPager;
import game.prop.Prop;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the parsed lines and the panel for the current line. lineIndex always points at the next
 * line to show, because showLine increments it after building the panel.
 */
public final class TalkDialog
{
	/**
	 * 对话内容
	 */
	String[][] talkLines;
	/**
	 * 当前对话索引
	 */
	public int lineIndex = 0;
	/**
	 * 模式<br>
	 * 2买卖物品<br>
	 * 其他展示带图框对话<br>
	 */
	public int mode = 0;
	/**
	 * 选包面板
	 */
	ItemPanel bagPanel;
	/**
	 * Panel for a non-shop line. It is set to null once its line is finished, so paint and confirm
	 * skip it.
	 */
	InfoPanel infoPanel;
	/**
	 * 清除<br>
	 * 资源释放
	 */
	public final void release()
	{
		// Each panel is released and then cleared, so a second call does nothing more to it.
		if (infoPanel != null) {
			infoPanel.release();
			infoPanel = null;
		}
		if (bagPanel != null) {
			bagPanel.release();
			bagPanel = null;
		}
		talkLines = null;
	}
	
	/**
	 * Parses the talk entry for talkID and shows its first line at once, so lineIndex is 1 when
	 * construction returns. If the split gives no lines, talkLines[0] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public TalkDialog(int talkID)
	{
		//选出对话内容
		// Each talk entry splits on '&' into lines, and each line splits on '|' into fields. Field
		// 0 is the mode, field 1 is a number and field 2 is the text or the item list.
		Vector talkBlock = GameUtils.splitString(new PropertyTable("/otherTalk.txt").getString(String.valueOf(talkID)),'&');
		// There is one row per '&' chunk, and rows can differ in length. For example
		// "1|3|hi&2|0|5^7" gives the rows {1,3,hi} and {2,0,5^7}.
		this.talkLines = new String[talkBlock.size()][];
		for (int i = 0; i < this.talkLines.length; i++)
		{
			Vector lineBlock = GameUtils.splitString((String)talkBlock.elementAt(i), '|');
			this.talkLines[i] = new String[lineBlock.size()];
			for (int j = 0; j < this.talkLines[i].length; j++) this.talkLines[i][j] = (String)lineBlock.elementAt(j);
		}
		lineIndex = 0;
		showLine(talkLines[lineIndex]);
	}
	
	/**
	 * Parses field 0 as the mode and throws NumberFormatException if it is not numeric. Builds the
	 * matching panel, then advances lineIndex. A panel of the other kind is left as it is, so
	 * callers release their own panel first.
	 */
	public final void showLine(String[] line)
	{
		//信息栏内容处理
		mode = Integer.parseInt(line[0]);
		if(mode==2) bagPanel=new ItemPanel(line);
		else infoPanel=new InfoPanel(line);
		lineIndex++;
	}
	
	/**
	 * In mode 2 the shop paints the whole screen. Otherwise the info panel paints only while one
	 * is open.
	 */
	public final void paint(Graphics g)
	{
		if(mode==2) bagPanel.paint(g);
		else if (infoPanel != null) infoPanel.paint(g);
	}
	
	public final boolean confirm()
	{
		if (mode == 2) {
			bagPanel.confirm();
		} else if (infoPanel != null) {
			if (infoPanel.advance()) {
				infoPanel.release();
				infoPanel = null;
				if (lineIndex == talkLines.length) return true;
				showLine(talkLines[lineIndex]);
			}
		}
		return false;
	}
	
	/**
	 * Only the shop reacts, toggling between its buy page and the sell tab page.
	 */
	public final void onBack()
	{
		if (mode == 2) bagPanel.switchMode();
	}
	
	public final boolean canExit()
	{
		return true;
	}
	
	/**
	 * Leaves the shop when its cancel allows it. If the shop was the last line, true is returned
	 * and bagPanel stays set until release. Otherwise it is freed and the following line is shown.
	 */
	public final boolean nextLine()
	{
		if (mode == 2 && bagPanel.cancel()) {
			if (lineIndex == talkLines.length) return true;
			bagPanel.release();
			bagPanel = null;
			showLine(talkLines[lineIndex]);
		}
		return false;
	}
	
	/**
	 * Cursor keys only affect the shop.
	 */
	public final void moveCursor(int dx, int dy)
	{
		if (mode == 2) bagPanel.moveCursor(dx, dy);
	}
	
	/**
	 * Shop screen built from one talk line whose field 2 lists item ids joined by '^'. page
	 * selects buy (0), sell tab choice (1) or sell item choice (2). While a TextDialog is open,
	 * confirm and cancel only close it, and moveCursor and switchMode do nothing.
	 */
	static final class ItemPanel
	{
		/**
		 * Width and height of the info box. The text pager is built 30 and 20 smaller to leave
		 * margins.
		 */
		private int[] panelSize = new int[]{ 200, 60 }; //底部信息栏大小，宽高
		Vector items;
		/** 0买，1选卖货栏，2卖货确定 */
		int page = 0;
		/** 面板 */
		private int[][] grid;
		/**
		 * Title-bar pieces: paintTitleBar draws [0] at the left, tiles [1] across, draws [2] at
		 * the right and centres [3].
		 */
		public Image[] frameIcons;
		/** 数字 */
		private Image[] smallDigits, digits, slotIcons, tabIcons, buttonIcons, itemIcons ;
		private Image coinIcon, bagIcon;
		
		/**
		 * Grid size comes from the bag_W and bag_H data entries. A slot's index is row * gridCols
		 * + col, e.g. row 1, col 2 in a 5-wide grid is slot 7.
		 */
		private int gridCols = 0,
				gridRows = 0;
		/**
		 * Inventory tab 0 to 2, used on pages 1 and 2. Tab 2 refuses selling, and only tab 1 draws
		 * quantities.
		 */
		private int tabIndex; // 选包标签
		
		TextPager infoText; // 信息栏
		/**
		 * Message popup after a buy or sell. While it is non-null it takes all input.
		 */
		TextDialog dialog;
		HudLayer cursor;
		// 光标位置
		int cursorCol = 0,
			cursorRow = 0;
		
		/**
		 * Each id becomes a Prop read from the prop table, in list order, so buy slot i shows
		 * items[i]. The first item is shown at once, so field 2 must name at least one item or
		 * elementAt(0) throws.
		 */
		ItemPanel(String[] line)
		{
			System.out.println(line[2]);
			int[] itemArray = GameUtils.splitInts(line[2], '^');
			this.items = new Vector(0,1);
			PropertyTable propTable = new PropertyTable("/dorverel/game/propData/prop.txt");
			for (int i = 0; i < itemArray.length; i++)
			{
				System.out.println("      "+itemArray[i]);
				Prop p = new Prop(propTable, itemArray[i]);
				items.addElement(p);
			}
			propTable.clear();
			Integer.parseInt(line[1]);
			page = 0;
			ResourceReader img = new ResourceReader();
			frameIcons = new Image[4];
			img.loadImages(frameIcons, "/dorverel/icon/icon_14.c", 0, frameIcons.length);
			slotIcons = new Image[14];
			img.loadImages(slotIcons, "/dorverel/icon/icon_25.c", 0, slotIcons.length);
			//选包
			bagIcon=img.loadImage("/dorverel/icon/icon_5.c", 0);
			tabIcons = new Image[6];
			img.loadImages(tabIcons, "/dorverel/icon/icon_26.c", 0, tabIcons.length);
			//按钮
			buttonIcons = new Image[3];
			img.loadImages(buttonIcons, "/dorverel/icon/icon_27.c", 0, buttonIcons.length);
			
			// Item icons are indexed by propId, so every item drawn here needs a propId below 68.
			itemIcons = new Image[68];
			img.loadImages(itemIcons, "/dorverel/icon/icon_5.c", 1, itemIcons.length);
			
			smallDigits = new Image[12];
			img.loadImages(smallDigits, "/num_0.c", 0, smallDigits.length);
			
			digits = new Image[12];
			img.loadImages(digits, "/dorverel/game/sprite/image/num_0.c", 0, digits.length);
			
			coinIcon = img.loadImage("/dorverel/icon/icon_8.c", 0);
			
			this.cursor = new HudLayer();
			gridCols = GameUtils.dataFile.getInt("bag_W");
			gridRows = GameUtils.dataFile.getInt("bag_H");
			// grid only supplies the painted row and column counts; its cells are not read.
			grid = new int[gridRows][gridCols];
			showItem((Prop) this.items.elementAt(cursorRow * gridCols + cursorCol));
		}
		/** 清理资源 */
		public final void release()
		{
			// This also clears items, so the panel must not be painted or used after release.
			if (dialog != null) {
				dialog.release();
				dialog = null;
			}
			if (items != null) {
				items.removeAllElements();
				items = null;
			}
			if (cursor != null) {
				cursor.release();
				cursor = null;
			}
			frameIcons = null;
			grid = null;
			slotIcons = null;
			tabIcons = null;
			buttonIcons = null;
			
			coinIcon = null;
			smallDigits = digits = null;
			itemIcons = null;
			if (infoText != null) {
				infoText.release();
				infoText = null;
			}
			bagIcon = null;
		}
		
		/**
		 * Fills the whole 240 by 320 screen, draws the page, then any open dialog on top, then the
		 * coin icon and the title bar last.
		 */
		public final void paint(Graphics g)
		{
			g.setColor(4338481);
			g.fillRect(0, 0, 240, 320);
			int ix=0,iy=0;
			// Buy page: coin count, a single tab, and the shop items in the grid.
			if (page == 0) {
				g.drawImage(bagIcon, 18, 30, 0);
				NumberPainter.drawNumber(g, GameUtils.coins, 18+bagIcon.getWidth()+3, 30,4,16, digits);
				//灰色底
				g.drawImage(slotIcons[1], 18, 50, 0);
				//一个选项卡
				ix = (slotIcons[0].getWidth() - buttonIcons[2].getWidth()) / 2;
				// ix and iy centre the button in a tab slot; e.g. a 40-wide slot with a 24-wide
				// button gives ix 8.
				iy = (slotIcons[0].getHeight() - buttonIcons[2].getHeight()) / 2;
				g.drawImage(buttonIcons[2], 18+ix, 50+iy, 0);

				iy = 50 + slotIcons[0].getHeight();

				// bag_JG gives the gaps between slots: [0] horizontally, [1] vertically.
				int[] panelValues = GameUtils.dataFile.getIntArray("bag_JG", '\t');
				GameUtils.drawPanel(g, GameUtils.iconImages, 18, iy, 204, 169, 2, 2, true);
				
				// dx starts just past the panel's left border image.
				int dy = iy, dx = 18+ GameUtils.iconImages[5].getWidth();
				for (int row = 0; row < this.grid.length; row++)
				{
					int ty = dy + panelValues[1];
					for (int col = 0; col < this.grid[row].length; col++)
					{
						// Column x: with a gap of 4 and 30-wide slots, col 2 starts at dx + 4 +
						// 2*34 = dx + 72.
						int tx = dx + panelValues[0] + col * (slotIcons[2].getWidth() + panelValues[0]);
						g.drawImage(slotIcons[2], tx, ty, 0);
						// Slots past the end of the list stay empty, but the cursor can still rest
						// on them.
						if (row * gridCols + col < this.items.size())
						{
							Prop item = (Prop) this.items.elementAt(row * gridCols + col);
							// The offsets are half the size difference, so an icon is centred on
							// its slot; a 36-wide icon on a 30-wide slot shifts left by 3.
							int offX = (itemIcons[item.propId].getWidth() - slotIcons[2].getWidth()) / 2;
	            		     int offY = (itemIcons[item.propId].getHeight() - slotIcons[2].getHeight()) / 2;
	            		     g.drawImage(itemIcons[item.propId], tx - offX, ty - offY, 0);
						}
						//选光标
						if (cursorRow == row && cursorCol == col) {
							cursor.drawAnimation(g, 0, tx, ty, 0);
						}
					}
					// The next row starts below this row's slots, and the vertical gap is added
					// again at the top of the loop.
					dy = ty + slotIcons[2].getHeight();
				}
				//信息栏
				iy+=174;
				GameUtils.drawPanel(g, GameUtils.iconImages, 20, iy, panelSize[0] + 4, panelSize[1], 4, 4, true);
				
				// The clip keeps scrolling text inside a 5-pixel margin of the box. The
				// full-screen clip is restored right after.
				g.setClip(25, iy + 5, panelSize[0] + 4 - 10, panelSize[1] - 10);
				if (infoText != null) {
					infoText.paintScrolling(g, iy + 5, 16771709);
				}
				g.setClip(0, 0, 240, 320);
				//提示说明
				g.drawImage(buttonIcons[1], 2, 320, Graphics.BOTTOM | Graphics.LEFT);
			} else if ((page == 1) || (page == 2)) {
				// Sell pages: three tabs, with the selected one drawn on slot image 0 using icon
				// i+3, then the chosen inventory in the grid.
				g.drawImage(bagIcon, 18, 30, 0);
				NumberPainter.drawNumber(g, GameUtils.coins, 18+bagIcon.getWidth()+3, 30,4,16, digits);
				//框框
				for (int i = 0; i < 3; i++) {
					ix = (slotIcons[0].getWidth() - tabIcons[i].getWidth()) / 2;
					iy = (slotIcons[0].getHeight() - tabIcons[i].getHeight()) / 2;
					//画当前页面图标
					if(tabIndex==i){
						g.drawImage(slotIcons[0],18+i*slotIcons[0].getWidth(), 50, 0);
						g.drawImage(tabIcons[i+3],18+i*slotIcons[0].getWidth() + ix, 50 + iy, 0);
					}
					else{
						g.drawImage(slotIcons[1],18+i*slotIcons[0].getWidth() ,50, 0);
						g.drawImage(tabIcons[i] , 18+i*slotIcons[0].getWidth() + ix, 50 + iy, 0);
					}
				}
				iy = 50 + slotIcons[0].getHeight();
				
				//背包格子
				int[] panelValues = GameUtils.dataFile.getIntArray("bag_JG", '\t');
				GameUtils.drawPanel(g, GameUtils.iconImages, 18, iy, 204, 169, 2, 2, true);
				int dy = iy, dx = 18+GameUtils.iconImages[5].getWidth();
				for (int row = 0; row < this.grid.length; row++)
				{
					int ty = dy + panelValues[1];
					for (int col = 0; col < this.grid[row].length; col++)
					{
						int tx = dx + panelValues[0] + col * (slotIcons[2].getWidth() + panelValues[0]);
						g.drawImage(slotIcons[2], tx, ty, 0);
						// Sell slots are filled from GameUtils.inventories[tabIndex], the same
						// list that confirm sells from.
						if (row * gridCols + col < GameUtils.inventories[tabIndex].size())
						{
							Prop item = (Prop) GameUtils.inventories[tabIndex].elementAt(row * gridCols + col);
							int offX = (itemIcons[item.propId].getWidth() - slotIcons[2].getWidth()) / 2;
	            		    int offY = (itemIcons[item.propId].getHeight() - slotIcons[2].getHeight()) / 2;
	            		    g.drawImage(itemIcons[item.propId], tx - offX, ty - offY, 0);
	            		    //画数量
	            		    if(tabIndex==1) NumberPainter.drawNumber(g, item.quantity, tx - offX+slotIcons[2].getWidth(), ty - offY+slotIcons[2].getHeight()-7,8,32, smallDigits);
						}
						// The grid cursor is drawn only on page 2; on page 1 the keys move between
						// tabs.
						if ((page == 2) && (cursorRow == row) && (cursorCol == col))
	              		  cursor.drawAnimation(g, 0, tx, ty, 0); 
					}
					dy = ty + slotIcons[2].getHeight();
				}
				//信息栏
				iy+=174;
				GameUtils.drawPanel(g,GameUtils.iconImages,20,iy,panelSize[0] + 4, panelSize[1] ,4,4,true);
				g.setClip(25, iy + 5, panelSize[0] + 4 - 10, panelSize[1] - 10);
				if (infoText != null) {infoText.paintScrolling(g, iy + 5, 16771709);}
				g.setClip(0, 0, 240, 320);
				//提示说明
			    if(page==1) g.drawImage(buttonIcons[0], 2, 320, Graphics.BOTTOM | Graphics.LEFT);
			}
			if (dialog != null) {dialog.paint(g);}
			
			g.drawImage(coinIcon, 238, 320, Graphics.BOTTOM | Graphics.RIGHT);
			paintTitleBar(g);
		}
		
		/**
		 * Toggles between buy page 0 and tab page 1, resetting the cursor; on page 2 it does
		 * nothing. Entering page 1 replaces the info text with a label. Returning to 0 shows the
		 * first shop item again.
		 */
		public final void switchMode()
		{
			if (dialog != null) {
				return;
			}
			if (page == 0) {
				cursorRow = cursorCol = tabIndex=0;
				page = 1;
				infoText = new TextPager(GameData.equipLabels[13], panelSize[0] - 30, panelSize[1] - 20, GameUtils.smallFont);
			} else if (page == 1) {
				cursorCol = cursorRow = 0;
				page = 0;
				showItem((Prop) this.items.elementAt(cursorRow * gridCols + cursorCol));
			}
		}
		
		/**
		 * Returns true when the shop may be left, which is on page 0 or 1 with no dialog. On page
		 * 2 it steps back to tab choice instead.
		 */
		public final boolean cancel()
		{
			// A dialog absorbs the key and closes only when its confirm reports it is done.
			if (dialog != null) {
				if (dialog.confirm()) {
					dialog.release();
					dialog = null;
				}
				return false;
			}
			if (page == 0) {
				return true;
			} else if (page == 1) {
				return true;
			} else if (page == 2) {
				cursorRow = cursorCol = 0;
				page = 1;
				infoText = new TextPager(GameData.equipLabels[13], panelSize[0] - 30, panelSize[1] - 20, GameUtils.smallFont);
			}
			return false;
		}
		
		public final void confirm()
		{
			if (dialog != null) {
				if (dialog.confirm()) {
					dialog.release();
					dialog = null;
				}
				return;
			}
			// A purchase needs enough coins and a true result from addItem, and coins are taken
			// only after that. Example: 120 coins and price 50 leaves 70.
			if (page == 0) {
				int slot;
				// Empty slots past the list do nothing.
				if ((slot = cursorRow * gridCols + cursorCol) < this.items.size())
				{
					Prop item = (Prop) this.items.elementAt(slot);
					String msg = null;
					if (GameUtils.coins >= item.price){
						if (GameUtils.addItem(item))	{
							msg = "$0xffea7d" + GameData.shopMessages[3] + item.name
							+ GameData.shopMessages[4] + item.price
							+ GameData.shopMessages[5];
							GameUtils.coins -= item.price;
						}
						else
							msg = "$0xffea7d" + GameData.shopMessages[2];
					}
					else
						msg = "$0xffea7d" + GameData.shopMessages[6];
					
					dialog = new TextDialog(msg);
				}
			} else if (page == 1) {
				// Both ways into page 1 reset the cursor to 0,0, so this shows the tab's first
				// item, or the empty text if the tab is empty.
				page = 2;
				int slot = cursorRow * gridCols + cursorCol;
				Prop item = null;
				if (slot < GameUtils.inventories[tabIndex].size()){
					item = (Prop) GameUtils.inventories[tabIndex].elementAt(slot);
				}
				showItem(item);
			} else if (page == 2) {
				// Selling pays half the price with integer division, so price 75 pays 37. Tab 2
				// and empty slots only show a message. After removal, the info shows whatever the
				// tab now holds at that slot, or the empty text.
				String msg = null;
				int slot = cursorRow * gridCols + cursorCol;
				if(tabIndex!=2){
					if (slot < GameUtils.inventories[tabIndex].size()) {
						Prop item = (Prop) GameUtils.inventories[tabIndex].elementAt(slot);
						GameUtils.removeItem(item);
						msg = "$0xffea7d" + GameData.shopMessages[11] + "$0xff804d"
								+ item.name + "$0xffea7d"
								+ GameData.shopMessages[12] + "$0xff804d"
								+ (item.price / 2) + "$0xffea7d"
								+ GameData.shopMessages[5];
						GameUtils.coins += item.price / 2;
						if (slot < GameUtils.inventories[tabIndex].size()){
							showItem((Prop) GameUtils.inventories[tabIndex].elementAt(slot));
						}
						else showItem(null);
					} else msg = "$0xffea7d" + GameData.shopMessages[13];
				}
				else msg = "$0xffea7d" + GameData.shopMessages[10];
				dialog = new TextDialog(msg);
			}
		}
		
		/**
		 * Buy and sell pages clamp col to 0..gridCols-1 and row to 0..gridRows-1, then show the
		 * item under the cursor.
		 */
		public final void moveCursor(int dx, int dy)
		{
			if (dialog != null) {
				return;
			}
			if (page == 0) {
				cursorCol += dx;
				cursorRow += dy;
				if (cursorCol >= gridCols) {
					cursorCol = gridCols - 1;
				}
				if (cursorCol < 0)
					cursorCol = 0;
				if (cursorRow >= gridRows) {
					cursorRow = gridRows - 1;
				}
				if (cursorRow < 0) {
					cursorRow = 0;
				}
				int slot;
				if ((slot = cursorRow * gridCols + cursorCol) < this.items.size()) {
					showItem((Prop) this.items.elementAt(slot));
				} else {
					showItem(null);
				}
			} else if (page == 1) {
				// On the tab page only dx counts, and it is clamped to 0..2.
				tabIndex += dx;
				if(tabIndex<0) tabIndex = 0;
				if(tabIndex>2){
					tabIndex=2;
					return;	
				}
			} else if (page == 2) {
				cursorCol += dx;
				cursorRow += dy;
				if (cursorCol >= gridCols) {
					cursorCol = gridCols - 1;
				}
				if (cursorCol < 0) {
					cursorCol = 0;
				}
				if (cursorRow >= gridRows) {
					cursorRow = gridRows - 1;
				}
				if (cursorRow < 0) {
					cursorRow = 0;
				}
				int slot;
				if ((slot = cursorRow * gridCols + cursorCol) < GameUtils.inventories[tabIndex].size())
				{
					showItem((Prop) GameUtils.inventories[tabIndex].elementAt(slot));
					return;
				}
				showItem(null);
			}
		}
		
		/**
		 * null gives the empty-slot text. Page 0 shows the full price and page 2 shows half,
		 * matching what confirm charges and pays. On page 1 a non-null item leaves the text empty.
		 */
		private void showItem(Prop item)
		{
			String info = "";
			if (item == null) {
				info = GameData.shopMessages[0];
			} else if (page == 0) {
				info = new StringBuffer()
						.append(item.name).append("^")
						.append(GameData.shopMessages[8]).append(item.price)
						.append("^")
						.append(GameData.shopMessages[1]).append(item.requiredLevel)
						.append("^").append(item.description).append("^")
						.append(GameData.shopMessages[7]).toString();
			} else if (page == 2) {
				info = new StringBuffer()
						.append(item.name).append("^")
						.append(GameData.shopMessages[8]).append(item.price / 2)
						.append("^")
						.append(GameData.shopMessages[1]).append(item.requiredLevel)
						.append("^").append(item.description).append("^")
						.append(GameData.shopMessages[9]).toString();
			}
			infoText = new TextPager(info, panelSize[0] - 30, panelSize[1] - 20, GameUtils.smallFont);
		}
		
		/**
		 * Drawn last in paint, so the title bar sits over everything else.
		 */
		private void paintTitleBar(Graphics g)
		{
			GameUtils.drawTiledBackground(g, frameIcons[1], 0, 0, 240, frameIcons[1].getHeight());
			g.drawImage(frameIcons[0], 0, 0, 0);
			g.drawImage(frameIcons[2], 240, 0, Graphics.TOP | Graphics.RIGHT);
			g.drawImage(frameIcons[3], 120, 3, Graphics.HCENTER | Graphics.TOP);
		}
		
	}

	/**
	 * Dialogue box along the bottom of the screen. Field 1 is a speaker number and field 2 is the
	 * text.
	 */
	static final class InfoPanel
	{
		TextPager text;
		/**
		 * Only [2] to [5] are read, passed to the pager as [4], [5], [2], [3].
		 */
		int[] box = new int[] {30, 270, 180, 46,0,23 };
		Image spriteImage;
		Image nameImage;
		Image frameImage;

		InfoPanel(String[] line)
		{
			this.text = new TextPager(line[2], GameUtils.smallFont, box[4], box[5], box[2], box[3], true, '^', '$');
			int speaker;
			// A negative speaker number loads no images, so only the text box shows. Speakers 0 to
			// 9 also get a portrait; 10 and above get only a name plate.
			if ((speaker = Integer.parseInt(line[1])) >=0)
			{
				ResourceReader res = new ResourceReader();
				if(speaker<10){
					spriteImage = res.loadImage("/SpriteIcon.c", speaker);
					nameImage=res.loadImage("/spriteNameIcon.c", speaker);
				}
				else{
					nameImage=res.loadImage("/spriteNameIcon.c", speaker);
				}
				frameImage = res.loadImage("/k.c", 0);
			}
		}

		public final void release()
		{
			frameImage = (spriteImage = nameImage = null);
			if (this.text != null) {
				this.text.release();
				this.text = null;
			}
		}
		/**
		 * 绘制
		 */
		public final void paint(Graphics g)
		{	
			//画背景风景
			g.setColor(0);
			// Black strip 55 pixels tall from y 270, under the box.
			g.fillRect(0, 270, 240, 46+9);
			if(spriteImage!=null){
				// Anchored by its bottom at y 270, so the portrait rises above the box.
				g.drawImage(spriteImage, 0, 270, Graphics.BOTTOM | Graphics.LEFT);
			}
			//画npc名称对话框
			if (nameImage != null) {
				// The frame is drawn only when there is a name image. A negative speaker has
				// neither, so frameImage is never used unloaded.
				g.drawImage(frameImage, 0, 270, Graphics.BOTTOM | Graphics.LEFT);
				int x = frameImage.getWidth() / 2, y = 270 - frameImage.getHeight() / 2;
				// Centres the name on the frame's top edge.
				g.drawImage(nameImage, x, y - 1, Graphics.HCENTER | Graphics.VCENTER);
			}
			//画铺底
			GameUtils.drawPanel(g, GameUtils.iconImages, 0, 270, 240, 50, 2, 2,true);
			// Text colour for the pager.
			g.setColor(16771709);
			// 纯文本
			this.text.paintRevealed(g, 30, 275);
		}
		/**
		 * 文字显示完毕后翻页，返回是否可以关闭
		 */
		public final boolean advance()
		{
			// This returns false until the current page is fully shown. After that, the pager's
			// scrollStep result decides whether the line can close.
			if (this.text.skipReveal()) return this.text.scrollStep(1, true);
			return false;
		}
	}
}
