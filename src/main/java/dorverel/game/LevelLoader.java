/*
 * Builds a stage with its heroes, props, enemies, NPCs, dramas and exits from text resources on
 * its own thread, then calls changeState on the canvas. In PLAY_STATE mode run does one numbered
 * step per pass: step 0 reads the stage table, steps 1 to 9 build the parts, and step 10 finishes.
 * In LOAD_GAME_STATE mode loadSaved rebuilds the whole session from a save record in one pass. The
 * sub-loaders share game.cache so a sheet used by several objects, enemies or NPCs is decoded once
 * per load.
 */
package dorverel.game;

import dorverel.Tools.GameUtils;
import app.game.customs.GameStage;
import dorverel.textio.LayoutData;
import dorverel.textio.PropertyTable;
import dorverel.textio.ResourceReader;
import dorverel.textio.SaveSlots;
import game.prop.Prop;
import app.sprite.ChaserSprite;
import app.sprite.EffectSprite;
import app.sprite.HeroSprite;
import app.sprite.PlayerSprite;
import app.sprite.SpriteEffect;
import app.sprite.SpriteSheet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Each instance runs one load; start launches the thread that runs it.
 */
final class LevelLoader
  implements Runnable
{
  /**
   * PLAY_STATE for a new stage or LOAD_GAME_STATE for a saved game; in play mode it is also the
   * state passed to changeState at the end.
   */
  int mode;
  PropertyTable stageData;
  /**
   * Index of the next play-mode step, incremented after every loop pass.
   */
  int step;
  /**
   * In LOAD_GAME_STATE mode this field holds the save slot index, not a stage id.
   */
  boolean running; int stageId;
  /**
   * Every caller in this code passes the same canvas for game and canvas.
   */
  GameCanvas canvas;
  private final GameCanvas game;
  
  /**
   * The current stage is released at construction, before start. game.stage therefore stays null
   * until step 1, which is why the canvas null-checks stage.
   */
  public LevelLoader(GameCanvas game, int mode, GameCanvas canvas, int stageId)
  {
    this.game = game;
    this.step = 0;
    this.running = true;
    this.stageId = 0;this.mode = mode;
    this.canvas = canvas;
    this.stageId = stageId;
    if (game.stage != null) {
      game.stage.release();
      game.stage = null;
      System.gc();
    }
  }
  
  /**
   * Each call starts a new thread from step 0.
   */
  public final void start()
  {
    this.step = 0;
    this.running = true;
    new Thread(this).start();
  }
  
  // a new stage is loaded one step per tick; mode 7 restores a saved game
  public final void run() {
    while (this.running) {
      switch (this.mode) {
      case GameCanvas.PLAY_STATE: 
        switch (this.step) {
        // Step 0 reads the stage table; for example id 3 reads c_3.txt. The cache is created if no
        // earlier load left one.
        case 0: 
          String path = "/dorverel/game/customs/c_" + this.stageId + ".txt";
          this.stageData = new PropertyTable(path);
          if (this.game.cache == null) {
            this.game.cache = new Hashtable();
          }
          break;
        // The new stage is stored in game.stage; PLAY_STATE paints it after the final changeState.
        case 1: 
          int levelMin = this.stageData.getInt("enLevelMin");
          int levelMax = this.stageData.getInt("enLevelMax");
          int propId = this.stageData.getInt("getpropID");
          this.game.stage = new GameStage(levelMin, levelMax, this.canvas, 
            this.stageId, 
            propId);
          this.game.stage.name = this.stageData.getString("name");
          
          System.out.println("one is end#");
          break; case 2: 
          System.out.println("============two is reok");
          String mapUrl = this.stageData.getString("mapurl");
          
          // The map layers come from the table's "mapurl".
          this.game.stage.loadLayers(mapUrl);
          System.out.println("two is end#");
          break;
        case 3: 
          // A hero is built only when none exists, as on a new game or after the session was
          // dropped. On stage changes the existing heroes, with their stats, carry over.
          if ((this.game.players == null) || (this.game.players[0] == null)) {
            this.game.players = new HeroSprite[2];
            PropertyTable heroData = new PropertyTable(GameUtils.formatNpcText(0));
            
            // Above 1 the plain hero sheet is used. Otherwise the "G" sheet is used, and the plain
            // sheet and its frame set are kept as altSheet and sheetIdx.
            if (this.game.storyMarker.intValue() > 1) {
              SpriteSheet sheet = new SpriteSheet(heroData.getString("dt"), heroData.getString("im"));
              this.game.players[0] = new HeroSprite(sheet, heroData, 0, true, 0, 0, heroData.getInt("ic"));
              
              this.game.players[0].altSheet = null;
            }
            else {
              SpriteSheet sheet = new SpriteSheet(heroData.getString("dtG"), heroData.getString("imG"));
              
              this.game.players[0] = new HeroSprite(sheet, heroData, 0, true, 0, 0, heroData.getInt("icG"));
              
              this.game.players[0].altSheet = new SpriteSheet(heroData.getString("dt"), heroData.getString("im"));
              this.game.players[0].sheetIdx = heroData.getInt("ic");
            }
            // Types 1, 2 and 5 load "sd_<type>.c" sheets and other types get a null sheet. With
            // startEffectTypes {0, 1, 2}, type 0 has no sheet and types 1 and 2 load sd_1.c and
            // sd_2.c.
            for (int i = 0; i < this.game.startEffectTypes.length; i++) {
              SpriteSheet effectSheet = null;
              if ((this.game.startEffectTypes[i] == 1) || (this.game.startEffectTypes[i] == 5) || (this.game.startEffectTypes[i] == 2))
              {
                effectSheet = new SpriteSheet("/dorverel/game/sprite/data/sd_" + this.game.startEffectTypes[i] + ".c", new Image[0]);
              }
              SpriteEffect effect = new SpriteEffect(effectSheet, null, 0, true);
              effect.effectType = this.game.startEffectTypes[i];
              this.game.players[0].effects.addElement(effect);
            }
          }
          // heroEntry set by the caller, from a tile or an NPC exit, overrides the stage's
          // "point". Both hold x, y, action and facing. It is cleared afterwards, so the next load
          // falls back to "point".
          if (GameUtils.heroEntry != null) {
            this.game.players[0].setPosition(GameUtils.heroEntry[0], GameUtils.heroEntry[1]);
            this.game.players[0].setAction((short)GameUtils.heroEntry[2], GameUtils.heroEntry[3]);
          }
          else {
            // "point" holds four space-separated ints in the same x, y, action, facing order.
            GameUtils.heroEntry = GameUtils.splitInts(this.stageData.getString("point"), ' ');
            this.game.players[0].setPosition(GameUtils.heroEntry[0], GameUtils.heroEntry[1]);
            this.game.players[0].setAction((short)GameUtils.heroEntry[2], GameUtils.heroEntry[3]);
          }
          // The heroes are handed to the stage and hero 0 becomes the sprite tracked by the stage
          // layers.
          this.game.stage.setCharacters(this.game.players);
          this.game.stage.layers.sprite = this.game.players[0];
          this.game.stage.layers.sprite = this.game.players[0];
          GameUtils.heroEntry = null;
          System.out.println("three is end#");
          
          break; case 4: 
          loadObjects(this.stageData.getString("gar"));
          System.out.println("four is end#");
          break; case 5: 
          if (GameUtils.inventories == null) {
            GameUtils.inventories = new Vector[3];
            for (int k = 0; k < GameUtils.inventories.length; k++) {
              GameUtils.inventories[k] = new Vector(0, 1);
            }
            PropertyTable propTable = new PropertyTable("/dorverel/game/propData/prop.txt");
            for (int k = 0; k < this.game.startPropIds.length; k++) {
              Prop prop = new Prop(propTable, this.game.startPropIds[k]);
              GameUtils.addItem(prop);
            }
            propTable.clear();
          }
          System.out.println("five is end#");
          
          break; case 6: 
          loadEnemies(this.stageData.getString("enemy"));
          System.out.println("six is end#");
          break; case 7: 
          loadNpcs(this.stageData.getString("npc"));
          System.out.println("seven is end#");
          break; case 8: 
          loadDramas(this.stageData.getString("Drama"));
          System.out.println("eit is end#");
          break; case 9: 
          loadExits(this.stageData.getString("exit"));
          System.out.println("9 is end#");
          break; case 10: 
          this.game.cache.clear();
          this.game.cache = null;
          this.game.cache = new Hashtable();
          
          this.step = 0;
          // With mode PLAY_STATE this moves the canvas from LOADING_STATE to PLAY_STATE.
          this.game.changeState(this.mode);
          this.running = false;
          System.out.println("10 is end#");
        }
        break;
      case GameCanvas.LOAD_GAME_STATE: 
        // loadSaved sets running to false on both success and failure, so the loop makes a single
        // pass in this mode.
        loadSaved(this.stageId);
      }
      try
      {
        // Each pass sleeps 50 ms, so a new-stage load of eleven passes takes at least about 550
        // ms.
        this.step += 1;
        Thread.sleep(50L);
      } catch (Exception e) {
        System.out.println(e.getMessage().concat(" load Thread Is error !!"));
      }
    }
  }
  
  /**
   * The record is read from SaveSlots.keys[stageId] and must match saveState field for field. The
   * current stage and heroes are dropped first.
   */
  public final void loadSaved(int id)
  {
    if (this.game.stage != null) {
      this.game.stage.release();
      this.game.stage = null;
    }
    
    if (this.game.players != null)
      this.game.players = null;
    byte[] data = GameCanvas.storage.read(SaveSlots.keys[this.stageId]);
    ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
    DataInputStream input = new DataInputStream(byteStream);
    if (this.game.cache == null) {
      this.game.cache = new Hashtable();
    }
    try {
      // The story marker is read first because the hero sheet choice below depends on it.
      this.game.storyMarker = new Integer(input.readInt());
      
      int savedStageId = input.readInt();
      String path = "/dorverel/game/customs/c_" + savedStageId + ".txt";
      this.stageData = new PropertyTable(path);
      int levelMin = this.stageData.getInt("enLevelMin");
      int levelMax = this.stageData.getInt("enLevelMax");
      int propId = this.stageData.getInt("getpropID");
      // The stage is rebuilt from the saved stage id as steps 0 to 2 do.
      this.game.stage = new GameStage(levelMin, levelMax, this.canvas, savedStageId, propId);
      this.game.stage.name = this.stageData.getString("name");
      String mapUrl = this.stageData.getString("mapurl");
      this.game.stage.loadLayers(mapUrl);
      
      int heroCount = input.readInt();
      
      // The hero array is sized from the saved count.
      this.game.players = new HeroSprite[heroCount];
      
      for (int i = 0; i < heroCount; i++) {
        if (input.readInt() == 0) {
          this.game.players[i] = null;
        } else {
          int heroType = input.readInt();
          // Type 0 uses NPC text 0 with the same sheet choice as step 3, and type 1 uses NPC text
          // 1 with its plain sheet.
          if (heroType == 0) {
            PropertyTable heroData = new PropertyTable(GameUtils.formatNpcText(0));
            if (this.game.storyMarker.intValue() > 1) {
              SpriteSheet sheet = new SpriteSheet(heroData.getString("dt"), heroData.getString("im"));
              this.game.players[i] = new HeroSprite(sheet, heroData, 0, true, 0, 0, heroData.getInt("ic"));
            }
            else
            {
              SpriteSheet sheet = new SpriteSheet(heroData.getString("dtG"), heroData.getString("imG"));
              this.game.players[i] = new HeroSprite(sheet, heroData, 0, true, 0, 0, heroData.getInt("icG"));
              this.game.players[i].altSheet = new SpriteSheet(heroData.getString("dt"), heroData.getString("im"));
              this.game.players[i].sheetIdx = heroData.getInt("ic");
            }
          }
          else if (heroType == 1) {
            PropertyTable heroData = new PropertyTable(GameUtils.formatNpcText(1));
            
            SpriteSheet sheet = new SpriteSheet(heroData.getString("dt"), heroData.getString("im"));
            this.game.players[i] = new HeroSprite(sheet, heroData, 0, true, 1, 0, heroData.getInt("ic"));
          }
          
          // These reads follow saveState's write order: attack, defense, magic defense, mana,
          // magic, health. Changing either side needs the same change on the other.
          this.game.players[i].baseAttack = input.readInt();
          this.game.players[i].baseDefense = input.readInt();
          this.game.players[i].baseMagicDefense = input.readInt();
          this.game.players[i].baseMana = input.readInt();
          this.game.players[i].baseMagic = input.readInt();
          this.game.players[i].baseHealth = input.readInt();
          this.game.players[i].level = input.readInt();
          this.game.players[i].exp = input.readInt();
          
          this.game.players[i].attributePoints = input.readInt();
          this.game.players[i].facing = input.readInt();
          this.game.players[i].posX = input.readInt();
          this.game.players[i].posY = input.readInt();
          this.game.players[i].active = input.readBoolean();
          // The restored hero is set to action 0 in its saved facing.
          this.game.players[i].setAction((short)0, this.game.players[i].facing);
          
          HeroSprite hero = this.game.players[i];
          int equipCount = input.readInt();
          
          hero.equipment = new Prop[equipCount];
          
          for (int k = 0; k < equipCount; k++) {
            if (input.readInt() == 0) {
              hero.equipment[k] = null;
            } else {
              int equipId = input.readInt();
              
              // Each equipped slot builds its Prop from prop.txt and clears the table afterwards.
              PropertyTable propTable = new PropertyTable("/dorverel/game/propData/prop.txt");
              hero.equipment[k] = new Prop(propTable, equipId);
              propTable.clear();
            }
          }
          
          int effectCount = input.readInt();
          System.out.println("len1 ====   " + effectCount);
          for (int k = 0; k < effectCount; k++)
          {
            int effectType = input.readInt();
            SpriteSheet effectSheet = null;
            // Effects are rebuilt as in step 3, with sheets only for types 1, 2 and 5.
            if ((effectType == 1) || (effectType == 5) || (effectType == 2))
            {
              effectSheet = new SpriteSheet("/dorverel/game/sprite/data/sd_" + effectType + ".c", new Image[0]);
            }
            SpriteEffect effect = new SpriteEffect(effectSheet, null, 0, true);
            effect.effectType = effectType;
            
            this.game.players[i].effects.addElement(effect);
          }
          System.gc();
        } }
      this.game.stage.setCharacters(this.game.players);
      this.game.stage.layers.sprite = this.game.players[0];
      this.game.stage.layers.sprite = this.game.players[0];
      // heroEntry is cleared so the saved posX and posY stand.
      GameUtils.heroEntry = null;
      
      int inventoryCount = input.readInt();
      
      // Saved inventories replace any present, and only inventory 1 reads a quantity after each
      // id.
      GameUtils.inventories = new Vector[inventoryCount];
      PropertyTable propTable = new PropertyTable("/dorverel/game/propData/prop.txt");
      for (int i = 0; i < inventoryCount; i++) {
        GameUtils.inventories[i] = new Vector();
        int itemCount = input.readInt();
        for (int k = 0; k < itemCount; k++) {
          int itemId = input.readInt();
          Prop prop = new Prop(propTable, itemId);
          if (i == 1) {
            prop.quantity = input.readInt();
          }
          
          GameUtils.inventories[i].addElement(prop);
        } }
      propTable.clear();
      // NPCs, enemies, objects, dramas and exits are then built from the stage table, as steps 4
      // and 6 to 9 do.
      loadNpcs(this.stageData.getString("npc"));
      
      loadEnemies(this.stageData.getString("enemy"));
      loadObjects(this.stageData.getString("gar"));
      
      loadDramas(this.stageData.getString("Drama"));
      loadExits(this.stageData.getString("exit"));
      this.running = false;
      this.game.cache = new Hashtable();
      
      // Called from LOADING_STATE, this switches the canvas to play.
      this.game.changeState(GameCanvas.PLAY_STATE);
      this.step = 0;
      System.gc();
    }
    catch (Exception e) {
      // Any exception stops the loader after printing a message; changeState is not called, so the
      // canvas stays in LOADING_STATE.
      this.running = false;
      System.out.println(String.valueOf(e.getMessage()).concat("load game is  error!"));
    }
    
    System.out.println(Runtime.getRuntime().freeMemory());
    System.gc();
  }
  
  /**
   * The text "null" means the stage has no exits. The seven tile images from "/dk.c" are loaded
   * only if the stage has none yet, and the grid is parsed from space-separated ints.
   */
  private void loadExits(String value) {
    if (!value.equals("null")) {
      if (this.game.stage.tileImages == null) {
        ResourceReader reader = new ResourceReader();
        
        this.game.stage.tileImages = new Image[7];
        reader.loadImages(this.game.stage.tileImages, "/dk.c", 0, this.game.stage.tileImages.length);
      }
      int[][] grid = GameUtils.parseGrid(value, ' ');
      this.game.stage.buildTileLayers(grid);
    }
    
    System.gc();
  }
  
  /**
   * The value lists space-separated object ids. Each "gar_<id>" line holds image key, frame key,
   * offset path, placement count, one unread field, then four ints per placement: direction,
   * layer, x, y. For a count of 2, fields 5 to 8 and 9 to 12 are read.
   */
  private void loadObjects(String value) {
    if (!value.equals("null"))
    {
      Vector ids = GameUtils.splitString(value, ' ');
      for (int i = 0; i < ids.size(); i++) {
        String objectId = (String)ids.elementAt(i);
        String line = this.stageData.getString("gar_" + objectId);
        Vector fields = GameUtils.splitString(line, ' ');
        String imageKey = (String)fields.elementAt(0);
        String frameKey = (String)fields.elementAt(1);
        String offsetPath = (String)fields.elementAt(2);
        int[][] offsets = new ResourceReader().readMatrix(1, offsetPath);
        SpriteSheet sheet = null;
        
        // sprite images and frame data are shared through the canvas cache
        if ((this.game.cache.containsKey(imageKey)) && (this.game.cache.containsKey(frameKey))) {
          Image[] images = (Image[])this.game.cache.get(imageKey);
          int[][][][] frames = (int[][][][])this.game.cache.get(frameKey);
          sheet = new SpriteSheet(frames, images);
        }
        else if (this.game.cache.containsKey(imageKey)) {
          Image[] images = (Image[])this.game.cache.get(imageKey);
          sheet = new SpriteSheet(frameKey, images);
          this.game.cache.put(frameKey, sheet.frames);
        }
        else if (this.game.cache.containsKey(frameKey)) {
          int[][][][] frames = (int[][][][])this.game.cache.get(frameKey);
          sheet = new SpriteSheet(frames, imageKey);
          this.game.cache.put(imageKey, sheet.images);
        }
        else
        {
          sheet = new SpriteSheet(frameKey, imageKey);
          // Object "4" is scaled only when its sheet is built fresh. The scaled images are then
          // cached, so later objects sharing that image key reuse them.
          if (objectId.equals("4")) {
            sheet.scaleImages(85);
          }
          this.game.cache.put(imageKey, sheet.images);
          this.game.cache.put(frameKey, sheet.frames);
        }
        
        int count = Integer.parseInt((String)fields.elementAt(3));
        int[][] placements = new int[count][4];
        for (int row = 0; row < placements.length; row++) {
          for (int col = 0; col < placements[row].length; col++) {
            placements[row][col] = Integer.parseInt((String)fields.elementAt(row * 4 + col + 5));
          }
        }
        for (int j = 0; j < placements.length; j++) {
          EffectSprite sprite = new EffectSprite(sheet, 0, true);
          // The placement's first value picks both the offset row and the direction.
          sprite.setOffset(offsets[placements[j][0]]);
          sprite.setDirection(placements[j][0]);
          sprite.setPosition(placements[j][2], placements[j][3]);
          int layer = placements[j][1];
          this.game.stage.addWidget(layer, sprite);
        }
      }
    }
    System.gc();
  }
  
  /**
   * value indexes GameUtils enemySpawns. Each enemy row holds id, facing, spawn x, spawn y and a
   * four-value bound. Unlike NPC data, enemy data tables are cached by path.
   */
  private void loadEnemies(String value) {
    if (!value.equals("null"))
    {
      // The value is an index into the enemySpawns table. Rows hold id, facing, x, y and four
      // bound values.
      int[][] spawns = new GameUtils().enemySpawns[Integer.parseInt(value)];
      
      // the last row holds the stage ids, not an enemy
      for (int i = 0; i < spawns.length - 1; i++) {
        int enemyId = spawns[i][0];
        
        String dataPath = GameUtils.formatNpcText(enemyId);
        PropertyTable enemyData = null;
        // Enemy tables are cached by path, so repeated enemy ids in one load share one table.
        if (this.game.cache.containsKey(dataPath)) {
          enemyData = (PropertyTable)this.game.cache.get(dataPath);
        } else {
          enemyData = new PropertyTable(dataPath);
          this.game.cache.put(dataPath, enemyData);
        }
        String frameKey = enemyData.getString("dt");
        String imageKey = enemyData.getString("im");
        SpriteSheet sheet = null;
        
        if ((this.game.cache.containsKey(frameKey)) && (this.game.cache.containsKey(imageKey))) {
          Image[] images = (Image[])this.game.cache.get(imageKey);
          int[][][][] frames = (int[][][][])this.game.cache.get(frameKey);
          sheet = new SpriteSheet(frames, images);
        }
        else if (this.game.cache.containsKey(frameKey)) {
          int[][][][] frames = (int[][][][])this.game.cache.get(frameKey);
          sheet = new SpriteSheet(frames, imageKey);
          this.game.cache.put(imageKey, sheet.images);
        }
        else if (this.game.cache.containsKey(imageKey)) {
          Image[] images = (Image[])this.game.cache.get(imageKey);
          sheet = new SpriteSheet(frameKey, images);
          this.game.cache.put(frameKey, sheet.frames);
        }
        else
        {
          sheet = new SpriteSheet(frameKey, imageKey);
          this.game.cache.put(frameKey, sheet.frames);
          this.game.cache.put(imageKey, sheet.images);
        }
        // The first sheet loaded for an enemy id stays in stage.resources; later ones do not
        // replace it.
        if (!this.game.stage.resources.containsKey(String.valueOf(enemyId))) {
          this.game.stage.resources.put(String.valueOf(enemyId), sheet);
        }
        
        // The row index i is passed to each enemy.
        ChaserSprite enemy = new ChaserSprite(sheet, enemyData, 0, true, 2, i);
        enemy.setAction((short)1, spawns[i][1]);
        
        enemy.setSpawn(spawns[i][2], spawns[i][3], spawns[i][1]);
        
        enemy.setBounds(new int[] { spawns[i][4], spawns[i][5], spawns[i][6], spawns[i][7] });
        this.game.stage.addEffect(enemy);
      }
      
      // The last row is kept as stage.params.
      this.game.stage.params = spawns[(spawns.length - 1)];
    }
    
    System.gc();
  }
  
  /**
   * Drama ids already in stage.entries reuse their LayoutData. Others are parsed from the
   * tab-separated drama.txt line for that id. The fields are table path, cell-matrix path, two
   * ints that are parsed but not kept, label, then xs, ys, sizes and offsets as '|' lists; "null"
   * leaves a list unset. A "Drama" value of "null" clears any previous entries.
   */
  private void loadDramas(String value) {
    if (!value.equals("null"))
    {
      int[] dramaIds = GameUtils.splitInts(value, ' ');
      PropertyTable allDramaTable = new PropertyTable("/dorverel/drama/drama.txt");
      Hashtable entries = new Hashtable();
      for (int i = 0; i < dramaIds.length; i++) {
        // A drama already on the stage keeps its existing LayoutData instead of being parsed
        // again.
        if ((this.game.stage.entries != null) && (this.game.stage.entries.containsKey(new Integer(dramaIds[i])))) {
          entries.put(new Integer(dramaIds[i]), this.game.stage.entries.get(new Integer(dramaIds[i])));
        }
        else {
          String line = allDramaTable.getString(String.valueOf(dramaIds[i]));
          Vector fields = GameUtils.splitString(line, '\t');
          System.out.println(fields.size());
          LayoutData dramaData = new LayoutData();
          
          String tablePath = (String)fields.elementAt(0);
          PropertyTable table = new PropertyTable(tablePath);
          dramaData.table = table;
          String cellsPath = (String)fields.elementAt(1);
          ResourceReader reader = new ResourceReader();
          int[][] cells = reader.readMatrix(1, cellsPath);
          dramaData.cells = cells;
          
          Integer.parseInt((String)fields.elementAt(3));
          
          Integer.parseInt((String)fields.elementAt(2));
          
          String markerText = (String)fields.elementAt(4);
          dramaData.marker = Integer.valueOf(markerText);
          
          String characterIdsText = (String)fields.elementAt(5);
          if (!characterIdsText.equals("null"))
          {
            dramaData.characterIds = GameUtils.splitInts(characterIdsText, '|');
          }
          
          String spriteIdsText = (String)fields.elementAt(6);
          if (!spriteIdsText.equals("null"))
          {
            dramaData.spriteIds = GameUtils.splitInts(spriteIdsText, '|');
          }
          String effectIdsText = (String)fields.elementAt(7);
          if (!effectIdsText.equals("null"))
          {
            dramaData.effectIds = GameUtils.splitInts(effectIdsText, '|');
          }
          String areaText = (String)fields.elementAt(8);
          if (!areaText.equals("null"))
          {
            dramaData.area = GameUtils.splitInts(areaText, '|');
          }
          
          entries.put(new Integer(dramaIds[i]), dramaData);
        }
      }
      
      // The new table replaces the stage's entries, so dramas not listed in this value are
      // dropped.
      this.game.stage.setEntries(entries);
    } else if (this.game.stage.entries != null) {
      this.game.stage.entries.clear();
      this.game.stage.entries = null;
    }
    System.gc();
  }
  
  /**
   * The value lists space-separated NPC ids. Each "npc_<id>" stage line is a grid with one row per
   * NPC: facing, action, a flag passed as a boolean when above 0, x, y and talk id.
   */
  private void loadNpcs(String value) {
    if (!value.equals("null"))
    {
      int[] npcIds = GameUtils.splitInts(value, ' ');
      int n = npcIds.length;
      
      int index = 0;
      
      for (int k = 0; k < n; k++) {
        String key = "npc_" + npcIds[k];
        String dataPath = GameUtils.formatNpcText(npcIds[k]);
        PropertyTable npcData = null;
        
        // NPC tables are taken from the cache when present, but new ones are not added to it.
        if (this.game.cache.containsKey(dataPath)) {
          npcData = (PropertyTable)this.game.cache.get(dataPath);
        }
        else {
          npcData = new PropertyTable(dataPath);
        }
        
        String frameKey = npcData.getString("dt");
        String imageKey = npcData.getString("im");
        SpriteSheet sheet = null;
        if ((this.game.cache.containsKey(frameKey)) && (this.game.cache.containsKey(imageKey))) {
          Image[] images = (Image[])this.game.cache.get(imageKey);
          int[][][][] frames = (int[][][][])this.game.cache.get(frameKey);
          sheet = new SpriteSheet(frames, images);
        }
        else if (this.game.cache.containsKey(frameKey)) {
          int[][][][] frames = (int[][][][])this.game.cache.get(frameKey);
          sheet = new SpriteSheet(frames, imageKey);
          this.game.cache.put(imageKey, sheet.images);
        }
        else if (this.game.cache.containsKey(imageKey)) {
          Image[] images = (Image[])this.game.cache.get(imageKey);
          sheet = new SpriteSheet(frameKey, images);
          this.game.cache.put(frameKey, sheet.frames);
        }
        else
        {
          sheet = new SpriteSheet(frameKey, imageKey);
          this.game.cache.put(frameKey, sheet.frames);
          this.game.cache.put(imageKey, sheet.images);
        }
        
        String placementText = this.stageData.getString(key);
        int[][] placements = GameUtils.parseGrid(placementText, ' ');
        
        for (int i = 0; i < placements.length; i++) {
          PlayerSprite npcSprite = new PlayerSprite(sheet, npcData, 0, placements[i][2] > 0, 3, index, placements[i][0]);
          
          npcSprite.setAction((short)placements[i][1], placements[i][0]);
          
          npcSprite.setPosition(placements[i][3], placements[i][4]);
          
          npcSprite.talkId = placements[i][5];
          this.game.stage.addSprite(npcSprite);
          // index runs across all ids, so each NPC gets a distinct number. Ids with 2 and 3
          // placements get 0 to 1 and 2 to 4.
          index++;
        }
      }
    }
    System.gc();
  }
}
