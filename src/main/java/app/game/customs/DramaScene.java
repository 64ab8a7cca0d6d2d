package app.game.customs;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.sprite.HeroSprite;
import app.sprite.Sprite;

/**
 * The turn-based battle (first step: the members its callers use).
 */
public final class DramaScene
{
	public Sprite lead;
	public Vector actors = new Vector(0, 1);
	public int[][] actorData;
	public int nextState;
	public boolean ended;
	public boolean closePending;

	public DramaScene(int state, Sprite lead, HeroSprite[] heroes, Image bg, int levelMin, int levelMax, GameStage stage)
	{
		this.lead = lead;
		this.nextState = state;
	}

	public DramaScene(int state, HeroSprite[] heroes, Sprite lead, int direction, GameStage stage, Image bg)
	{
		this.lead = lead;
		this.nextState = state;
	}

	public final void render(Graphics g)
	{
	}

	public final int update()
	{
		return 2;
	}

	public final int handleKey(int code)
	{
		return 0;
	}

	public final void release()
	{
	}
}
