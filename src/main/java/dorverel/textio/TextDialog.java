/*
 * Queues dialog pages as Vector elements and shows one at a time in a centred panel. The
 * constructor lays out the first page. Pages appended later with addElement are laid out as
 * confirm() advances, and after the last page confirm() empties the queue and returns true.
 */
package dorverel.textio;

import dorverel.Tools.GameUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextDialog extends Vector{
	TextPager block;
	int index=0;
	int width,height;
	int x,y;
	public final void release(){
		if(block!=null){
			block.release();
			block=null;
		}
		block=null;
	}
	public TextDialog(String s){
		index=0;
		layout(s);
		addElement(s);
	}
	private void layout(String s) {
		block=new TextPager(s, 
				GameUtils.smallFont,
				 0,23, 
				 170,
				 100000, 
				 false, 
				 '&', 
				 '$');
		int h=block.getPageHeight();
		width=206;
		height=h+6;
		x=(240-width)/2;
		// For a page 60 px tall, height is 66, x is 17 and y is 77, which leaves 100 px below the
		// centred area.
		y=(320-height-100)/2;
	}
	public final void paint(Graphics g){
		GameUtils.drawPanel(g, GameUtils.iconImages, x, y, width, height, 2, 2, true);
		if(block!=null)
			block.paintRevealed(g, x+17, y+5);
	}
	public final boolean confirm(){
		index++;
		if(index>=size()){
			removeAllElements();
			index=0;
			block=null;
			return true;
		}
		else{
			layout((String)elementAt(index));
			return false;
		}
	}
}
