/*
 * Runs the game as a state machine on a fixed 240x320 canvas. The constructor starts a thread
 * whose run loop calls updateState and repaint about every 80 ms, while key events arrive through
 * keyPressed and keyReleased. The int field state chooses which screen object paints, takes keys
 * and advances each tick. changeState handles most moves between states, creating the incoming
 * screen and releasing the outgoing one, though some key and tick handlers set state directly.
 * Stage loads run on a LevelLoader thread while LOADING_STATE is shown, and the loader calls
 * changeState when it finishes. saveState writes the session in the exact order
 * LevelLoader.loadSaved reads it.
 */
package dorverel.game;

import dorverel.Tools.GameUtils;
import dorverel.Tools.KeyMap;
import app.game.customs.CustomScene;
import app.game.customs.DramaScene;
import app.game.customs.GameMenu;
import app.game.customs.GameStage;
import app.game.customs.HelpPage;
import app.game.customs.MenuScreen;
import app.game.customs.SplashScreen;
import dorverel.textio.LoadingScreen;
import dorverel.textio.PropertyTable;
import dorverel.textio.ResourceReader;
import dorverel.textio.SaveSlots;
import game.prop.Prop;
import app.sprite.ChaserSprite;
import app.sprite.CombatSprite;
import app.sprite.HeroSprite;
import app.sprite.SpriteEffect;
import app.shop.MenuFlow;
import app.shop.ShopMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Also acts as the Runnable for the tick thread started at the end of the constructor.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	
	/**
	 * Values of state, tested in changeState, drawState, keyPressed and updateState. PRE_STATE
	 * shows the progress MenuFlow and SHOP_STATE shows the dialog ShopMenu.
	 */
	public static final int SPLASH_STATE = 0;
	public static final int MENU_STATE = 1;
	public static final int LOADING_STATE = 2;
	public static final int PLAY_STATE = 3;
	public static final int NPC_STATE = 4;
	public static final int DRAMA_STATE = 5;
	public static final int GAME_MENU_STATE = 6;
	public static final int LOAD_GAME_STATE = 7;
	public static final int DRAMA_OVER_STATE = 8;
	public static final int GAME_OVER_STATE = 9;
	public static final int SHOP_STATE = 10;
	public static final int PRE_STATE = 11;
	/**
	 * Static so other code can reach it; keyPressed and handleMenuKey call quit on it.
	 */
	public static midlet midlet;
	public GameStage stage;
	public int state;
	CustomScene scene;
	LoadingScreen loadingScreen;
	public HeroSprite[] players;
	public DramaScene drama;
	MenuScreen menu;
	SplashScreen titleScreen;
	GameMenu gameMenu;
	/**
	 * Static store also used by LevelLoader.loadSaved to read save slots; the constructor uses it
	 * for the "gameRes" record.
	 */
	public static SaveSlots storage;
	/**
	 * Stage id read from "/t.txt" in the constructor; a new game from the menu loads this stage.
	 */
	public int startId;
	public HelpPage helpPage;
	public ShopMenu dialog;
	public Image overImage;
	/**
	 * Drives PRE_STATE. The constructor reuses this field to check purchases, so after
	 * construction it holds the STEALTH flow.
	 */
	public MenuFlow progress;
	public boolean paused;
	/**
	 * Prop ids added to inventory 0 by the UNLOCK_ALL and PROP_PACK purchases.
	 */
	public int[] propIds;
	public LevelLoader loadTask;
	/**
	 * Written first by saveState. LevelLoader picks the plain hero sheet when it is above 1 and
	 * the "G" sheet otherwise; a new game sets it to 0.
	 */
	public Integer storyMarker;
	/**
	 * Items given on the first stage load, when LevelLoader step 5 finds no inventories. Each
	 * repeated id is passed to GameUtils.addItem again.
	 */
	public int[] startPropIds;
	/**
	 * Effect types attached to a newly built hero in LevelLoader step 3.
	 */
	public int[] startEffectTypes;
	/**
	 * Shared with LevelLoader: maps resource paths to decoded Image arrays, frame arrays or
	 * PropertyTables so one load can reuse them. Each completed load replaces it with an empty
	 * table.
	 */
	Hashtable cache;
	
	/**
	 * Reads purchase flags, loads or creates the "gameRes" record and reads the start stage id
	 * before starting the tick thread. The thread starts last because its first tick calls
	 * titleScreen.advance.
	 */
	public GameCanvas(midlet midlet)
	{
		startId = 0;
		paused = false;
		propIds = (new int[] {
			7, 15
		});
		state = SPLASH_STATE;
		storyMarker = new Integer(6);
		startPropIds = (new int[] {
			0, 16, 24, 33, 41, 49, 49, 49, 49, 49, 
			49, 49, 49, 49, 49, 56, 56, 56, 56, 56, 
			56, 56, 56, 56, 56, 65, 66
		});
		startEffectTypes = (new int[] {
			0, 1, 2
		});
		progress = new MenuFlow(MenuFlow.NEW_GAME);
		// Each purchasable option is checked by building a MenuFlow for it; a bought option sets
		// the matching static flag in ShopMenu.
		progress = new MenuFlow(MenuFlow.DOUBLE_EXP);
		if (progress.isBought())
		{
			ShopMenu.doubleExpBought = true;
		}
		progress = new MenuFlow(MenuFlow.DOUBLE_GOLD);
		if (progress.isBought())
		{
			ShopMenu.doubleGoldBought = true;
		}
		progress = new MenuFlow(MenuFlow.STEALTH);
		if (progress.isBought())
		{
			ShopMenu.stealthBought = true;
		}
		GameCanvas.midlet = midlet;
		titleScreen = new SplashScreen(240,320);
		helpPage = new HelpPage();
		storage = new SaveSlots();
		dialog = new ShopMenu();
		dialog = null;
		// On first run the current SaveSlots.gameRes strings are stored under "gameRes"; on later
		// runs the stored array replaces SaveSlots.gameRes.
		if (!storage.exists("gameRes"))
			storage.write(packStrings(SaveSlots.gameRes), "gameRes");
		else
			SaveSlots.gameRes = unpackStrings(storage.read("gameRes"));
		PropertyTable data = new PropertyTable("/t.txt");
		startId = data.getInt("id");
		state = SPLASH_STATE;
		// All drawing assumes the fixed 240x320 size used in paint and the screens.
		setFullScreenMode(true);
		(new Thread(this)).start();
	}

	/**
	 * Always clears to black first, so while paused only a black screen shows.
	 */
	protected final void paint(Graphics g){
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setFont(GameUtils.smallFont);
		if (!paused){
			drawState(g);
			
		}
	}

	/**
	 * The move is chosen from the current state. A requested state not listed for the current
	 * state is ignored, except that GAME_OVER_STATE and DRAMA_OVER_STATE go to MENU_STATE whatever
	 * is asked. SHOP_STATE and PRE_STATE are never handled here. Every call ends with System.gc.
	 */
	public final void changeState(int state){
		if (this.state == GameCanvas.SPLASH_STATE){
			if (state == GameCanvas.MENU_STATE){
				menu = new MenuScreen(-1, this);
				this.state = state;
			}
		}else if (this.state == GameCanvas.MENU_STATE){
			if (state == GameCanvas.PLAY_STATE){
				// A new game loads startId in PLAY_STATE mode. storyMarker is reset to 0, so the
				// loader builds the hero from the "G" sheet.
				LevelLoader loader = new LevelLoader(this, state , this, startId);
				storyMarker = new Integer(0);
				if (players == null)
					players = new HeroSprite[2];
				loader.start();
				loadingScreen = new LoadingScreen();
				loadingScreen.showTip();
				this.state = GameCanvas.LOADING_STATE;
				menu.release();
				menu = null;
			}else if (state == GameCanvas.LOAD_GAME_STATE){
				menu.release();
				menu = null;
				this.state = GameCanvas.LOADING_STATE;
			}
		}else if (this.state == GameCanvas.PLAY_STATE){
			if (state == GameCanvas.NPC_STATE){
				this.state = state;
			}else if (state == GameCanvas.GAME_MENU_STATE){
				gameMenu = new GameMenu(players, this);
				this.state = state;
			}
		}else if (this.state == GameCanvas.NPC_STATE){
			if (state == GameCanvas.PLAY_STATE){
				scene.release();
				scene = null;
				this.state = state;
			}else if (state == GameCanvas.GAME_OVER_STATE){
				scene.release();
				scene = null;
				// Game over uses image index 0 from "/over.c"; the drama-over path uses index 1.
				overImage = new ResourceReader().loadImage(
						"/over.c", 0);
				this.state = state;
			}
		}else if (this.state == GameCanvas.GAME_MENU_STATE){
			if (state == GameCanvas.PLAY_STATE){
				gameMenu.release();
				gameMenu = null;
				this.state = state;
			}else if (state == GameCanvas.LOAD_GAME_STATE){
				gameMenu.release();
				gameMenu = null;
				this.state = GameCanvas.LOADING_STATE;
			}
		}else if (this.state == GameCanvas.LOADING_STATE){
			// LevelLoader calls this when a load finishes; the loading screen is released here.
			if (state == GameCanvas.PLAY_STATE){
				if (loadingScreen != null){
					loadingScreen.release();
					loadingScreen = null;
				}
				this.state = state;
			}
		}else if (this.state == GameCanvas.DRAMA_STATE){
			// Whenever a drama ends, music is chosen by the stage's id, whatever the target
			// state.
			if (stage != null){
				if ((stage.stageId == 0)
						|| (stage.stageId == 10)
						|| (stage.stageId == 7)){
					GameUtils.playMidi("/dorverel/mid/town", -1);
				}else{
					GameUtils.playMidi("/dorverel/mid/spring", -1);
				}
			}
			// Back to play: the lead is deactivated, its returnTimer stamped and its state set to
			// 3. Each actor's level, exp, hp and mp are copied to its owner, with level 0 raised
			// to 1. The first owner is reset to action 0 in the actor's facing.
			if (state == GameCanvas.PLAY_STATE){
				drama.lead.active = false;
				((ChaserSprite) drama.lead).returnTimer = System
						.currentTimeMillis();
				((ChaserSprite) drama.lead).state = 3;
				for (int i = 0; i < drama.actors.size(); i++){
					CombatSprite actor = (CombatSprite) drama.actors
							.elementAt(i);
					actor.owner.level = actor.level;
					actor.owner.exp = actor.exp;
					actor.owner.health = actor.hp;
					actor.owner.mana = actor.mp;
					if (actor.owner.level == 0)
						actor.owner.level = 1;
					if (drama.actorData != null)
						actor.owner.hitTest(drama.actorData[i]);
					if (i == 0)
						actor.owner.setAction((short) 0, actor.facing);
				}
				drama.release();
				drama = null;
				stage.transitioning = false;
				this.state = GameCanvas.PLAY_STATE;
			}else if (state == GameCanvas.NPC_STATE){
				drama.lead = null;
				for (int i = 0; i < drama.actors.size(); i++){
					CombatSprite actor = (CombatSprite) drama.actors
							.elementAt(i);
					if (actor != null){
						actor.owner.level = actor.level;
						actor.owner.exp = actor.exp;
					}
					if (actor.owner.level == 0)
						actor.owner.level = 1;
					actor.owner.hitTest(drama.actorData[i]);
				}
				this.state = GameCanvas.NPC_STATE;
				scene.stepCount++;
				drama.release();
				drama = null;
			}else if (state == GameCanvas.DRAMA_OVER_STATE){
				// The lead is reset as on the play path unless the drama was going back to an NPC
				// scene.
				if (drama.nextState != GameCanvas.NPC_STATE){
					drama.lead.active = false;
					((ChaserSprite) drama.lead).returnTimer = System
							.currentTimeMillis();
					((ChaserSprite) drama.lead).state = 3;
				}
				drama.release();
				drama = null;
				overImage = new ResourceReader().loadImage(
						"/over.c", 1);
				this.state = GameCanvas.DRAMA_OVER_STATE;
			}
		}else if (this.state == GameCanvas.GAME_OVER_STATE){
			menu = new MenuScreen(0, this);
			this.state = GameCanvas.MENU_STATE;
		}else if (this.state == GameCanvas.DRAMA_OVER_STATE){
			menu = new MenuScreen(0, this);
			this.state = GameCanvas.MENU_STATE;
		}
		System.gc();
	}

	/**
	 * Paints the screen for the current state. Only stage, scene, loadingScreen and progress are
	 * checked for null; the other screens must exist while their state is active.
	 */
	public final void drawState(Graphics g){
		switch (state){
		case GameCanvas.MENU_STATE:
			menu.paint(g);
			return;
		case GameCanvas.DRAMA_STATE:
			// An ended drama is no longer drawn; setting closePending lets the next updateState
			// tick call changeState(drama.nextState). Closing a drama therefore needs both a paint
			// and a tick.
			if (!drama.ended){
				drama.render(g);
			}else{
				drama.closePending = true;
			}
			return;
		case GameCanvas.GAME_MENU_STATE:
			gameMenu.paint(g);
			return;
		case GameCanvas.PLAY_STATE:
			if (stage != null)
				stage.paint(g);
			return;
		case GameCanvas.SPLASH_STATE:
			titleScreen.paint(g);
			return;
		case GameCanvas.NPC_STATE:
			if (stage != null)
				stage.paint(g);
			if (scene != null)
				scene.render(g);
			return;
		case GameCanvas.GAME_OVER_STATE:
			if (stage != null)
				stage.paint(g);
			// Game-over banner: a black band 60 px high starting at y 130, with overImage centred
			// at (120, 160).
			g.setColor(0);
			g.fillRect(0, 130, 240, 60);
			g.drawImage(overImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			return;
		case GameCanvas.DRAMA_OVER_STATE:
			// Same banner as game over, drawn with the drama-over image.
			if (stage != null)
				stage.paint(g);
			g.setColor(0);
			g.fillRect(0, 130, 240, 60);
			g.drawImage(overImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			return;
		case GameCanvas.LOADING_STATE:
			if (loadingScreen != null)
				loadingScreen.paint(g);
			return;
		case GameCanvas.PRE_STATE:
			if (progress != null)
				progress.render(g);
			return;
		case GameCanvas.SHOP_STATE:
			dialog.render(g);
			return;
		}
	}

	/**
	 * Raw key codes are mapped to actions first. Key nine quits from any state before dispatch.
	 * Being synchronized, this never runs during an updateState tick.
	 */
	public final synchronized void keyPressed(int keyCode){
		int code = KeyMap.mapKeyToAction(keyCode);
		if (code == KeyMap.keyNine)
			midlet.quit();
		switch (state){
			case SPLASH_STATE:
				return;
			case MENU_STATE:
				handleMenuKey(code);
				return;
			case LOADING_STATE:
				return;
			case PLAY_STATE:
				handleStageKey(code);
				return;
			case NPC_STATE:
				handleNpcKey(code);
				return;
			case DRAMA_STATE:
				// Result 0 marks the drama ended, and it then closes through drawState and
				// updateState; result 1 jumps to DRAMA_OVER_STATE. Any other result keeps it
				// running. Keys after the drama has ended are ignored.
				if (!drama.ended){
					int result = drama.handleKey(code);
					if (result == 0)
						drama.ended = true;
					else if (result == 1)
						changeState(GameCanvas.DRAMA_OVER_STATE);
					return;
				}
				break;
			case GAME_MENU_STATE:
				handleGameMenuKey(code);
				return;
			case GAME_OVER_STATE:
				// Any key on the game-over screen drops the stage, image and heroes before
				// changeState, which builds the menu.
				if (stage != null){
					stage.release();
					stage = null;
				}
				overImage = null;
				if (players != null)
					players = null;
				changeState(GameCanvas.MENU_STATE);
				return;
			case DRAMA_OVER_STATE:
				if (stage != null){
					stage.release();
					stage = null;
				}
				overImage = null;
				if (players != null)
					players = null;
				changeState(GameCanvas.MENU_STATE);
				return;
			case SHOP_STATE:
				// Result 0 returns to the state saved when the shop opened. Result 1 tears down
				// pause menu, stage and drama and returns to the menu.
				int shopResult = dialog.handleKey(code);
				if (shopResult == 0){
					state = dialog.savedState;
					dialog = null;
					return;
				}else if (shopResult == 1){
					if (gameMenu != null)
						gameMenu.release();
					gameMenu = null;
					if (stage != null)
						stage.release();
					stage = null;
					if (drama != null)
						drama.release();
					drama = null;
					if (dialog != null)
						dialog = null;
					menu = new MenuScreen(0, this);
					state = GameCanvas.MENU_STATE;
					return;
				}
				break;
			case PRE_STATE:
				// In PRE_STATE only actionLeftSoft (confirm) and actionRightSoft (cancel) do anything.
				if (code == KeyMap.actionLeftSoft){
					// Confirm applies the chosen option unless it is NEW_GAME. Stat boosts add 3
					// to attack, defense, magic, magic defense and mana and 12 to health for each
					// hero present, so a baseHealth of 100 becomes 112. Prop packs add propIds to
					// inventory 0, and flags are set and stored with progress.store. UNLOCK_ALL
					// does all of these and adds 30000 coins.
					if (progress.canConfirm()){
						if (progress.current != MenuFlow.NEW_GAME){
							if (progress.current == MenuFlow.UNLOCK_ALL){
								for (int i = 0; i < players.length; i++){
									if (players[i] != null){
										players[i].baseAttack += 3;
										players[i].baseHealth += 12;
										players[i].baseDefense += 3;
										players[i].baseMagic += 3;
										players[i].baseMagicDefense += 3;
										players[i].baseMana += 3;
									}
								}
								PropertyTable pt = new PropertyTable(
										"/dorverel/game/propData/prop.txt");
								for (int i = 0; i < propIds.length; i++){
									Prop item = new Prop(pt, propIds[i]);
									GameUtils.inventories[0]
											.addElement(item);
								}
								pt.clear();
								ShopMenu.doubleExpBought = true;
								progress
										.store(
												MenuFlow.DOUBLE_EXP,
												Integer
														.parseInt(progress.values[MenuFlow.DOUBLE_EXP]));
								ShopMenu.doubleGoldBought = true;
								progress
										.store(
												MenuFlow.DOUBLE_GOLD,
												Integer
														.parseInt(progress.values[MenuFlow.DOUBLE_GOLD]));
								ShopMenu.stealthBought = true;
								progress
										.store(
												MenuFlow.STEALTH,
												Integer
														.parseInt(progress.values[MenuFlow.STEALTH]));
								GameUtils.coins += 30000;
							}else if (progress.current == MenuFlow.PROP_PACK){
								PropertyTable pt = new PropertyTable(
										"/dorverel/game/propData/prop.txt");
								for (int i = 0; i < propIds.length; i++){
									Prop item = new Prop(pt, propIds[i]);
									GameUtils.inventories[0]
											.addElement(item);
								}
								pt.clear();
							}else if (progress.current == MenuFlow.COIN_PACK){
								GameUtils.coins += 30000;
							}else if (progress.current == MenuFlow.DOUBLE_EXP){
								ShopMenu.doubleExpBought = true;
								progress
										.store(
												MenuFlow.DOUBLE_EXP,
												Integer
														.parseInt(progress.values[MenuFlow.DOUBLE_EXP]));
							}else if (progress.current == MenuFlow.DOUBLE_GOLD){
								ShopMenu.doubleGoldBought = true;
								progress
										.store(
												MenuFlow.DOUBLE_GOLD,
												Integer
														.parseInt(progress.values[MenuFlow.DOUBLE_GOLD]));
							}else if (progress.current == MenuFlow.STAT_BOOST){
								for (int i = 0; i < players.length; i++){
									if (players[i] != null){
										players[i].baseAttack += 3;
										players[i].baseHealth += 12;
										players[i].baseDefense += 3;
										players[i].baseMagic += 3;
										players[i].baseMagicDefense += 3;
										players[i].baseMana += 3;
									}
								}
							}else if (progress.current == MenuFlow.STEALTH){
								ShopMenu.stealthBought = true;
								progress
										.store(
												MenuFlow.STEALTH,
												Integer
														.parseInt(progress.values[MenuFlow.STEALTH]));
							}
						}
						// temp holds the first result. When it is 10 (SHOP_STATE) the dialog
						// rebuilds its items before state is set from a second call.
						int temp = progress.nextState();
						if (temp == 10){
							dialog.rebuildItems();
						}
						state = progress.nextState();
						return;
					}
				}else if (code == KeyMap.actionRightSoft){
					// Cancel on NEW_GAME tears the session down and returns to the menu. Every
					// other option moves to progress.nextState without applying anything.
					if (progress.canCancel()){

						if (progress.current == MenuFlow.NEW_GAME){
							if (gameMenu != null)
								gameMenu.release();
							gameMenu = null;
							if (stage != null)
								stage.release();
							stage = null;
							if (drama != null)
								drama.release();
							drama = null;
							if (dialog != null)
								dialog = null;
							menu = new MenuScreen(0, this);
							state = GameCanvas.MENU_STATE;
							return;
						}
						if (progress.current == MenuFlow.UNLOCK_ALL){
							state = progress.nextState();
							return;
						}
						if (progress.current == MenuFlow.PROP_PACK){
							state = progress.nextState();
							return;
						}
						if (progress.current == MenuFlow.COIN_PACK){
							state = progress.nextState();
							return;
						}
						if (progress.current == MenuFlow.DOUBLE_EXP){
							state = progress.nextState();
							return;
						}
						if (progress.current == MenuFlow.DOUBLE_GOLD){
							state = progress.nextState();
							return;
						}
						if (progress.current == MenuFlow.STAT_BOOST){
							state = progress.nextState();
							return;
						}
						if (progress.current == MenuFlow.STEALTH){
							state = progress.nextState();
							return;
						}
					}
				}
		}
	}

	/**
	 * Arrow keys pass a (dx, dy) step to stage.handleInput, and releaseStageKey sends (0, 0) to
	 * stop. Fire and the soft, pound and star keys call their own stage actions.
	 */
	private void handleStageKey(int code){
		if (code == KeyMap.actionUp){
			stage.handleInput(0, -1);
			return;
		}else if (code == KeyMap.actionDown){
			stage.handleInput(0, 1);
			return;
		}else if (code == KeyMap.actionLeft){
			stage.handleInput(-1, 0);
			return;
		}else if (code == KeyMap.actionRight){
			stage.handleInput(1, 0);
			return;
		}
		else if (code == KeyMap.actionFire){
			stage.triggerDialog();
			return;
		}

		else if (code == KeyMap.actionLeftSoft){
			// The pause menu opens only when stage.canProceed allows it.
			if (stage.canProceed())
				changeState(GameCanvas.GAME_MENU_STATE);
		}else if (code == KeyMap.actionRightSoft){
			int result = stage.updateDialog();
			// Result -1001 opens the shop over the stage; shop result 0 later restores
			// dialog.savedState. Other results are ignored.
			if (result == -1001){
				dialog = new ShopMenu(0, this);
				state = GameCanvas.SHOP_STATE;
			}
			return;
		}else if (code == KeyMap.keyPound){
			stage.toggleBlink();
			return;
		}else if (code == KeyMap.keyStar){
			stage.finishDialogIfDone();
			return;
		}
	}

	/**
	 * Stops movement when any arrow is released, whichever arrow was pressed.
	 */
	private void releaseStageKey(int code){
		if ((code == KeyMap.actionUp) || (code == KeyMap.actionDown)
				|| (code == KeyMap.actionLeft)
				|| (code == KeyMap.actionRight))
			stage.handleInput(0, 0);
	}

	/**
	 * Five or fire closes the caption, up and down move the skip choice, and left soft closes it.
	 */
	private void handleNpcKey(int code){
		if ((code == KeyMap.keyFive) || (code == KeyMap.actionFire)){
			scene.closeCaption();
		}else if (code == KeyMap.actionUp){
			scene.updateSkip(-1);
		}else if (code == KeyMap.actionDown){
			scene.updateSkip(1);
		}else if (code == KeyMap.actionLeftSoft){
			scene.closeSkip();
		}
	}

	/**
	 * Keys 2, 8, 4 and 6 mirror the arrows. A true goBack returns to play through changeState,
	 * which releases the pause menu.
	 */
	public final void handleGameMenuKey(int code){
		if ((code == KeyMap.keyTwo) || (code == KeyMap.actionUp)){
			gameMenu.moveCursor(0, -1);
		}else if ((code == KeyMap.keyEight) || (code == KeyMap.actionDown)){
			gameMenu.moveCursor(0, 1);
		}else if ((code == KeyMap.keyFour) || (code == KeyMap.actionLeft)){
			gameMenu.moveCursor(-1, 0);
		}else if ((code == KeyMap.keySix) || (code == KeyMap.actionRight)){
			gameMenu.moveCursor(1, 0);
		}else if ((code == KeyMap.keyFive) || (code == KeyMap.actionFire)
				|| (code == KeyMap.actionLeftSoft)){
			// A true confirm ends the session: pause menu, stage, drama and heroes are dropped and a
			// new menu is built.
			if (gameMenu.confirm()){
				gameMenu.release();
				gameMenu = null;
				if (stage != null)
					stage.release();
				stage = null;
				if (drama != null)
					drama.release();
				drama = null;
				if (players != null)
					players = null;
				menu = new MenuScreen(0, this);
				state = GameCanvas.MENU_STATE;
			}

		}else if (code == KeyMap.actionRightSoft)
			if (gameMenu.goBack())
				changeState(GameCanvas.PLAY_STATE);
	}

	/**
	 * Confirm result 1 starts a new game: changeState from MENU_STATE starts the loader. Other
	 * confirm results only move the menu.
	 */
	public final void handleMenuKey(int code){
		if ((code == KeyMap.keyTwo) || (code == KeyMap.actionUp)){
			menu.navigate(0, -1);
		}else if ((code == KeyMap.keyEight) || (code == KeyMap.actionDown)){
			menu.navigate(0, 1);
		}else if ((code == KeyMap.keyFour) || (code == KeyMap.actionLeft)){
			menu.navigate(-1, 0);
		}else if ((code == KeyMap.keySix) || (code == KeyMap.actionRight)){
			menu.navigate(1, 0);
		}else if ((code == KeyMap.keyFive) || (code == KeyMap.actionFire)){
			int result = menu.confirm();
			if (result == 1){
				changeState(GameCanvas.PLAY_STATE);
				return;
			}
		}else if (code == KeyMap.actionRightSoft){
			menu.reset();
			return;
		}
		// This check runs after the chain above, not as part of it. An accept result of 6 quits.
		if (code == KeyMap.actionLeftSoft){
			int result = menu.accept();
			if (result == 6)
				midlet.quit();
		}
	}

	/**
	 * Only PLAY_STATE reacts to releases.
	 */
	public final void keyReleased(int keyCode){
		int code = KeyMap.mapKeyToAction(keyCode);

		switch (state){
			case SPLASH_STATE:
				break;
			case MENU_STATE:
				break;
			case LOADING_STATE:
				break;
			case PLAY_STATE:
				releaseStageKey(code);
			default:
				break;
		}
	}

	/**
	 * Called once per tick from run. Advances the active screen and applies the transitions its
	 * result asks for. It holds the canvas lock, as keyPressed does, so a key cannot release the
	 * drama or any other screen while a tick is updating it.
	 */
	public final synchronized void updateState(){
		switch (state){
			case SPLASH_STATE:
				if (!titleScreen.advance()) break;
				changeState(GameCanvas.MENU_STATE);
				break;
			case PLAY_STATE:
				// Returns null when nothing happened, or an array whose first element is a result
				// code.
				int[] result = stage.update();
				if (result == null) break;
				if (result[0] == GameStage.RESULT_ITEM){
					// The scene is built before changeState, because NPC_STATE paints and steps
					// it.
					scene = new CustomScene(stage, result[1]);
					changeState(GameCanvas.NPC_STATE);
				}else if (result[0] == GameStage.RESULT_TILE){
					// heroEntry is read by the loader's step 3 to place the hero, then
					// cleared.
					GameUtils.heroEntry = new int[4];
					GameUtils.heroEntry[0] = result[1];
					GameUtils.heroEntry[1] = result[2];
					GameUtils.heroEntry[2] = result[3];
					GameUtils.heroEntry[3] = result[4];
					// result[5] is the next stage id. For example, {RESULT_TILE, x, y, action,
					// facing, 4} loads c_4.txt with the hero at x, y.
					LevelLoader loader = new LevelLoader(this,
							GameCanvas.PLAY_STATE,
							this, result[5]);
					loader.start();
					loadingScreen = new LoadingScreen();
					loadingScreen.showTip();
					state = GameCanvas.LOADING_STATE;
				}
				break;
			case NPC_STATE:
				result = scene.step();

				if (result == null) break;
				// scene.step results: 0 returns to play. 1 loads stage result[1] with the hero
				// placed from result[2..5]. 10 ends the game. 10006 starts a drama with sprite
				// result[1] and direction result[2].
				if (result[0] == 0){
					changeState(GameCanvas.PLAY_STATE);
				}else if (result[0] == 1){
					int id = result[1];
					LevelLoader loader = new LevelLoader(this,
							GameCanvas.PLAY_STATE,
							this, id);
					GameUtils.heroEntry = new int[4];
					GameUtils.heroEntry[0] = result[2];
					GameUtils.heroEntry[1] = result[3];
					GameUtils.heroEntry[2] = result[4];
					GameUtils.heroEntry[3] = result[5];
					loader.start();
					loadingScreen = new LoadingScreen();
					loadingScreen.showTip();
					scene.release();
					scene = null;
					state = GameCanvas.LOADING_STATE;
					System.gc();
				}else if (result[0] == 10){
					changeState(GameCanvas.GAME_OVER_STATE);
				}else if (result[0] == 10006){

					int id = result[1];
					int direction = result[2];
					// the current scene is drawn once as the drama background
					Image bg = Image.createImage(240, 320);
					Graphics g = bg.getGraphics();
					scene.owner.drawIntro(g);
					// The drama gets NPC_STATE, the current state, as its first argument, along
					// with the heroes, the chosen scene sprite, the direction, the scene owner and
					// the background.
					drama = new DramaScene(state,
							players, scene.sprites[id], direction,
							scene.owner, bg);
					state = GameCanvas.DRAMA_STATE;
				}

				break;
			case DRAMA_STATE:
				if (!drama.ended){
					// Update result 2 marks the drama ended. The close then waits for a paint to
					// set closePending.
					if (drama.update() == 2) drama.ended = true;
				}
				if (drama.closePending) changeState(drama.nextState);
				break;
		}
	}

	/**
	 * Fixed 80 ms tick: a tick that takes 30 ms sleeps 50, and one over 80 ms skips the sleep.
	 * While paused the loop still sleeps but does no update or repaint. Only an
	 * InterruptedException ends it.
	 */
	public final void run(){
		try{
			while (true){
				long tickStart = System.currentTimeMillis();
				if (!paused){
					updateState();
					repaint();
				}
				long elapsed = System.currentTimeMillis() - tickStart;
				if (elapsed <= 80L)
					Thread.sleep(80L - elapsed);
			}
		}catch (InterruptedException e){
			e.printStackTrace();
		}
	}

	/**
	 * The loading screen exists before the loader starts, so LOADING_STATE has something to paint.
	 * Creating the LevelLoader releases the current stage at once. changeState turns
	 * LOAD_GAME_STATE into LOADING_STATE only from MENU_STATE or GAME_MENU_STATE.
	 */
	public final void loadLevel(int mode, int id){

		loadTask = new LevelLoader(this, mode, this, id);
		loadingScreen = new LoadingScreen();
		loadingScreen.showTip();
		loadTask.start();
		changeState(GameCanvas.LOAD_GAME_STATE);
	}

	/**
	 * Format is an int count followed by that many writeUTF strings. On an exception the result is
	 * null if the array was never allocated; otherwise unread entries stay null.
	 */
	public static final String[] unpackStrings(byte[] buf){

		ByteArrayInputStream stream = new ByteArrayInputStream(buf);
		DataInputStream input = new DataInputStream(stream);
		String[] strings = null;
		try{
			int valCount = input.readInt();
			strings = new String[valCount];
			for (int i = 0; i < valCount; i++){
				strings[i] = input.readUTF();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return strings;
	}

	/**
	 * Writes the format unpackStrings reads. If a write fails, the returned bytes hold only what
	 * was written before the failure.
	 */
	public static final byte[] packStrings(String[] values){

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(output);
		try{
			out.writeInt(values.length);
			for (int i = 0; i < values.length; i++){
				out.writeUTF(values[i]);
			}
		}catch (Exception e){
			System.out.println(e.getMessage().concat("\u629b\u51fa\u5f02\u5e38  "));
		}
		byte[] buf = output.toByteArray();
		try{
			output.close();
			out.close();
		}catch (Exception e){
			System.out.println(e.getMessage().concat("\u5173\u95ed\u7559\u9519\u8bef  packmessage!"));
		}
		return buf;
	}

	/**
	 * Field order must match LevelLoader.loadSaved exactly. The order is: storyMarker, stage id,
	 * hero slot count, and then for each slot a 0/1 presence flag. A present hero is followed by
	 * type, the six base stats in this order, level, exp, attribute points, facing, x, y, active, its
	 * equipment and its effect types. Equipment is a count, then per slot a flag and a prop id.
	 * Inventories come last: each is a count and prop ids, with an extra count after each id only
	 * in inventory 1. stage and players must be non-null.
	 */
	public final byte[] saveState(){

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(output);
		try{
			// storyMarker must be non-null here; the constructor and a new game always set it.
			out.writeInt(storyMarker.intValue());
			out.writeInt(stage.stageId);
			System.out.println("cstms.ID  " + stage.stageId);
			int heroCount = players.length;
			out.writeInt(heroCount);
			for (int i = 0; i < heroCount; i++){
				if (players[i] == null){
					out.writeInt(0);
				}else{
					out.writeInt(1);
					HeroSprite player = players[i];
					out.writeInt(player.type);
					out.writeInt(player.baseAttack);
					out.writeInt(player.baseDefense);
					out.writeInt(player.baseMagicDefense);
					out.writeInt(player.baseMana);
					out.writeInt(player.baseMagic);
					out.writeInt(player.baseHealth);
					out.writeInt(player.level);
					out.writeInt(player.exp);
					out.writeInt(player.attributePoints);
					out.writeInt(player.facing);
					out.writeInt(player.posX);
					out.writeInt(player.posY);
					out.writeBoolean(player.active);
					out.writeInt(player.equipment.length);
					for (int k = 0; k < player.equipment.length; k++){
						if (player.equipment[k] == null){
							out.writeInt(0);
						}else{
							out.writeInt(1);
							out.writeInt(player.equipment[k].propId);
						}
					}
					// Effects are saved by type only, and the loader rebuilds their sheets from
					// the type.
					out.writeInt(player.effects.size());
					for (int k = 0; k < player.effects.size(); k++){
						out
								.writeInt(((SpriteEffect) player.effects
										.elementAt(k)).effectType);
					}

				}
			}
			int inventoryCount = GameUtils.inventories.length;
			out.writeInt(inventoryCount);
			for (int i = 0; i < inventoryCount; i++){
				Vector inventory = GameUtils.inventories[i];
				int itemCount = inventory.size();
				out.writeInt(itemCount);
				for (int k = 0; k < itemCount; k++){
					Prop p = (Prop) inventory.elementAt(k);
					out.writeInt(p.propId);
					// Only inventory 1 keeps quantities; items in the other inventories come back
					// with whatever quantity Prop gives them.
					if (i == 1) out.writeInt(p.quantity);
				}
			}

		}catch (IOException e){
			System.out.println(e.getMessage().concat("\u5199\u5165\u5f02\u5e38\uff01"));
		}
		byte[] buf = output.toByteArray();
		try{
			output.close();
			out.close();
		}catch (Exception e){
			System.out.println(e.getMessage().concat("\u5173\u95ed\u7559\u9519\u8bef  packmessage!"));
		}
		return buf;
	}

	/**
	 * Pauses updates and painting. The background music is stopped only when it is STARTED, and
	 * any exception from the player is ignored.
	 */
	protected final void hideNotify(){
		paused = true;
		if (GameUtils.bgmPlayer != null){
			try{
				if (GameUtils.bgmPlayer.getState() == Player.STARTED){
					GameUtils.bgmPlayer.stop();
				}
			}catch (Exception e){
			}
		}
	}

	/**
	 * Starts the music even if it was not playing when the canvas was hidden; exceptions are
	 * ignored.
	 */
	protected final void showNotify(){
		paused = false;
		if (GameUtils.bgmPlayer != null){
			try{
				GameUtils.bgmPlayer.start();
			}catch (Exception e){}
		}
	}
}
