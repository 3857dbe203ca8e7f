import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Metrics, Tables, Runnable {
   public static int previousState;
   private static int state;
   private static int nextState;
   private static int lastPressed;
   private static boolean stateChanged;
   private static boolean loaded;
   private static int frameCount;
   private static int elapsedTotal;
   public static int currentLevel;
   public static short[][][] mapData;
   public static boolean dirty;
   private static int loadPhase;
   private static int nextState2;
   public static int loadStep;
   private static int progressMax;
   private static boolean keyHeld;
   private static boolean loadDone;
   private static String[] labels;
   public static int scrollMaxX;
   public static int scrollMaxY;
   public static Sprite[] fonts;
   private static Sprite font;
   private static Sprite menu;
   private static Cursor cursor;
   private static Cursor cursor2;
   private static Cursor boardView;
   static int[][] colorTable;
   static int[] levelSizes;
   static int[][] shapeAngles;
   private static int[] ids;
   private static int[] blockStarts;
   private static int difficulty;
   private static int leftLabel;
   private static int hoverIndex;
   private static boolean dirty2;
   private static int[] blockSizes;
   private static int[] listSource;
   private static int[] itemCodes;
   private static int selectedIndex;
   private static int scrollOffset;
   private static int itemCount;
   private static int visibleCount2;
   private static int actionType;
   private static int[] scratchInts;
   private static int[] menuLayoutB;
   private static int[] counters;
   private static int[] menuLayoutC;
   private static int[] menuLayoutD;
   private static boolean dialogOpen;
   private static boolean confirmed;
   private static int keyHold;
   private static int keyCode;
   private static String lastMessage;
   private static int keyState;
   private static boolean hasSave;
   private static int lastValue;
   private static byte[] saveData;
   private static boolean soundOn;
   private static boolean hasSave2;
   private static int[] trackIds;
   private static int fadeLevel;
   private static boolean fadeAfter;
   public static boolean mapChanged;
   private static byte[][][] cinematics;
   private static short[] cinematicIds;
   private static short[] cinematicSpan;
   private static short[] cinematicState;
   private static byte[] cinematicFlags;
   private static int idOffset;
   public static int visibleCount;
   private static Actor[] frameCache;
   private static int frameCount2;
   public static boolean layoutReady;
   private static int viewCenterX;
   private static int viewCenterY;
   private static int shakeDx;
   private static int shakeDy;
   private static int mapX;
   private static int mapY;
   private static int mapTargetX;
   private static int mapTargetY;
   public static boolean cameraDirty;
   public static int cameraX;
   public static int cameraY;
   public static int targetX;
   public static int targetY;
   private static int velocityX;
   private static int velocityY;
   public static int cameraMode;
   private static int centerOffsetX;
   private static int centerOffsetY;
   public static Actor effect;
   public static Actor cameraTarget;
   public static int[] viewRect;
   private static int[] viewRectPadded;
   private static int shaking;
   private static int shakeCooldown;
   private static int pendingA;
   private static int pendingB;
   public static int scrollX;
   public static boolean lowMemory;
   private static boolean fadeOut;
   private static int scrollSpeed;
   private static int scrollBase;
   private static Sprite progressBar;
   private static boolean fadeIn;
   static int[] bestTimes;
   public static int scrollLimit;
   private static boolean endGame;
   private static int maxLevel;
   private static boolean dirty3;
   public static int saveSlot;
   private static int languageIndex;
   public static boolean musicStopped;
   private static Image[] images;
   public static Sprite[] frameSets;
   private static Sprite[] arrowSprites;
   public static String currentText;
   private static int transitionDir;
   private static long lastTime;
   public static short[] menuLayout;
   public static boolean firstFrame;
   private static boolean gameOver;
   public static int phase;
   static Actor[] actorSlots;
   private static byte[] levelScript;
   static int actorCount;
   static long cinematicMask;
   private static long[] flagMasks;
   public static DataBlock gameMenu;
   public static ActorSprite activeNpc;
   private static int lastLives;
   private static int lastPercent;
   private static int lastBonusCount;
   private static int lastScoreCount;
   private static byte[][] imageData;
   private static byte[][] spriteData;
   private static int[] originX;
   private static int[] originY;
   private static int camX;
   private static int camY;
   private static int lastTileX;
   private static int lastTileY;
   private static int clipX;
   private static int clipY;
   private static int clipW;
   private static int clipH;
   private static Image backBuffer;
   private static Graphics backGraphics;
   private static int dragX;
   private static int dragY;
   private static int listHeight;
   private static int listBottom;
   private static Image backBuffer2;
   private static Graphics bufferGraphics;
   private static int scrollTimer;
   private static int[] speedTable;
   public static Graphics graphics = null;
   private static Graphics screenGraphics = null;
   private static DirectGraphics directGraphics = null;
   private static Graphics savedGraphics = null;
   static boolean paintPending;
   static int tickCount;
   private static long frameStartTime;
   private static boolean running;
   /**
    * Screen size starts at 208 by 208 and is kept in fields rather than constants, so layout code
    * reads it from here.
    */
   private static int screenWidth = 208;
   private static int screenHeight = 208;
   private static Display display;
   private static boolean shown;
   static MIDlet midlet;
   /**
    * With a delay of 83 ms per frame the loop runs at about 12 frames per second, since 1000 / 83
    * is roughly 12.
    */
   private static int frameDelay = 83;
   private long lastPaintTime;
   private static Image offscreenImage = null;
   private static Graphics offscreenGraphics = null;
   private static boolean firstPaint = true;
   static int deltaTime;
   private static long lastTickTime;
   private static int elapsedMs;
   static int frameTime;
   private static GameCanvas instance;
   private static byte[] resourceBuffer;
   private static byte[] resourceBuffer2;
   /**
    * -9999 marks that no resource is loaded yet, so the first request for any real id never
    * matches this value.
    */
   private static int loadedResourceId = -9999;
   private static int resourceOffset;
   private static Hashtable imageCache;
   private static Hashtable spriteCache;
   /**
    * Starting size for the resource buffer, in bytes.
    */
   private static int bufferSize = 256;
   private static Random random;
   static int globalTimer;
   static int globalCounter;
   private static int[] sinTable;
   private static int[] cosTable;
   static final int ANGLE_STEPS;
   static final int ANGLE_90;
   static final int ANGLE_180;
   static final int ANGLE_270;
   static final int ANGLE_360;
   private static int resourceIndexSize;
   private static String resourcePath;
   private static InputStream resourceStream;
   private static int streamPosition;
   private static short currentChunk;
   private static int[] chunkOffsets;
   private static short chunkCount;
   private static short[] chunkSizes;
   private static int packIndex;
   static int packId;
   private static boolean packOpen;
   private static byte[] packHeader;
   private static byte[][] packData;
   private static byte[][] packCache;
   private static Hashtable stringTable;
   private static Hashtable textCache;
   private static byte[] textBuffer;
   private static int textLength;
   private static long loadStartTime;
   private static long loadEndTime;
   private static byte[] tempBuffer;
   private static int tempLength;
   private static short[] textOffsets;
   private static int textIndex;
   private static int textCount;
   private static String encoding;
   private static byte[] languageData;
   private static int[] languageOffsets;
   private static String[] languageCodes;
   private static String langEnglish;
   private static String langGerman;
   private static String langFrench;
   private static String langItalian;
   private static String langSpanish;
   private static String langBrazilian;
   private static String langPortuguese;
   private static String langJapanese;
   private static String langChinese;
   private static String langKorean;
   private static String langRussian;
   private static String langTurkish;
   private static String langPolish;
   private static String langCzech;
   private static String langDutch;
   private static RecordStore recordStore;
   private static int recordId;
   private static int[] settings;
   private static boolean soundEnabled;
   /**
    * Fixed to true in the static block, so any code guarded by this flag always runs.
    */
   static final boolean SAVE_ENABLED;
   private static boolean vibrationOn;
   static int messageCount;
   static int[][] messageData;
   static boolean messageShown;
   static int messageX;
   static int messageY;
   private static Image overlayImage;
   private static Graphics overlayGraphics;
   private static int overlayX;
   private static int overlayY;

   static {
      // Angles use 256 steps per full turn, so the quarter-turn constants come out exact:
      // 90*256/360 = 64, 180 gives 128, 270 gives 192 and 360 gives 256. Changing the step count
      // to one not divisible by 4 would make the integer division truncate these values.
      ANGLE_STEPS = 256;
      ANGLE_90 = 90 * ANGLE_STEPS / 360;
      ANGLE_180 = 180 * ANGLE_STEPS / 360;
      ANGLE_270 = 270 * ANGLE_STEPS / 360;
      // ANGLE_360 always equals ANGLE_STEPS, because 360*N/360 is exact in int arithmetic for any
      // step count small enough not to overflow.
      ANGLE_360 = 360 * ANGLE_STEPS / 360;
      resourceIndexSize = 804;
      textIndex = 0;
      encoding = "UTF-8";
      langEnglish = "EN";
      langGerman = "DE";
      langFrench = "FR";
      langItalian = "IT";
      langSpanish = "ES";
      langBrazilian = "BR";
      langPortuguese = "PT";
      langJapanese = "JP";
      langChinese = "CN";
      langKorean = "KR";
      langRussian = "RU";
      langTurkish = "TR";
      langPolish = "PL";
      langCzech = "CZ";
      langDutch = "NL";
      soundEnabled = true;
      SAVE_ENABLED = true;
      vibrationOn = false;
      messageCount = 0;
      messageData = null;
      overlayImage = null;
      overlayGraphics = null;
      overlayX = 0;
      overlayY = 0;
      // Six resource names, one for each entry of bestTimes below.
      labels = new String[]{"/11", "/12", "/13", "/14", "/15", "/16"};
      fonts = new Sprite[2];
      cursor = new Cursor();
      // The trailing -1 ends the list, so code that walks these ids stops there rather than
      // relying on the array length.
      ids = new int[]{0, 1, 2, 3, 4, 5, -1};
      // Twelve entries in repeating pairs (0,1,0,1 then 2,3,2,3 then 4,5,4,5). Each value appears
      // exactly twice within its group of four.
      blockStarts = new int[]{0, 1, 0, 1, 2, 3, 2, 3, 4, 5, 4, 5};
      difficulty = 0;
      leftLabel = -1;
      hoverIndex = -1;
      dirty2 = false;
      blockSizes = new int[8];
      itemCodes = new int[20];
      scratchInts = new int[]{57, 74, 58, 62, 63, 65, 67};
      menuLayoutB = new int[]{76, 77, 62, 63, 55, 67};
      counters = new int[]{83, 84, 85, 86, 87, 88};
      // These local arrays only live while the static block runs; they are not stored in any
      // field.
      int[] extraIds = {31, 32};
      int[] extraIds2 = {6, 7};
      menuLayoutC = new int[]{27, 29, 68};
      menuLayoutD = new int[]{43, 44};
      int[] menuOrder = {0, 2, 1, 3, 4, 5, 6, 11, 10, 12, 13, 7, 8, 9};
      saveData = null;
      // Ten slots, taken in pairs that share a track (0,0 then 1,1 then 2,2). The last four hold
      // -1, meaning those slots have no track.
      trackIds = new int[]{0, 0, 1, 1, 2, 2, -1, -1, -1, -1};
      viewRect = new int[4];
      viewRectPadded = new int[4];
      int[] layoutA = {6, 7, 13, 7};
      int[] layoutB = {6, 13, 7, 13};
      int[] layoutC = {6, 15, 15, 6};
      scrollSpeed = 0;
      fadeIn = false;
      // Holds one best time for each of six slots, matching the six labels above.
      bestTimes = new int[6];
      endGame = false;
      frameSets = new Sprite[27];
      arrowSprites = new Sprite[2];
      // One mask per entry. Only the first four set a bit: bit 7 (128) for the first pair and bit
      // 15 (32768) for the second. The last three are zero and set no flag when combined with OR.
      flagMasks = new long[]{128L, 128L, 32768L, 32768L, 0L, 0L, 0L};
      // -1 differs from any real count or percentage, so the first HUD update always sees a change
      // and draws these values.
      lastLives = -1;
      lastPercent = -1;
      lastBonusCount = -1;
      lastScoreCount = -1;
      // Nine entries. Only the first three differ, and from the fourth onward every value is 1000.
      speedTable = new int[]{18000, 13000, 13000, 1000, 1000, 1000, 1000, 1000, 1000};
   }

   /**
    * Only levels 4 and 5 count as active. Any other value, including a negative one, returns
    * false.
    */
   public static boolean isActiveState() {
      return currentLevel == 4 || currentLevel == 5;
   }

   /**
    * Queues a state change instead of switching at once. The state current at the call is kept in
    * nextState, the requested one in lastPressed, and stateChanged tells the main loop to act on
    * it.
    */
   public static void queueState(int newState) {
      // A value other than -1 in lastPressed means a change is already queued and has not been
      // taken up yet. The buffers built here are never printed or stored, so a second request
      // still overwrites the first one below.
      if (lastPressed != -1) {
         (new StringBuffer()).append("Trying to change state to:").append(newState);
         (new StringBuffer()).append("Next state queued already is:").append(lastPressed);
      }

      // This records the state in force when the request was made, not the one being requested.
      nextState = state;
      lastPressed = newState;
      stateChanged = true;
   }
}
