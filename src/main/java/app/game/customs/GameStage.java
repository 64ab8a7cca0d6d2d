/*
 * Holds one stage's map, exit zones, sprites, effects, three widget layers and an optional talk
 * dialog, and the canvas drives it by calling update each tick and paint each frame. loadLayers,
 * setCharacters and buildTileLayers supply the map, heroes and exits that paint and update read.
 * update may first hand control to a MenuFlow. Unless a dialog or a transition is active, it then
 * lets heroes find targets, advances sprites and effects against the lead hero, updates the map,
 * and reports an entry or exit hit. The dialog methods share inDialog and dialog, and each path
 * that closes the dialog releases it and clears both.
 */
package app.game.customs;

import dorverel.Layer.manager.FrameAnimation;
import dorverel.Layer.manager.MapView;
import dorverel.Tools.GameUtils;
import dorverel.game.GameCanvas;
import dorverel.textio.LayoutData;
import dorverel.textio.PropertyTable;
import dorverel.textio.ResourceReader;
import app.sprite.ChaserSprite;
import app.sprite.EffectSprite;
import app.sprite.HeroSprite;
import app.sprite.PlayerSprite;
import app.sprite.Sprite;
import app.shop.MenuFlow;
import app.shop.ShopMenu;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameStage {
	
	public String name;
	public GameCanvas game;
	public	MapView layers;
	FrameAnimation[]	exits;
	public Hashtable entries;
	public Hashtable resources;
	public int[] params;
	public boolean inDialog =false;
	TalkDialog dialog;
	public Vector sprites;
	public Image[] tileImages;
	public Vector effects;
	Vector[] widgetLayers;
	private int levelMin = 0, levelMax = 0;
	public static Image[] icons;
	public Image[] hints;

	/**
	 * Empties every collection, resets the map and drops all references; paint and update read
	 * layers and the vectors, so neither may run after this.
	 */
	public final void release() {
		game = null;
		if (tileImages != null) {
			tileImages = null;
		}
		if (dialog != null) {
			dialog.release();
			dialog = null;
		}
		if (effects != null) {
			effects.removeAllElements();
			effects = null;
		}

		if (widgetLayers != null) {
			for (int i = 0; i < widgetLayers.length; i++) {
				widgetLayers[i].removeAllElements();
			}
			widgetLayers = null;
		}
		if (sprites != null) {
			sprites.removeAllElements();
			sprites = null;
		}
		if (entries != null) {
			entries.clear();
			entries = null;
		}
		if (resources != null) {
			resources.clear();
			resources = null;
		}
		if (exits != null) {
			exits = null;
		}
		if (layers != null) {
			layers.reset();
			layers = null;
		}
	}

	/**
	 * layers, exits, entries and characters stay null here and are filled later by their setters
	 * and loaders. icons is static, so each new stage replaces the array that every instance draws
	 * from.
	 */
	public GameStage(int levelMin, int levelMax, GameCanvas game, int stageId, int dropTable) {
		super();
		this.transitioning = false;
		this.game = game;
		effects = new Vector(0, 1);
		sprites = new Vector(0, 1);
		// Index 0 is drawn behind the tiles, index 1 is y-sorted with the actors, and index 2 is
		// drawn above the actors.
		widgetLayers = new Vector[3];
		resources = new Hashtable();
		for (int i = 0; i < widgetLayers.length; i++) {
			widgetLayers[i] = new Vector(0, 1);
		}
		this.stageId = stageId;
		this.dropTable = dropTable;
		this.levelMin = levelMin;
		this.levelMax = levelMax;
		// stages 0, 10 and 7 use the town music
		if (this.stageId == 0 || this.stageId == 10 || this.stageId == 7) {
			GameUtils.playMidi("/dorverel/mid/town", -1);
		} else GameUtils.playMidi("/dorverel/mid/spring", -1);
		ResourceReader reader = new ResourceReader();
		icons = new Image[3];
		reader.loadImages(icons, "/dorverel/icon/icon_30.c", 0, icons.length);
		hints = new Image[2]; 
		reader.loadImages(hints, "/tishi.c", 0, hints.length);
	}

	/**
	 * Must run before paint, update or drawIntro, which all use layers without a null check.
	 */
	public final void loadLayers(String path) {
		layers = new MapView();
		System.out.println(path);
		layers.load(new PropertyTable(path));
	}

	public final void addEffect(ChaserSprite effect) {
		effects.addElement(effect);
	}


	public final void addWidget(int layer, EffectSprite widget) {
		widgetLayers[layer].addElement(widget);
	}

	HeroSprite[] characters;

	public final void setCharacters(HeroSprite[] chars) {
		characters = chars;
	}

	public final void addSprite(PlayerSprite sprite) {
		sprites.addElement(sprite);
	}

	/**
	 * Creates one FrameAnimation per row. paint draws them with tileImages, and update uses their
	 * offset and size as exit rectangles.
	 */
	public final void buildTileLayers(int[][] tileData) {
		exits = new FrameAnimation[tileData.length];
		for (int i = 0; i < exits.length; i++) {
			exits[i] = new FrameAnimation(tileData[i]);
		}
	}


	public int stageId = 0;

	public final void setEntries(Hashtable map) {
		entries = map;
	}

	public int dropTable=0;
	public int animFrame;
	/**
	 * Paints in this order: back layer, widgets 0, tiles, y-sorted actors, widgets 2, front layer,
	 * then the dialog or the HUD.
	 */
	public final void paint(Graphics g) {
		g.setClip(0, 0, 240,320);
		layers.paintBack(g);
		for (int i = 0; i < widgetLayers[0].size(); i++) {
			((EffectSprite) widgetLayers[0].elementAt(i)).draw(g);
		}
		if (exits != null) {
			for (int j = 0; j < exits.length; j++) {
				exits[j].draw(g, tileImages);
			}
		}
		// Rebuilt every frame. Layer 1 widgets are added only if on screen, and heroes, sprites
		// and effects only if active, so all of them are drawn in y order among one another.
		Vector spritesToDraw = new Vector(0, 1);
		for (int i = 0; i < widgetLayers[1].size(); i++) {	
			EffectSprite sp = (EffectSprite) widgetLayers[1].elementAt(i);
			if (sp.isOnScreen()) {
				spritesToDraw.addElement(sp);
			}
		}		
		if (characters != null) {
			for (int i = 0, chLen = characters.length; i < chLen; i++) {
				if (characters[i] != null && characters[i].active) {
					spritesToDraw.addElement(characters[i]);
				}
			}
		}
		for (int i = 0; i < sprites.size(); i++) {
			Sprite sp = (Sprite) sprites.elementAt(i);
			if (sp.active) {
				spritesToDraw.addElement(sprites.elementAt(i));
			}
		}
		for (int i = 0; i < effects.size(); i++) {
			Sprite sp = (Sprite) effects.elementAt(i);
			if (sp.active)
			{
				spritesToDraw.addElement(effects.elementAt(i));
			}
		}
		GameUtils.sortByY(spritesToDraw);
		int ySize = spritesToDraw.size();
		for (int i = 0; i < ySize; i++) {
			((Sprite) spritesToDraw.elementAt(i)).draw(g);
		}
		for (int i = 0; i < widgetLayers[2].size(); i++) {
			((EffectSprite) widgetLayers[2].elementAt(i)).draw(g);
		}
		layers.paintFront(g);
		if (inDialog) {
			if (dialog != null) dialog.paint(g);
		}
		else {
			
			g.drawImage(icons[0],0,320, Graphics.BOTTOM | Graphics.LEFT);
			
			// alternate the blinking icon every 50 frames
			if (animFrame<=50) g.drawImage(icons[1],240,320, Graphics.BOTTOM | Graphics.RIGHT);
			else if (animFrame<=100) {
				g.drawImage(icons[2],240,320, Graphics.BOTTOM | Graphics.RIGHT);
				
			}
			// animFrame runs from 0 to 100 and then wraps: at 100 icons[2] is drawn, the counter
			// becomes 101 and is reset to 0.
			animFrame ++;
			if (animFrame>100) animFrame=0;			
			
			// A hint is drawn only when stealthBought is set: hints[0] if unlockAllBought is also
			// set, otherwise hints[1].
			if (ShopMenu.stealthBought && ShopMenu.unlockAllBought)
			{
				g.drawImage(hints[0],120,320, Graphics.BOTTOM | Graphics.HCENTER);
				return;
			}
			if (ShopMenu.stealthBought && !ShopMenu.unlockAllBought)
			{
				g.drawImage(hints[1],120,320, Graphics.BOTTOM | Graphics.HCENTER);
				return;
			}
		}
	}
	/**
	 * Target found by the most recent hero in update; the drama thread reads it after update has
	 * returned.
	 */
	private Sprite lastHit;
	/**
	 * Set once the drama thread starts and cleared only in the constructor here, so update keeps
	 * returning null after that.
	 */
	public boolean		transitioning;

	/**
	 * Returns {RESULT_ITEM, id} or {RESULT_TILE, entryX, entryY, entryAction, entryFacing,
	 * targetStage}, or null when nothing was hit or a dialog, a transition or the menu flow is active.
	 */
	public final int[] update() {
		// hand over to the charge flow when it applies
		if (this.game.storyMarker.intValue() == 6) {
			// A new MenuFlow is built on every call while the marker is 6. If it should not show,
			// update carries on normally.
			this.game.progress = new MenuFlow(MenuFlow.STAGE_POINT);
			if (this.game.progress.shouldShow()) {
				this.game.progress.setReturnState(this.game.state);
				this.game.progress.show();
				this.game.state = 11;
				return null;
			}
		}
		if (inDialog) return null;
		if (transitioning) return null;

		// Every non-null hero searches for a target, but only hero 0's hit is acted on; types 0
		// and 1 do nothing here.
		if (characters != null) {
			for (int i = 0, chLen = characters.length; i < chLen; i++) {
				if (characters[i] != null) {
					lastHit = characters[i].findTarget(layers, sprites, effects);
					if (lastHit != null && i == 0) {

						switch (lastHit.type) {
						case 0:
							break;
						case 1:
							break;
						case 2:
							if (!(ShopMenu.stealthBought && ShopMenu.unlockAllBought))
							{
								// render the scene off-screen and switch to the drama scene
								new Thread()
								{
									public final void run()
									{
										try
										{
											// The canvas state is switched from this new thread,
											// while transitioning keeps update returning null in
											// the meantime.
											Image snapshot = Image.createImage(240, 320);
											Graphics g = snapshot.getGraphics();
											drawIntro(g);
											game.drama = new DramaScene(game.state, lastHit, characters,snapshot,levelMin,levelMax,game.stage);
											game.state = GameCanvas.DRAMA_STATE;
										}
										catch (Exception e)
										{
										}
									}
								}.start();
								

								transitioning = true;
								return null;
							}
							break;
						}
					}
				}
			}
		}
		if (sprites != null) {
			for (int i = 0, spLen = sprites.size(); i < spLen; i++) {
				// Each sprite advances against a one-element vector holding only the lead hero, so
				// characters[0] must be set whenever sprites exist.
				Vector spriteArray = new Vector(0, 1);
				spriteArray.addElement(characters[0]);
				PlayerSprite sp = (PlayerSprite) sprites.elementAt(i);
				sp.advance(layers, spriteArray);
				spriteArray.removeAllElements();
			}
		}
		for (int i = 0, efLen = effects.size(); i < efLen; i++)
		{
			Vector ar = new Vector(0, 1);
			ar.addElement(characters[0]);
			((Sprite)effects.elementAt(i)).update(layers, ar);
			ar.removeAllElements();
		}
		layers.update();

		// The entry check comes before the exits, so when both overlap, the item result wins.
		Integer stageItemId;
		if ((stageItemId = findItem()) != null) {
			return new int[] { GameStage.RESULT_ITEM, stageItemId.intValue() };
		}

		if (exits != null) {
			for (int i = 0; i < exits.length; i++) {
				// Exits are tested in array order and the first overlap wins, giving for example
				// {RESULT_TILE, entryX, entryY, entryAction, entryFacing, targetStage}.
				boolean result = characters[0].hitTest(new int[] { exits[i].offsetX,
						exits[i].offsetY, exits[i].width, exits[i].height });
				if (result) return new int[] { GameStage.RESULT_TILE, exits[i].entryX,
						exits[i].entryY, exits[i].entryAction, exits[i].entryFacing, exits[i].targetStage, };
			}
		}
		return null;
	}

	/**
	 * The current storyMarker is used as the key into entries. It is returned only when the lead
	 * character overlaps that entry's area.
	 */
	public final Integer findItem() {
		// Hashtable matches keys by equals, so entries must use Integer keys equal in value to
		// storyMarker.
		Integer stageItemId = this.game.storyMarker;
		if (entries != null) {
			if (entries.containsKey(stageItemId)) {
				LayoutData l = (LayoutData) entries.get(stageItemId);
				if (characters[0].hitTest(l.area))
				{
					return this.game.storyMarker;
				}
			}
		}
		return null;
	}

	/**
	 * Outside a dialog, it flips unlockAllBought only when stealthBought is set, which switches
	 * paint between hints[0] and hints[1].
	 */
	public final void toggleBlink() {
		if (inDialog) return;		
		if (ShopMenu.stealthBought)
		{
			if (ShopMenu.unlockAllBought)
			{
				ShopMenu.unlockAllBought = false;
				
			}
			else ShopMenu.unlockAllBought = true;
			return;
		}
	}

	/**
	 * During a dialog, the back action goes to the dialog and the caller is told not to proceed.
	 */
	public final boolean canProceed() {
		if (inDialog) {
			dialog.onBack();
			return false;
		}
		return true;
	}
	/**
	 * First element of the array that update returns.
	 */
	public static int RESULT_ITEM = 0;
	public static int RESULT_TILE = 1;

	/**
	 * Returns -1000 whenever a dialog was open at the call, even if nextLine closed it, and -1001
	 * when none was open.
	 */
	public final int updateDialog() {
		if (inDialog) {
			if (dialog.nextLine()) {
				inDialog = false;
				dialog.release();
				dialog = null;
			}
			return -1000;
		}
		return -1001;
	}

	public final void finishDialogIfDone() {
		if (inDialog && dialog.canExit()) {
			inDialog = false;
			dialog.release();
			dialog = null;
			return;
		}
	}

	/**
	 * With no dialog open, it opens one for the first active sprite with a talkId whose hit box
	 * overlaps the lead hero. For posX 100 and hitBox {8, 16, 16, 20}, that box is x 92, y
	 * posY-16, 16 wide and 20 high.
	 */
	public final void triggerDialog() {
		if (inDialog) {
			if (dialog.confirm()) {
				inDialog = false;
				dialog.release();
				dialog = null;
			}
			return;
		}
		for (int i = 0; i < sprites.size(); i++) {
			PlayerSprite sp = (PlayerSprite) sprites.elementAt(i);
			if (sp.active) {
				if (sp.talkId != -1) {
					if (characters[0].hitTest(new int[]{sp.posX - sp.hitBox[0], sp.posY
							- sp.hitBox[1], sp.hitBox[2], sp.hitBox[3]})) {
						dialog = new TalkDialog(sp.talkId);
						inDialog = true;
						return;
					}
				}
			}
		}
	}

	/**
	 * In a dialog, only non-zero input goes to the cursor. Zero input falls through, so the hero
	 * is still set to action 0, and moving input outside a dialog sets action 1.
	 */
	public final void handleInput(int dx, int dy) {
		if (inDialog) {
			if (dx != 0 || dy != 0) {
				dialog.moveCursor(dx, dy);
				return;
			}
		}
		characters[0].onMove(dx, dy);

		if (dx == 0 && dy == 0) {
			characters[0].setAction((short) 0, characters[0].directionOf(dx,
					dy));
		}
		else {
			characters[0].setAction((short) 1, characters[0].directionOf(dx,
					dy));
		}
	}

	/**
	 * Draws a reduced scene for the drama snapshot: the back layer and all widget layers, with
	 * layer 1 unfiltered by isOnScreen, but no tiles, heroes, sprites, effects, front layer or
	 * HUD, then overlays an image and a tinted tile fill over 240x320.
	 */
	public final void drawIntro(Graphics g)
	{
		layers.paintBack(g);
		for (int i = 0; i < widgetLayers[0].size(); i++) {
			((EffectSprite) widgetLayers[0].elementAt(i)).draw(g);
		}
		Vector spritesToDraw = new Vector(0, 1);
		for (int i = 0; i < widgetLayers[1].size(); i++) {
			spritesToDraw.addElement(widgetLayers[1].elementAt(i));
		}
		GameUtils.sortByY(spritesToDraw);
		int ySize = spritesToDraw.size();
		for (int i = 0; i < ySize; i++) {
			((Sprite) spritesToDraw.elementAt(i)).draw(g);
		}
		for (int i = 0; i < widgetLayers[2].size(); i++) {
			((EffectSprite) widgetLayers[2].elementAt(i)).draw(g);
		}
		try
		{
			
			// A failed load is swallowed, which leaves a partly drawn frame.
			g.drawImage(Image.createImage("/9.png"),120,30, Graphics.TOP | Graphics.HCENTER);
			ResourceReader reader = new ResourceReader();
			Image tile = reader.loadImage("/dorverel/icon/icon_7.c", 1);
			GameUtils.tileFill(g, GameUtils.tintImage(tile, 170), 0, 0, 240, 320);
		}
		catch(Exception e)
		{
			
		}
	}

}
