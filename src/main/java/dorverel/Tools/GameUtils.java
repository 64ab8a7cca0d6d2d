/*
 * Holds the game's shared static state and helpers: a random source, one background-music player
 * with its volume, a three-column item inventory with a capacity and a coin count, preloaded icons
 * and fonts, and instance tables for enemy placement and item drops. addItem, removeItem and
 * containsItemId share one column mapping: types 0 to 5 go in column 0, stacking type 6 in column
 * 1, and type 7 in column 2. rollDrop reads the drop tables through an instance, while the sound,
 * parsing, sorting and drawing helpers are static, and drawPanel and tileFill reset the clip to a
 * 240x320 screen. inventories must hold three Vectors before any item method runs.
 */
package dorverel.Tools;

import dorverel.textio.PropertyTable;
import dorverel.textio.ResourceReader;
import game.prop.Prop;
import app.sprite.CombatSprite;
import app.sprite.Sprite;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameUtils {
    public static Random random= new Random();
    /**
     * The one current music player, or null when none is loaded; playMidi replaces it and
     * stopMusic releases it and sets it back to null.
     */
    public static Player bgmPlayer;
    /**
     * playMidi multiplies this by 5 for VolumeControl.setLevel, so 0..20 spans the 0..100 level
     * range; the default -1 gives -5, which VolumeControl clamps to 0.
     */
    public static int volume=-1;
    public static int[] heroEntry;
    public static Image[] iconImages;
    /**
     * Instance table made of groups; each full row holds eight numbers in the order id, frame, x0,
     * y0, x1, y1, centre x, centre y. Each group ends with a shorter row whose values all appear
     * in that group's first column, such as {2,8} closing the first group.
     */
    public int[][][] enemySpawns={
    		//任务目标0,任务id，所在帧x0,y0,x1,y1,中心x,y
    		{
                {2,1,24,173,10,84,37,174}, 
                {8,0,99,169,86,84,23,173},
                {2,2,51,392,17,382,169,20},
                {2,3,389,98,290,84,207,33},
                {2,0,260,296,240,227,41,165},
                {8,2,647,104,545,89,249,38},
                {2,3,444,227,381,220,244,22},
                {2,2,398,307,381,285,244,45},
                {2,2,384,440,374,425,209,33},
                {8,1,692,217,672,166,50,148},
                {2,0,774,221,759,194,38,159},
                {2,1,687,387,671,357,45,130},
                {2,8}
            },
    		//任务目标1,任务id，所在帧x0,y0,x1,y1,中心x,y
            {
    			{8,1,38,449,24,410,34,97},
                {2,2,215,423,178,417,174,18},
                {8,0,431,417,418,403,33,106},
                {8,3,78,550,17,545,161,18},
                {2,2,365,553,262,542,202,22},
                {8,2,170,494,94,490,222,9},
                {2,8} 
            },
    		//任务目标2,任务id，所在帧x0,y0,x1,y1,中心x,y
            {
            	{18,2,59,105,14,100,103,17},
                {17,1,165,160,157,113,21,118},
                {18,0,309,121,308,93,15,72},
                {18,2,498,102,388,92,278,19},
                {18,3,479,152,402,143,180,20},
                {18,1,730,62,720,16,23,110},
                {17,2,869,49,780,31,181,36},
                {18,2,268,249,223,239,117,25},
                {18,3,461,266,361,261,244,15},
                {17,2,456,300,356,291,187,19},
                {17,1,642,237,635,218,17,53},
                {18,2,771,219,706,205,149,30},
                {17,0,885,235,874,198,26,162},
                {18,2,760,383,680,373,195,20},
                {17,0,597,406,588,370,15,59},
                {17,2,500,447,452,443,110,16},
                {17,0,388,437,384,411,15,54},
                {17,1,168,371,164,326,15,81},
                {18,3,173,419,84,415,177,13},
                {17,2,160,539,79,533,167,18},
                {18,0,317,596,315,532,15,125},
                {17,1,460,616,451,554,21,119},
                {17,3,568,600,496,594,154,16},
                {17,18},
            },
            //任务目标3,任务id，所在帧x0,y0,x1,y1,中心x,y
            {
            	{18,1,80,568,73,528,16,91},
                {17,3,304,571,221,560,194,21},
                {18,2,609,601,473,596,297,16},
                {17,3,752,571,640,565,232,15},
                {24,0,135,442,126,357,21,161},
                {25,2,70,382,0,368,208,28},
                {24,1,306,393,300,355,19,89},
                {24,2,461,435,376,426,197,21},
                {25,0,588,385,580,352,21,78},
                {25,2,737,370,649,362,177,25}, 
                {25,3,803,401,663,394,297,17},
                {25,1,884,244,871,201,32,126},
                {24,2,793,216,735,206,127,25},
                {24,2,688,243,580,235,247,20},
                {25,0,417,290,411,255,15,91},
                {24,1,226,227,219,189,17,83},
                {25,0,164,144,158,79,17,151},
                {24,2,487,145,419,140,147,15},
                {25,3,697,56,599,50,210,18},
                {24,1,860,60,853,28,14,74},
                {17,18,24,25},
            },
            //任务目标4,任务id，所在帧x0,y0,x1,y1,中心x,y
            {
            	{18,2,641,379,556,374,195,13},
                {17,1,479,314,472,292,16,73},
                {17,3,345,273,270,263,160,18},
                {17,0,170,126,164,68,12,179},
                {18,1,333,122,328,95,13,86},
                {18,2,578,194,515,189,143,11},
                {17,1,669,201,664,180,12,73},
                {17,0,792,184,785,103,16,128},
                {18,2,782,68,672,62,203,15},
                {17,18},
            },
          //任务目标5,任务id，所在帧x0,y0,x1,y1,中心x,y
            {
            	{19,0,133,512,127,445,16,154},
                {20,1,298,585,292,532,17,117},   
                {24,3,709,562,591,557,321,15},
                {20,0,825,439,817,347,18,176},
                {25,2,711,398,649,392,232,18},
                {20,1,516,327,510,244,15,211},
                {19,3,340,409,237,402,234,17},
                {25,0,478,270,468,211,21,114},
                {25,1,239,198,230,149,22,130},
                {24,2,401,191,345,181,118,22},
                {20,1,750,198,739,133,22,152},
                {19,20,24,25},
            },
            //任务目标6,任务id，所在帧x0,y0,x1,y1,中心x,y
            {
            	{19,1,154,75,147,46,19,242},
                {24,3,235,187,208,175,199,24},
                {25,0,263,471,256,241,17,254},
                {20,3,358,300,322,295,175,19},
                {24,2,204,378,0,380,232,15},
                {24,0,40,745,32,481,19,288},
                {19,1,198,464,191,454,20,288},
                {25,3,290,611,220,607,277,17},
                {20,0,430,555,423,415,15,164},
                {20,3,278,756,232,749,263,19},
                {19,20,24,25},
            }, 
            //任务目标7,任务id，所在帧x0,y0,x1,y1,中心x,y
            {
            	{19,2,163,30,82,22,208,17},
                {20,1,210,120,202,38,18,226},
                {16,2,379,137,307,124,190,23},
                {24,0,28,355,21,269,18,188},
                {25,3,149,294,71,285,155,20},
                {20,1,315,379,302,311,24,168},
               
                {19,1,161,471,152,401,19,159},
                {24,2,361,577,277,267,220,19},
                {25,3,78,579,0,572,160,16},
                {25,1,38,710,28,660,24,142},
                {20,0,221,735,215,648,18,153},
                {20,2,457,722,292,715,205,17},
                {19,1,399,650,392,593,18,208},
                {19,20,24,25},
            }, 
          //任务目标8,任务id，所在帧x0,y0,x1,y1,中心x,y
            {
            	{19,2,51,109,36,100,115,21},
                {25,0,228,148,221,101,16,108},
                {24,2,323,255,269,213,145,25},
                {25,0,100,404,93,326,18,114},
                {19,1,263,331,256,323,18,117},
                {20,1,442,153,437,141,13,62},
                {25,0,527,293,520,239,18,120},
                {25,1,574,141,566,122,19,198},
                {24,2,623,98,535,94,106,14},
                {19,1,961,321,752,308,18,107},
                {20,2,592,399,498,388,110,20},
                {19,20,24,25},
            },    
            //任务目标9,任务id，所在帧x0,y0,x1,y1,中心x,y
            {
            	{19,3,90,119,38,114,177,13},
                {24,1,118,205,111,143,14,123},
                {25,2,90,293,50,286,131,14},
                {20,2,316,97,250,88,153,16},
                {19,0,310,160,302,106,18,130},
                {19,20,24,25},
            },
          //任务目标10,任务id，所在帧x0,y0,x1,y1,中心x,y
            {
            	{19,2,109,111,24,104,233,15},
                {24,2,115,160,32,148,246,23},
                {25,0,124,239,119,175,14,127},
                {20,1,297,222,288,132,18,178},
                {19,0,353,120,343,72,20,108},
                {19,20,24,25},
            },
          //任务目标11,任务id，所在帧x0,y0,x1,y1,中心x,y
            {
            	{24,3,92,112,37,105,155,16},
                {20,1,171,200,160,128,22,128},
                {19,2,291,135,208,128,160,16},
                {25,0,376,195,368,112,16,172},
                {19,1,40,278,32,207,16,129},
                {19,20,24,25},
            },
          //任务目标12,任务id，所在帧x0,y0,x1,y1,中心x,y
            {
            	{25,3,90,119,38,114,177,13},
                {20,1,118,205,111,143,14,123},
                {20,2,90,293,50,286,131,14},
                {19,2,316,97,250,88,153,16},
                {25,0,310,160,302,106,18,130},
                {19,3,334,276,275,365,132,17},
                {19,20,24,25},
            },
          //任务目标13,任务id，所在帧x0,y0,x1,y1,中心x,y
            {
            	{20,3,59,160,39,153,190,21},
                {24,2,358,128,226,120,175,22},
                {19,1,298,204,289,168,19,180},
                {25,0,111,276,105,181,13,142},
                {19,20,24,25},
            },
		};
    
   //道具索引,按掉落表和进度划分
    public int[][][] propIndexes={
    	{
    		{0,1},  
    		{8,9},
    		{16,17},
    		{24,25},
    		{33,34},
    		{41,42},
    		{49,50,56,57}
    	},
        {
    		{2,3,4,5},
    		{10,11,12,13},
    		{18,19,20,21},
    		{26,27,28,29,30},
    		{35,36,37,38},
    		{43,44,45,46},
    		{51,52,53,54,55,58,59,60,61,62}
        },
        {
        	{6,7},
        	{14,15},
        	{22,23},
        	{31,32},
        	{39,40},
        	{47,48},
        	{63,64},
        },
    };
   //道具掉落率
    public int[][][] propWeights={
    	{
    		{60,40},
    		{60,40},
    		{60,40},
    		{60,40},
    		{60,40},
    		{60,40},
    		{30,20,32,20},
    		},			//0
    	{
    		{40,30,20,10},  
    		{40,30,20,10},
    		{40,30,20,10},
    		{40,25,20,10,5},
    		{40,30,20,10},
    		{40,30,20,10},
    		{22,17,12,7,2,22,17,12,7,2}
    	},			//1
    	{
    		{97,3},
    		{97,3},
    		{80,20},
    		{80,20},
    		{80,20},
    		{80,20},
    		{97,3},
    	},
    };
     /**
      * The eight steps add up to 100, so a roll of 1..100 lands in band 0..7. Bands 0..6 pick the
      * matching row of propIndexes and propWeights, and band 7 (rolls 71..100) means no drop. In
      * those two tables each weight row has as many entries as its index row, and slot j of one
      * pairs with slot j of the other.
      */
     public int[] propSteps={5,5,10,10,10,10,20,30};	//进度
      
      
     //其他数据
    public static PropertyTable dataFile;

    static {
    	ResourceReader reader = new ResourceReader();
    	iconImages = new Image[11];
    	reader.loadImages(iconImages, "/dorverel/icon/k_icon.c", 0, iconImages.length);
    	dataFile = new PropertyTable("/orherData.txt");
    }
  //道具库，按道具类型分栏
    public static Vector[] inventories;
    
  //背包容量
    public static int inventoryCapacity=30; 
    
//金币
    public static int coins=1000;
    //字库
    public static final Font  smallFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL),
    largeFont= Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE);

    static {
    	// 预先读取字体度量
    	smallFont.getHeight();
    	smallFont.charWidth('大');
    	largeFont.getHeight();
    	largeFont.charWidth('大');
    }
    public static boolean disabled=false;
    //颜色表
    public static final int[][] colors={
    		{0xfbe7b5}, //0
    };
    public GameUtils(){
    	
    }
    /**
     * Searches only column 1 and returns true on the first propId match; an empty column yields
     * false.
     */
    public static final boolean containsItemId(int propId){
    	 Prop ele;
         for(int i=0,size=inventories[1].size();i<size;i++){
         	if((ele=(Prop)inventories[1].elementAt(i)).propId==propId) {
            	 return true;
             }
         }
         return false;
    }
    /**
     * Returns true when p was stored or stacked, and false when its column is full or its type is
     * outside 0..7. Capacity counts Vector elements, not quantities.
     */
    public static final boolean addItem(Prop p){
  		 //0金钱1加血2魔3双4免5飞6任务,道具
    	
  		   if(p.type>=0&&p.type<=5){
  			 if(inventories[0].size()<inventoryCapacity) {
  				 inventories[0].addElement(p);
  				 return true;
  			 }
  		 }else  if(p.type==6){
  			//任务道具栏
  			 Prop ele; 
  			 // A type 6 item first merges into an entry with the same propId whose quantity is
  			 // below 99; that entry gains one and p itself is not kept. Example: with propId 4 at
  			 // 98, one add gives 99, and the next is appended as a new element if there is room.
  			 for(int i=0,size=inventories[1].size();i<size;i++){
  				 if((ele=(Prop)inventories[1].elementAt(i)).propId==p.propId&&ele.quantity<99) {
  					 ele.quantity++;
  					 return true;
  				 }
  			 }
  			 if(inventories[1].size()<inventoryCapacity) {
  				 inventories[1].addElement(p);
  				 return true;
  			 }
  		 }else if(p.type==7){
  			 if(inventories[2].size()<inventoryCapacity){
  				 inventories[2].addElement(p);
  				 return true;
  			 }
  		 }
    	
    	return false;
    }
    /**
     * Removes at most one entry, the earliest with p's propId, from p's column; an unknown type or
     * an absent propId changes nothing.
     */
    public static final void removeItem(Prop p){
    	switch(p.type){
    		//0金钱1加血2魔3双4免5飞
    		case 0:
    		case 1:
    		case 2:
    		case 3:
    		case 4:
    		case 5:{
    			Prop ele;
    			for(int i=0,size=inventories[0].size();i<size;i++){
    				if((ele=(Prop)inventories[0].elementAt(i)).propId==p.propId) {
    					// Breaking right after the removal also keeps the loop from reading past
    					// the shortened Vector, since size was cached before the loop.
    					inventories[0].removeElementAt(i);
    					break; 
    				}
    			}
    		}
    		break;
    		case 6:{
    			//任务道具,
    			 Prop ele;
    			 for(int i=0,size=inventories[1].size();i<size;i++){
    				 if((ele=(Prop)inventories[1].elementAt(i)).propId==p.propId) {
    					 // Stacked task items lose one unit per call and leave the column only
    					 // with their last unit, mirroring addItem.
    					 if(ele.quantity>1) ele.quantity--;
    					 else inventories[1].removeElementAt(i);
    					 break;
    				 }
    			 }
    		}
    		break;
    		 case 7: {
    			 Prop ele;
    			 for(int i=0,size=inventories[2].size();i<size;i++){
    				 if((ele=(Prop)inventories[2].elementAt(i)).propId==p.propId) {
    					 inventories[2].removeElementAt(i);
    					 break;
    				 }
    			 }
    		 }
    		 break; 
    	}
    }
  //击杀敌人获得道具随机掉落，propType为掉落表索引
    public final Prop rollDrop(int propType){
        
   	   // Picks a band by walking running totals of propSteps until the sum reaches the roll.
   	   // Example: roll 23 passes 5, 10 and 20 and stops at 30, so i is 3; roll 80 passes 70 and
   	   // stops at 100, so i is 7.
   	   int roll=GameUtils.randomInRange(1,100),step,i=step=0;
   	   while(roll>(step+=propSteps[i])){
   		i++; 
   	   }
   	 
   	   // Band 7, the last, falls through to null. Bands 0..6 index the seven rows of the drop
   	   // table, and propType must be 0, 1 or 2.
   	   if(i<propSteps.length-1){
   		int j,slotRoll;
   		j=slotRoll=0;
   		slotRoll=GameUtils.randomInRange(1,100);
   		
   		// This is the same running-total walk over the weights in row i; j is the slot whose sum
   		// first reaches slotRoll. Example: with {60,40} and slotRoll 75, the walk passes 60 and
   		// stops at 100, so j is 1. Each weight row must total at least 100, or j runs past its end.
   		for(step=propWeights[propType][i][0];slotRoll>step;step+=propWeights[propType][i][++j]);
   		PropertyTable propData;
   		 	    // A fresh table is opened for each drop and cleared once the Prop is built.
   		 	    // Example: propType 0, band 3 and slot 1 build prop index 25.
   		 	    propData= new PropertyTable("/dorverel/game/propData/prop.txt");
   		 	    Prop p;
   		 	    p= new Prop(propData,propIndexes[propType][i][j]);
   		 	    propData.clear();
   			
   			 return p;
   		   	   			 
   	   }
   	   return null;
     }
    /**
     * 获取随机数
     * @param min	min
     * @param max	max
     * @return	返回值在min,max之间
     */
    public static final int randomInRange(final int min, final int max) {
    	// The result is in min..max inclusive. max must be at least min; when max is exactly min-1,
    	// the modulus is 0 and this throws.
    	final int result = random.nextInt() % (max - min + 1);
    	// Java's % keeps the dividend's sign, so result lies in -(n-1)..n-1 for n = max-min+1, and
    	// negating folds it to 0..n-1. Example: randomInRange(1,100) folds -99..99 to 0..99 and
    	// returns 1..100.
    	if (result >= 0) return result + min;
    	else return -result + min;
    }
    /**
     * 开平方，迭代法
     * @param n	参数
     * @return	返回平方根
     */
    public static final int integerSqrt(final int n) {
        // Uses Newton's iteration from a start of (n/2+2)/2; i is how far one step moves j, and
        // the loop stops once that is -1, 0 or 1. Example: n=99 goes 25, 14, 10, 9 and returns 9.
        // For n = -4 the start j is 0 and n/j throws.
        int i=10,j=(n/2+2)/2;
        while(i>1||i<-1){
        	i=(j+n/j)/2;
        	i=j-i;
        	j=(j+n/j)/2;
        }
        return j;
    }
    /**
	 * 播放音乐
	 * @param	fileName	MIDI文件名
	 * @param	loopCount	音乐播放次数
	 */
	public static final void playMidi(String fileName, final int loopCount) {
		// Any current player is released first, so bgmPlayer is null when loading starts.
		if (bgmPlayer != null) stopMusic();

		System.out.println("=============gggggggggggggggggg1");
		try {
			InputStream is;

			// Callers pass the name without the extension. Resolving through String's class means
			// a name starting with / is looked up from the resource root.
			fileName += ".mid";
			is = fileName.getClass().getResourceAsStream(fileName);
			System.out.println("========== " + fileName);
			bgmPlayer = Manager.createPlayer(is, "audio/midi");
			bgmPlayer.prefetch();
			System.out.println("=============gggggggggggggggggg/");
			// Under MMAPI, -1 loops without end and 0 throws; the catch then closes the player and
			// the method returns silently.
			bgmPlayer.setLoopCount(loopCount);
		} catch (Exception e) {
			System.out.println("=============gggggggggggggggggg7");
			e.printStackTrace();
			// A player that could not be prefetched is closed and dropped as well.
			stopMusic();
		}

		System.out.println("=============gggggggggggggggggg2");
		// 播放器创建失败时不再继续
		if (bgmPlayer == null) return;
		VolumeControl mvc = (VolumeControl) bgmPlayer.getControl("VolumeControl");
		System.out.println("=============gggggggggggggggggg3");

		mvc.setLevel(volume * 5);
		try {
			// A failure to start is ignored, leaving the prefetched player in bgmPlayer for
			// stopMusic to release.
			bgmPlayer.start();
		} catch (Exception e) {}
	}
	/**
	 * 停止播放音乐
	 */
	public static final void stopMusic() {
		if (bgmPlayer == null) return;
		try {
			// The order matters because each step moves the player one state down: STARTED stops
			// to PREFETCHED, PREFETCHED deallocates to REALIZED, and REALIZED or UNREALIZED is
			// then closed. A started player passes through all three calls.
			if (bgmPlayer.getState() == Player.STARTED) bgmPlayer.stop();
		} catch (Exception e) {}
		if (bgmPlayer.getState() == Player.PREFETCHED) bgmPlayer.deallocate();
		if (bgmPlayer.getState() == Player.UNREALIZED || bgmPlayer.getState() == Player.REALIZED) bgmPlayer.close();
		bgmPlayer = null;
	}
	/**
	 * 为图片指定Alpha值
	 * @param srcImage			原始图片
	 * @param alpha				要加的Alpha值
	 * @return 返回修改后的图片
	 */
	public static final Image tintImage(final Image srcImage, final int alpha) {
		final int width=srcImage.getWidth(), height=srcImage.getHeight(), pixels[] = new int[width * height];

		srcImage.getRGB(pixels, 0, width, 0, 0, width, height);
		// Pixels with alpha 0 stay as they are; every other pixel keeps its red, green and blue
		// bytes and gets alpha as its top byte. + binds tighter than |, so alpha must be 0..255 to
		// stay in its byte. Example: alpha 0x80 turns 0xFF336699 into 0x80336699.
		for (int i = pixels.length - 1; i >= 0; --i) if (((pixels[i] >> 24) & 0xff) != 0) pixels[i] = (pixels[i] & 0x000000ff) + (((pixels[i] >> 8) & 0xff) << 8) + (((pixels[i] >> 16) & 0xff) << 16) | (alpha << 24);
		return Image.createRGBImage(pixels, width, height, true);
	}
	/**
	 * 根据指定的分隔符拆分字符串
	 * @param str			要拆分的字符串
	 * @param separator	分隔字符
	 * @return	返回一个Vector，该Vector保存拆分结果
	 */
	public static final Vector splitString(final String str, final char separator) {
		final Vector result = new Vector(0, 1);
		int j = 0;
		// Each separator closes a piece, so adjacent separators yield empty strings, a trailing
		// separator adds no empty piece, and an empty str gives an empty Vector. Example: "1,,2,"
		// with ',' gives "1", "" and "2".
		for (int i=0;i < str.length();++i) {
			if (str.charAt(i) == separator) {
				result.addElement(str.substring(j, i));
				j = i + 1;
			}
		}
		if (j < str.length()) result.addElement(str.substring(j));
		return result;
	}
	/**
	 * 根据指定的分隔符拆分字符串为int型数组
	 * @param str			要拆分的字符串
	 * @param separator	分隔字符
	 * @return	返回拆分结果
	 */
	public static final int[] splitInts(final String str, final char separator) {
		final Vector v = splitString(str, separator);
		final int[] result = new int[v.size()];
		// An empty piece or any non-numeric text makes Integer.parseInt throw
		// NumberFormatException.
		for (int i = result.length - 1; i >= 0; --i) result[i] = Integer.parseInt((String)v.elementAt(i));
		return result;
	}
   
	/**
	 * 解析整型二维数组文本，前两项为行数和列数
	 * @param	file			要解析的文本
	 * @param	separator		分隔字符
	 * @return	返回解析到的整型二维数组
	 */
	public static final int[][] parseGrid(final String file, final char separator) {
		Vector v = splitString(file, separator);

		if (v.size() > 2) {
			final int rows = Integer.parseInt((String)v.elementAt(0)), cols = Integer.parseInt((String)v.elementAt(1));

			// The token count must equal rows*cols+2 or null is returned, and two or fewer tokens
			// are rejected above. Cell (i,j) comes from token i*cols+j+2, so "2,3,1,2,3,4,5,6"
			// gives {1,2,3} and {4,5,6}.
			if (v.size() == rows * cols + 2) {
				final int[][] result = new int[rows][cols];

				for (int i=0;i < rows;++i) {
					for (int j=0;j < cols;++j) result[i][j] = Integer.parseInt((String)v.elementAt(i * cols + j + 2));
				}
				return result;
			}
		}
		return null;
	}
	/**
	 * renders列表排序方法，按y坐标升序排列
	 * @param renders 要排序的列表
	 */
	public static final void sortByY(final Vector renders) {
		// Sorts in place by exchange: each later element with a smaller posY is swapped into slot
		// i, taking O(n²) comparisons. Equal posY values lose their order, so [A3, B3, C1] ends as
		// C, B, A. Every element must be a Sprite or the cast throws.
		for (int i=0,j,size=renders.size();i < renders.size();++i) {
			for (j = i + 1; j < size; ++j) {
				if (((Sprite)renders.elementAt(j)).posY < ((Sprite)renders.elementAt(i)).posY)  {
					final Object ele = renders.elementAt(j);
					renders.setElementAt(renders.elementAt(i),j);
					renders.setElementAt(ele,i);
				}
			}
		}
	}
	/**
	 * renders列表排序方法，按深度降序排列
	 * @param renders 要排序的列表
	 */
	public static final Vector sortByDepthDesc(final Vector renders) {
		// Uses the same in-place exchange with the comparison reversed, so larger depth moves to
		// the front. Elements must be CombatSprite, and the Vector returned is the argument
		// itself.
		for (int i=0,j,size=renders.size();i < renders.size();++i) {
			for (j = i + 1; j < size; ++j) {
				// 前面的层级小于后面的层级，交换次序
				if (((CombatSprite)renders.elementAt(j)).depth > ((CombatSprite)renders.elementAt(i)).depth) {
					final Object ele = renders.elementAt(j);
					renders.setElementAt(renders.elementAt(i),j);
					renders.setElementAt(ele,i);
				}
			}
		}
		return renders;
	}
	/**
	 * 在指定范围内绘制panel
	 * @param g			图形上下文
	 * @param panelImg	panel的图片数组
	 * @param x			X坐标
	 * @param y			Y坐标
	 * @param w			宽度
	 * @param h			高度
	 * @param offX		裁剪矩形偏移
	 * @param offY		偏移
	 * @param drawBg	是否绘制背景，true 是，false 否
	 */
	public static final void drawPanel(final Graphics g, final Image[] panelImg, final int x, final int y, final int w, final int h, final int offX, final int offY, final boolean drawBg) {
		if (drawBg) {
			// 绘制背景
			g.setClip(x + offX, y + offY, w - offX * 2, h - offY * 2);
			// panelImg[8] is the fill, clipped to an inset of offX and offY per side, so w=100
			// with offX=8 fills 84 pixels across.
			drawTiledBackground(g, panelImg[8], x, y, w, h);
		}
		// 绘制边框
		g.setClip(x, y, w, h);
		// Each edge gets one tile more than fits between the corners, and the clip cuts the
		// overshoot. Example: w=100 with 10-pixel corners and 16-pixel tiles draws 80/16+1 = 6
		// tiles spanning 96 pixels from x+10, cut at x+100. The bottom and right edges are spaced
		// by images 4 and 5.
		final int tilesX = (w - panelImg[0].getWidth() * 2) / (panelImg[4].getWidth()) + 1, tilesY = (h - panelImg[0].getHeight() * 2) / panelImg[5].getHeight() + 1;
		// 上边和左边
		for (int j=0;j < tilesX;++j) g.drawImage(panelImg[4], x + panelImg[0].getWidth() + j * panelImg[4].getWidth(), y, Graphics.TOP | Graphics.LEFT);
		for (int j=0;j < tilesY;++j) g.drawImage(panelImg[5], x, y + panelImg[0].getHeight() + j * panelImg[5].getHeight(), Graphics.TOP | Graphics.LEFT);
		// 下边和右边
		for (int j=0;j < tilesX;++j) g.drawImage(panelImg[6], x + panelImg[0].getWidth() + j * panelImg[4].getWidth(), y + h, Graphics.BOTTOM | Graphics.LEFT);
		for (int j=0;j < tilesY;++j) g.drawImage(panelImg[7], x + w, y + panelImg[0].getHeight() + j * panelImg[5].getHeight(), Graphics.TOP | Graphics.RIGHT);
		// 四角
		g.setClip(x, y, w, h);
		// Corners go last so they draw over the ends of the edge runs: 0 top-left, 2 top-right, 1
		// bottom-left, 3 bottom-right.
		g.drawImage(panelImg[0], x, y, Graphics.TOP | Graphics.LEFT);
		g.drawImage(panelImg[2], x + w, y, Graphics.TOP | Graphics.RIGHT);
		g.drawImage(panelImg[1], x, y + h, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(panelImg[3], x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
		// 还原裁剪区域
		g.setClip(0, 0, 240, 320);
	}
	/**
	 * 填充一片连续的图像，用来做背景
	 * @param g			Graphics对象
	 * @param img		连续背景的图片
	 * @param x			X坐标
	 * @param y			Y坐标
	 * @param w			宽度
	 * @param h			高度
	 */
	public static final void tileFill(final Graphics g, final Image img, final int x, final int y, final int w, final int h) {
		g.setClip(x, y, w, h);

		final int tileW = img.getWidth(), tileH = img.getHeight();
		// Both counts round up so a partial last tile still reaches the edge. Example: w=50 with a
		// 16-pixel tile gives 4 columns covering 64 pixels, clipped to 50.
		final int fillX = w % tileW == 0 ? w / tileW : (w / tileW + 1), fillY = h % tileH == 0 ? h / tileH : (h / tileH + 1);
		for (int i=0;i < fillX;++i) {
			for (int j=0;j < fillY;++j) g.drawImage(img, x + i * tileW, y + j * tileH, Graphics.TOP | Graphics.LEFT);
		}
		// 还原裁剪区域
		g.setClip(0, 0, 240, 320);
	}
	/**
	 * 绘制参数所设置的铺砖背景，图片只铺一行
	 * @param g			Graphics对象
	 * @param bgImg		背景图片
	 * @param x			X坐标
	 * @param y			Y坐标
	 * @param w			宽度
	 * @param h			高度
	 */
	public static final void drawTiledBackground(final Graphics g, final Image bgImg, final int x, final int y, final int w, final int h) {
		// 颜色填充背景
		g.setColor(0x008B624F);
		// The solid fill covers the area below the single tile row. Tiles reaching past w are cut
		// only by a clip the caller set, as drawPanel does.
		g.fillRect(x, y, w, h);

		final int tileW = bgImg.getWidth(), tileH = bgImg.getHeight();
		final int fillX = w % tileW == 0 ? w / tileW : (w / tileW + 1);
		for (int i = 0; i < fillX; ++i) {
			// The inner loop runs once, so only the top row of tiles is drawn at y.
			for (int j = 0; j < 1; ++j) g.drawImage(bgImg, x + i * tileW, y + j * tileH, Graphics.TOP | Graphics.LEFT);
		}
	}
	/**
	 * 格式化NPC对话文本格式
	 * @param npcName 	NPC名字文本索引
	 * @return 返回格式化后的文本
	 */
	public static final String formatNpcText(final int npcName) {
		// Opens /npc.txt on each call and returns the PR entry, npcName in decimal, then the PO
		// entry.
		final PropertyTable data = new PropertyTable("/npc.txt");
		return data.getString("PR") + npcName + data.getString("PO");
	}
}
