/*
 * Shows a loading screen. The constructor reads a text table and images, showTip builds a randomly
 * chosen hint, and each paint call draws the background, tinted panel, hint, logo and a ring of
 * eight dots with one of them highlighted. paint moves the highlight by one dot per call, so the
 * animation speed follows how often the caller repaints. showTip needs textRes, so it only works
 * between construction and release.
 */
package dorverel.textio;

import dorverel.Tools.GameUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen {
	/**
	 * Dot centres are offsets from the logo's top-left corner at (63, 50), so the first dot is
	 * drawn at (117, 61).
	 */
	public int [][] dotPositions=
		   { { 54,11 }, { 73,20 }, { 81,38 }, { 73,56 },
             { 54,63 }, { 35,56 }, { 27,38 }, { 35,20 } };
	Image[] dots;
	public Image background;
	public Image panel;
	Image logo;
	int frame;
	int tipCount;
	TextPager tip;
	PropertyTable textRes;
	public LoadingScreen(){
		textRes=new PropertyTable("/dorverel/load/loading.txt");
		// The start frame comes from the text table, whose value is also the tip count: showTip
		// picks tip keys 0 to tipCount - 1 whatever frame the animation has reached.
		frame=tipCount=Integer.parseInt(textRes.getString("\u8d77\u59cb"));
		dots=new Image[2];
		ResourceReader reader=new ResourceReader();
		reader.loadImages(dots, "/dorverel/load/dian_icon.c", 0, dots.length);
		try {
			background = Image.createImage("/m.png");
		} catch (Exception e) {
		}
		panel=reader.loadImage("/dorverel/icon/icon_7.c", 1);
		panel=GameUtils.tintImage(panel, 0xee);
		logo=reader.loadImage("/dorverel/icon/icon_3.c", 0);
	}
	public final void showTip(){
		int i=GameUtils.randomInRange(0,tipCount-1);
		String s=textRes
			.getString(String.valueOf(i));
		tip=new TextPager(
				240, 140, 80,
				0xFFEA7D,
				s,
				GameUtils.smallFont
			);
	}
	public final void release() {
		dots=null;
		if(tip!=null){
			tip.release();
			tip=null;
		}
		if(textRes!=null){
			textRes.clear();
			textRes=null;
		}
	}
	public final void paint(Graphics g){
		g.drawImage(background, 0, 0, 0);
		GameUtils.tileFill(g, panel, 0, 0, 240, 320);
		if(tip!=null){
			tip.paintLines(g, 170,Graphics.TOP|Graphics.HCENTER);
		}
		g.drawImage(this.logo, 63, 50, 0);
		for(int i=0;i<dotPositions.length;i++){
			if(frame==i)
				g.drawImage(dots[1],
					63+dotPositions[i][0],50+dotPositions[i][1],
					Graphics.VCENTER | Graphics.HCENTER);
			else
				g.drawImage(dots[0],
				63+dotPositions[i][0],50+dotPositions[i][1],
				Graphics.VCENTER | Graphics.HCENTER);
		}
		frame++;
		// A start frame of 8 or more highlights no dot on the first paint and then wraps to 0. For
		// example, 12 becomes 13 and resets.
		if(frame>dotPositions.length-1)
				frame=0;
	}
}//End class LoadingScreen
