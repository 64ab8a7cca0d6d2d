package app.game.customs;

import dorverel.Tools.GameUtils;
import dorverel.Tools.HudLayer;
import dorverel.Tools.NumberPainter;
import dorverel.Tools.Scrollbar;
import dorverel.game.GameCanvas;
import dorverel.textio.PropertyTable;
import dorverel.textio.ResourceReader;
import dorverel.textio.TextPager;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

/**
 * States: -1 opening prompt, 0 main menu, and 1 to 6 chosen from the grid by confirm(). States 4,
 * 5 and 6 need textBlock, and 4 and 5 also need scrollBar and helpImage, all built in confirm()
 * before painting.
 */
public final class MenuScreen {
//State variables
	public  int state       = 0;
	/**
	 * Cells hold item ids in row-major order; confirm() enters state id + 1, so ids 0 to 5 map to
	 * states 1 to 6. Vertical moves keep cursorX, so rows must have equal length.
	 */
	public  int[][] menuGrid = { { 0, 1, 2 }, { 3, 4, 5 } };
	public  int cursorX = 0;
	public  int cursorY = 0;
//Graphics resources
	public  Image background;
	public  Image[] icons;// 主选项图标贴图列表
	public  Image[] buttonIcons;
	public  Image[] digits;
	public  Image[] panelIcons;
	public  Image volumeIcon=null;
	public  Image helpImage=null;//关于、帮助菜单中要使用的预览小图
//Components
	Image frameImage;// 背景边框纹理
	GameCanvas game;
	TextPager textBlock=null;// 用于滚动展示大段静态文本
	Scrollbar scrollBar=null;// 滚动长文本时所用的滚动栏
	HudLayer cursor;
	ListMenu listMenu=null;
/*****************************************************
 * Draws a volume meter of 20 bars; bars below the
 * passed volume are filled to a random height.
 *****************************************************/
	public static final void drawVolumeBar(Graphics g, int x, int y, int width, int height,
					int volume) {// GUI绘制: 跳动的音量指示器
		int oldColor = g.getColor();
		// Each bar plus its 1 px gap takes width/20; for width 60 that is a 2 px bar, and 20 bars fill
		// the 60 px.
		int barWidth = width / 20 - 1;// 每格宽度
		g.setColor(0x999999);// 设免格背景色
		// j runs 0, 5, ..., 95, so volume is on a 0 to 100 scale; volume 50 fills the first 10
		// bars.
		for (int j = 0; j < 100; j += 5) {// 绘制单个格子
			for (int i = 1; i <= height; i += 2)// 绘制单个横线
				g.drawLine(x, y + height - i, x + barWidth - 1, y + height - i);
			if (j < volume) {
				g.setColor(0xFFFF00);
				// A fresh random height on each paint makes the filled bars jump.
				int barHeight = GameUtils.randomInRange(0, height);
				g.fillRect(x, y + height - barHeight, barWidth, barHeight);
				g.setColor(0x999999);// 恢复免格背景色
			}
			x += barWidth + 1;
		}
		g.setColor(oldColor);// 恢复画笔颜色
	}
/*****************************************************
 * Creates the menu screen in the passed state and
 * loads its images. State -1 shows the opening
 * yes/no prompt.
 *****************************************************/
	public MenuScreen(int state, GameCanvas app) {
		System.out.println("-----------------------------");
		GameUtils.playMidi("/dorverel/mid/menu", -1);
		System.out.println("-----------------------------");
		game = app;
		// Only the prompt state builds its text here; the other text states build theirs in confirm().
		if(state==-1)
			textBlock =new TextPager(
				240, 180, 180,	0xFFEA7D,
				new PropertyTable("/ha.txt")
					.getString("wen"),
			GameUtils.smallFont
			);

		ResourceReader rs = new ResourceReader();
//load resources
		icons = new Image[12];
		rs.loadImages(icons, "/dorverel/icon/icon_0.c", 0, icons.length);
		volumeIcon =rs.loadImage("/dorverel/icon/icon_22.c", 0);
		digits = new Image[10];
		rs.loadImages(digits, "/num_2.c", 0, digits.length);
		buttonIcons=new Image[2];
		rs.loadImages(buttonIcons, "/dorverel/icon/icon_8.c", 0, buttonIcons.length);
		frameImage = rs.loadImage("/dorverel/icon/icon_7.c", 1);
		frameImage=GameUtils.tintImage(frameImage, 170);
		System.out.println(frameImage);
		panelIcons=new Image[4];
		rs.loadImages(panelIcons, "/dorverel/icon/icon_14.c", 0, panelIcons.length);
//Construct HUD elements
		cursor = new HudLayer();
//starting state and cursor position
		this.state = state;
		cursorX = 0;
		cursorY = 0;
		//菜单背景图像
		try {
			background = Image.createImage("/m.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private void drawTitleBar(Graphics g) {
		GameUtils.drawTiledBackground(g, 
				panelIcons[1], 0, 0, 240,panelIcons[1].getHeight());
		g.drawImage(panelIcons[0], 0, 0, 0);
		g.drawImage(panelIcons[2], 240, 0, Graphics.TOP | Graphics.RIGHT);
		g.drawImage(panelIcons[3], 120,3,Graphics.TOP | Graphics.HCENTER);
	}
/*****************************************************
 * Releases all resources owned by this MenuScreen.
 *****************************************************/
	public final void release() {
		// After this call the images, game and sub objects are null, so the screen must not be
		// painted or given keys again.
		if (background != null) {
			background = null;
			frameImage = null;
		}
		if(listMenu!=null){
			listMenu.release();
			listMenu=null;
		}
		digits=null;
		volumeIcon=null;
		game=null;
		if (scrollBar != null) {
			scrollBar.releaseImages();
			scrollBar = null;
		}
		if (cursor != null) {
			cursor.release();
			cursor = null;
		}
		if (textBlock != null) {
			textBlock.release();
			textBlock = null;
		}
		helpImage=null;
		icons = null;
		buttonIcons=null;
		panelIcons=null;
	}

/*****************************************************
 * Paints the state of this menu screen to the
 * passed Graphics context.
 *****************************************************/
	public final void paint(Graphics g) {
//Set default menu format
		g.setColor(0x423331);

//Draw menu specifics
		switch (state) {
		case -1:// 开场询问：是/否
			g.drawImage(background, 0, 0, 0);
			GameUtils.tileFill(g, frameImage, 0, 150, 240, 20);
			textBlock.paintLines(g, 150, Graphics.TOP | Graphics.HCENTER);
			GameUtils.tileFill(g, frameImage, 0, 290, 240, 30);
			g.drawString("\u662f", 5, 315,
						Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("\u5426", 235, 315,
						Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 0:// 主菜单
			g.drawImage(background, 0, 0, 0);
			GameUtils.tileFill(g, frameImage, 0, 0, 240, 320);
			// p counts cells in grid order: icons[p] is the item icon drawn above the row line and
			// icons[p + 6] is its label below, so icons needs 12 entries. Columns centre at x 60,
			// 120 and 180, and rows sit at y 100 and 190.
			for (int i = 0,p=0; i < menuGrid.length; i++)
				for (int j = 0; j < menuGrid[i].length; j++) {
					g.drawImage(icons[p], 60 + j * 60, 100 + i * 90,
									Graphics.BOTTOM | Graphics.HCENTER);
					g.drawImage(icons[p + 6], 60+ j * 60, 100 + i * 90+5,
							Graphics.TOP|Graphics.HCENTER);
					if (cursorX == j && cursorY == i)
						cursor.drawAnimation(g, 1, 60 + j * 60, 100 + i * 90,
																Graphics.BOTTOM | Graphics.HCENTER);
					p++;
				}
			break;
		case 2:
			g.drawImage(background, 0, 0, 0);
			GameUtils.tileFill(g, frameImage, 0, 0, 240, 320);
			g.drawImage(buttonIcons[0],235,315,
							Graphics.BOTTOM | Graphics.RIGHT);
			listMenu.paint(g, 0);
			break;
		case 3:
			g.drawImage(background, 0, 0, 0);
			GameUtils.tileFill(g, frameImage, 0, 0, 240, 320);
			g.drawImage(buttonIcons[0], 235, 315,
							Graphics.BOTTOM | Graphics.RIGHT);
			// Volume steps 0 to 20 times 5 give the meter's 0 to 100 scale.
			MenuScreen.drawVolumeBar(g, 90, 100, 60, 40, GameUtils.volume*5);
			g.drawImage(volumeIcon, 92, 142, 0);
			// The digits start 3 px right of the icon and share its bottom line.
			int cx=92+volumeIcon.getWidth()+3;
			NumberPainter.drawDigits(g, digits, GameUtils.volume, 
				cx,142+volumeIcon.getHeight()-1,
				Graphics.LEFT,Graphics.BOTTOM);
			break;
		case 4:
		case 5: // 帮助 、 关于
			g.drawImage(background, 0, 0, 0);
			GameUtils.tileFill(g, frameImage, 0, 0, 240, 320);
			g.drawImage(helpImage, 120, 30, Graphics.TOP | Graphics.HCENTER);
			GameUtils.drawPanel(g, GameUtils.iconImages, 20, 50, 188, 240, 2, 2, true);
			scrollBar.paint(g, 208, 50);
			textBlock.paintLines(g, 90, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(buttonIcons[0],235,315,Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 6:
			g.drawImage(background, 0, 0, 0);
			GameUtils.tileFill(g, frameImage, 0, 0, 240, 320);
			g.setColor(0xFFEA7D);
			textBlock.paintLines(g, 100, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(buttonIcons[0],235,315,Graphics.BOTTOM | Graphics.RIGHT);
			g.drawImage(buttonIcons[1],5,315,Graphics.BOTTOM | Graphics.LEFT);
			break;
		}
		// The title bar is drawn last so it stays over each screen's background.
		if (state != -1)// 非询问状态，绘制顶部标题栏
			drawTitleBar(g);
	}// End of method paint
/*****************************************************
 * Passes the directional key signals from the
 * application program to this menu screen.
 *****************************************************/
	public final void navigate(int dx, int dy) {
		switch (state) {
		case 0:// 主菜单
			cursorX += dx;
			cursorY += dy;
			if (cursorY < 0)
				cursorY = menuGrid.length - 1;
			if (cursorY > menuGrid.length - 1) {// 越过底线 则尝试换行
				cursorY = 0;
			}
			// Left from the first column goes to the last column and then one row up, wrapping, so
			// from (0,0) the cursor lands on (2,1).
			if (cursorX < 0) {
				if (cursorY != 0)
					cursorX = menuGrid[cursorY - 1].length - 1;
				else
					cursorX = menuGrid[menuGrid.length - 1].length - 1;
				navigate(0, -1);
			}
			// Right past the end of a row wraps to column 0 of the next row, and from the last row
			// to the first.
			if (cursorX > menuGrid[cursorY].length - 1) {
				cursorX = 0;
				navigate(0, 1);
			}
			break;
		case 2:
			listMenu.move(dy);
			break;
		case 3:
			// Up or right raises the volume one step, down or left lowers it. It is kept in 0 to
			// 20, and the player gets 0 to 100.
			GameUtils.volume -= dy;
			GameUtils.volume += dx;
			if (GameUtils.volume < 0)
				GameUtils.volume = 0;
			if (GameUtils.volume > 20)
				GameUtils.volume = 20;
			VolumeControl volumeControl = (VolumeControl) GameUtils.bgmPlayer
					.getControl("VolumeControl");
			volumeControl.setLevel(GameUtils.volume*5);
			break;
		case 4:			
		case 5:// 帮助 ，关于
			// Text and scroll bar move by the same amount to stay in step.
			textBlock.scroll(dy);
			scrollBar.scroll(1, dy);
			break;
		case 6:
			textBlock.scroll(dy);
			break;
		}
	}
/*****************************************************
 * Handles the confirm key. Returns 1 when the first
 * main menu item is chosen, otherwise -1.
 *****************************************************/
	public final int confirm() {
		switch (state) {
		case -1:
			VolumeControl volumeControl = (VolumeControl) GameUtils.bgmPlayer
					.getControl("VolumeControl");
			// Confirming the prompt turns sound on at step 10, player level 50.
			GameUtils.volume = 10;
			volumeControl.setLevel(GameUtils.volume * 5);
			state = 0;
			break;
		case 0:// 主菜单
			// State 3 needs no setup here because the meter reads GameUtils.volume.
			state = menuGrid[cursorY][cursorX] + 1;
			if (state == 4) {
				helpImage = new ResourceReader().loadImage("/dorverel/icon/icon_24.c", 0);
				textBlock=new TextPager(240, 158, 220, 0xFFEA7D, 
						 new PropertyTable("/ha.txt").getString("help"),
						GameUtils.smallFont);
				scrollBar=new Scrollbar(240,textBlock.getLineCount(),textBlock.getVisibleLines());
			}else if (state == 5) {
				helpImage = new ResourceReader().loadImage("/dorverel/icon/icon_24.c", 1);
				textBlock=new TextPager(240, 158, 220, 0xFFEA7D, 
						 new PropertyTable("/ha.txt").getString("about"),
						GameUtils.smallFont);
				scrollBar=new Scrollbar(240,textBlock.getLineCount(),textBlock.getVisibleLines());
			}else if(state==6){
				textBlock =new TextPager(
						240, 180, 180,	0xFFEA7D,
						new PropertyTable("/ha.txt").getString(
								"exit"),
								GameUtils.smallFont	);
			}else if(state==1)
				return 1;
			else if(state==2)
				listMenu=new ListMenu();
			break;
		case 2:
			listMenu.confirm();
			break;
		}
		return -1;
	}// End of confirm
/*****************************************************
 * Handles the back key: returns from sub screens to
 * the main menu. In state -1 the volume is muted.
 *****************************************************/
	public final void reset() {
		switch (state) {
		case -1:
			VolumeControl volumeControl = (VolumeControl) GameUtils.bgmPlayer
					.getControl("VolumeControl");
			// Backing out of the prompt mutes sound.
			GameUtils.volume = 0;
			volumeControl.setLevel(GameUtils.volume * 5);
			state = 0;
			break;
		case 0:
			break;
		case 1:
			break;
		case 2:
			state = 0;
			break;
		case 3:
			state = 0;
			break;
		case 4:
		case 5:
		case 6:
			// Text and scroll bar are dropped so confirm() rebuilds them for the next help, about or
			// exit screen.
			scrollBar=null;
			textBlock=null;
			state = 0;
			break;
		}
	}// End of reset
	// 左软键：询问状态下开启音量；在退出界面返回 6
	public final int accept() {
		switch (state) {
		case -1:
			VolumeControl volumeControl = (VolumeControl) GameUtils.bgmPlayer
					.getControl("VolumeControl");
			GameUtils.volume = 10;
			volumeControl.setLevel(GameUtils.volume*5);
			state = 0;
			break;
		case 6:
			// The caller decides what 6 from the exit screen means; every other state gives 0.
			return 6;
		default:
		}
		return 0;
	}
	/*****************************************************
	 * 内部类:从 gameRes 读取的记录列表菜单
	 *****************************************************/	private final class ListMenu {
		int selected=0;
		String []rows[];
		int []enabled;
		{
			String[] text = GameCanvas.unpackStrings(GameCanvas.storage.loadResource("gameRes"));
			enabled=new int[text.length];
			rows=new String[text.length][];
			for(int i=0;i<text.length;i++){
				// This placeholder text marks an empty slot; it is still listed, but confirm()
				// ignores it.
				if(text[i].equals("<\u6682\u65e0\u8bb0\u5f55>"))
					enabled[i]=0;
				else
					enabled[i]=1;
				// Each record is wrapped to 190 px with '^' as the break mark and becomes one
				// panel.
				Vector<String> lines=TextPager.wrapText(text[i], 190, '^', GameUtils.smallFont);
				rows[i]=new String[lines.size()];
				for(int j=0;j<lines.size();j++)
				rows[i][j]=lines.elementAt(j);
			}
		}
		public final void release(){
			rows=null;
			enabled=null;
		}
		public final void paint(Graphics g,int option){
			for(int i=0;i<rows.length;i++){
			// Panels are 60 px tall and start every 85 px from y 53; lines inside are 20 px apart,
			// starting 5 px down.
			GameUtils.drawPanel(g, GameUtils.iconImages, 20, 53+i*85, 200, 60, 3, 3, true);
			if(i==selected)
				g.setColor(0x00FF37);
			else 
				g.setColor(0xFFA900);
			for(int j=0;j<rows[i].length;j++){
				g.drawString(rows[i][j], 35, 53+i*85+5+j*20, 0);
			}
			}
		}
		/**
		 * The selection stops at the first and last rows without wrapping.
		 */
		public final void move(int dir){
			selected+=dir;
			if(selected<0)
				selected=0;
			if(selected>rows.length-1)
				selected=rows.length-1;
		}
		/**
		 * Only records flagged in enabled load the saved game, with the row index as the slot.
		 */
		public final void confirm(){
			if(enabled[selected]!=0)
			game.loadLevel(GameCanvas.LOAD_GAME_STATE, selected);
		}
	}// End class ListMenu
}// End class MenuScreen
