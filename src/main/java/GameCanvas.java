/*
 * Runs a single-threaded game on a fixed 208x208 full-screen canvas. The run thread requests a
 * repaint about every 83 ms, and paint latches the keys, measures the frame and drives a state
 * machine through handleState, using phase codes for enter, update, draw and leave. States load
 * resources one step per frame behind a progress bar, run menus and dialogs, or play a level,
 * where updateAi moves actors, plays scripted cinematics and steers the camera, and renderFrame
 * draws a wrapping tile back buffer, the actors and a HUD. Resources come from archives indexed by
 * "/999" and split into chunk files whose entries may be LZMA-compressed and are parsed by
 * readValue. Nearly all state is in static fields shared by these methods, a queued state change
 * takes effect only at the end of a frame, and settings persist as an 11-byte record while
 * checkpoint data stays in saveData.
 */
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
import java.io.ByteArrayInputStream;
import com.nokia.mid.ui.DirectUtils;
import java.io.IOException;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly every field and method is static, so the single instance registered in the constructor
 * mainly serves as the canvas that receives paint and key callbacks and as the Runnable of the
 * game thread.
 */
public final class GameCanvas extends FullCanvas implements Metrics, Tables, Runnable {
   /**
    * Set to the outgoing state each time paint applies a queued change; the help screen returns to
    * it when it closes.
    */
   public static int previousState;
   /**
    * Apart from the constructor, only paint changes it, at the end of a frame and after the leave
    * phase of the old state, so a handler always finishes its frame under the state it started
    * with.
    */
   private static int state;
   private static int queuedFromState;
   /**
    * -1 means nothing is queued; paint sets it back to -1 when it takes the value.
    */
   private static int queuedState;
   /**
    * Raised by queueState and read at the end of paint, which then runs phase 3 of the old state
    * and switches.
    */
   private static boolean stateChanged;
   /**
    * True when the next paint must run phase 0 of the current state; the constructor and every
    * state switch set it.
    */
   private static boolean enterPending;
   /**
    * framesInState and millisInState restart at 0 on each enter phase and grow by one frame and by
    * frameDelta at the end of every paint.
    */
   private static int framesInState;
   private static int millisInState;
   /**
    * Index of the level being played, 0 to 5, which picks the level archive, tile sets, shape
    * entry, sprite mask and par time; it reaches 6 after the last level is finished.
    */
   public static int currentLevel;
   public static short[][][] mapData;
   public static boolean countdownShown;
   /**
    * Which sequence runLoadStep follows: 0 the startup resources, 1 a level, 2 freeing a level;
    * enterLoading derives the step count from it.
    */
   private static int loadPhase;
   /**
    * State queued when a load sequence finishes or when a fade-out with actionType 4 ends.
    */
   private static int stateAfterLoad;
   /**
    * Next step runLoadStep performs; drawProgress also uses it to size the bar.
    */
   public static int loadStep;
   /**
    * Number of steps in the current sequence; loadDone turns true once loadStep reaches it.
    */
   private static int progressMax;
   private static boolean keyHeld;
   private static boolean loadDone;
   private static String[] levelArchives;
   /**
    * Size of layer 0 in pixels, its tile counts times 16; the camera limits are derived from it.
    */
   public static int mapWidth;
   public static int mapHeight;
   public static Sprite[] fonts;
   /**
    * Menu board sprite made by setupMenu from archive "/5". It is freed at the start of every
    * level load, so code that draws it must allow for null.
    */
   private static Sprite boardSprite;
   private static Sprite cursorSprite;
   /**
    * dialogCursor and menuCursor share the cursor sprite made in startup step 9 and draw the
    * pointer beside the selected option.
    */
   private static Cursor dialogCursor;
   private static Cursor menuCursor;
   private static Cursor boardView;
   /**
    * Point lists from buildShapes, x and y interleaved, relative to the shape's first point and
    * shifted by FIXED_SHIFT; a shape actor keeps its index in param 7.
    */
   static int[][] shapePoints;
   /**
    * One value per shape: the last of the header shorts buildShapes reads before the points.
    */
   static int[] shapeInfo;
   /**
    * Direction of each segment between consecutive points in the 256-per-turn units of atan2Fixed;
    * a shape of n points has n-1 entries.
    */
   static int[][] shapeAngles;
   /**
    * Entry of archive "/3" holding each level's shapes, indexed by currentLevel; -1 means the
    * level has none, as index 6 shows.
    */
   private static int[] shapeEntryIds;
   private static int[] tileSetIds;
   /**
    * Palette the board is cached and drawn with; at 1, setupMenu caches only palette 1 and selects
    * frame 0.
    */
   private static int boardPalette;
   /**
    * Bottom corner labels: a string id, -1 for none or -2 for a small white triangle;
    * drawSelectorLabels paints them on frames without an open dialog.
    */
   private static int leftLabel;
   private static int rightLabel;
   private static boolean labelsDirty;
   /**
    * Remembered selection per menu slot, so reopening a menu puts the cursor back where it was
    * through setList.
    */
   private static int[] savedSelections;
   private static int[] listSource;
   /**
    * Working copy of the menu list filled by setList and edited by removeListItem and
    * replaceListItem, so the source arrays stay unchanged. Its values are string ids and also the
    * action codes stepMenu switches on.
    */
   private static int[] itemCodes;
   /**
    * Absolute index of the highlighted item; scrollOffset is the index of the first row shown and
    * visibleRows the number of rows shown.
    */
   private static int selectedIndex;
   private static int scrollOffset;
   private static int itemCount;
   private static int visibleRows;
   /**
    * Non-zero while a chosen action waits for its fade-out. updateTransition reads it and resets
    * it to 0, and until then handleNavigation and stepMenu ignore selection keys.
    */
   private static int actionType;
   /**
    * Main menu entries as string ids, which stepMenu also uses as action codes. Code 58 is removed
    * on each entry, and 74 is removed while no level has been reached.
    */
   private static int[] mainMenuItems;
   private static int[] inGameMenuItems;
   /**
    * One entry per level; stepLevelSelect copies the first maxLevel + 1 of them.
    */
   private static int[] levelItems;
   private static int[] menuLayoutC;
   /**
    * Difficulty choices; stepMenu turns code 43 into difficulty 1 and 44 into 2.
    */
   private static int[] difficultyItems;
   /**
    * While true, paint sends keys to the dialog, and the state's update phase runs only on the
    * frame the dialog closes.
    */
   private static boolean dialogOpen;
   /**
    * Set when the dialog is answered; the state that asked clears it after reading dialogChoice.
    */
   private static boolean confirmed;
   /**
    * 0 draws a plain message box, 1 a question with two options.
    */
   private static int dialogKind;
   private static int dialogTextId;
   private static String lastMessage;
   /**
    * 1 for the first option (string 6), 0 for the second (string 7), and 2 when key 19 closed a
    * dialog that allows it.
    */
   private static int dialogChoice;
   private static boolean dialogHasBack;
   private static int dialogTextHeight;
   /**
    * Byte 0 marks an initialised save, 2 sound, 3 music, 7 the highest level reached (-1 for
    * none), 10 difficulty, 11-12 the checkpoint id, and from 13 the checkpoint data writeSave lays
    * out. Only the first 11 bytes go to the record store.
    */
   private static byte[] saveData;
   /**
    * soundOn gates sounds 0 to 2 and musicOn sounds 3 and up in playEffect; the menus always set
    * both together.
    */
   private static boolean soundOn;
   private static boolean hasSave2;
   private static int[] trackIds;
   /**
    * currentMusic and fadeAfter remember the last playMusic call, so onShow can restart it.
    */
   private static int currentMusic;
   private static boolean fadeAfter;
   /**
    * While true the map is shown black: renderFrame fills the play area, and redrawRegion paints
    * black cells instead of layer 1.
    */
   public static boolean mapChanged;
   /**
    * Cinematic tracks from the level archive. cinematics[i][track] is a copy of a track's bytes
    * with two spare bytes at the end, which hold the offset of the next keyframe to read.
    */
   private static byte[][][] cinematics;
   /**
    * Id of each cinematic. spawnActor and acquireActor look an id up here when no live actor has
    * it.
    */
   private static short[] cinematicIds;
   /**
    * Largest keyframe start frame of each cinematic.
    */
   private static short[] cinematicSpan;
   /**
    * Per cinematic: -1 never started, -2 ended, otherwise the frame it plays next.
    */
   private static short[] cinematicState;
   /**
    * Per cinematic bits: 1 running, 2 looping, 4 ended at least once. Checkpoints save them and
    * restore them with the loop bit cleared.
    */
   private static byte[] cinematicFlags;
   /**
    * Set by sortObjects so that idOffset + actorCount is one above the largest actor id, which
    * makes it the next free id.
    */
   private static int idOffset;
   /**
    * Count of running cinematics without the loop bit, recomputed on every tick.
    */
   public static int runningCinematics;
   /**
    * Up to 120 actors near the view, rebuilt by refreshVisible when visibleDirty is set and
    * updated every tick.
    */
   private static Actor[] visibleActors;
   private static int visibleActorCount;
   /**
    * Asks refreshVisible to rebuild the visible list on the next tick; refreshVisible clears it
    * afterwards.
    */
   public static boolean visibleDirty;
   /**
    * View centre in 8.8 fixed point, 104 and 89 pixels in from the camera corner, used by
    * isVisible.
    */
   private static int viewCenterX;
   private static int viewCenterY;
   /**
    * Shake offsets in pixels, added to the camera each tick while a shake runs.
    */
   private static int shakeDx;
   private static int shakeDy;
   /**
    * Camera limits in pixels, by default 0 up to the map size minus the 208x178 play area;
    * checkpoints save and restore them.
    */
   private static int cameraMinX;
   private static int cameraMaxX;
   private static int cameraMinY;
   private static int cameraMaxY;
   /**
    * Makes the next updateCamera jump straight to the target instead of easing toward it.
    */
   public static boolean cameraDirty;
   /**
    * Top-left corner of the play area in map pixels; on screen the play area starts 30 rows down,
    * below the HUD.
    */
   public static int cameraX;
   public static int cameraY;
   /**
    * Point updateCamera eases toward, set by centerView or by an actor's focusCamera and already
    * clamped to the limits.
    */
   public static int targetX;
   public static int targetY;
   /**
    * Camera speed in pixels per tick, limited by cameraSpeedCapX and cameraSpeedCapY.
    */
   private static int velocityX;
   private static int velocityY;
   /**
    * 1 while a cinematic moves the camera and updateCamera leaves the steering alone; endCinematic
    * turns 1 into 2, which follows the target again like 0.
    */
   public static int cameraMode;
   private static int cameraSpeedCapX;
   private static int cameraSpeedCapY;
   /**
    * While its timer is non-zero, updateCamera lets this actor choose the target through
    * focusCamera instead of centerView.
    */
   public static Actor cameraFocus;
   /**
    * Actor that centerView follows; setCameraTarget falls back to player when none is set.
    */
   public static Actor cameraTarget;
   /**
    * Visible play area in 8.8 fixed point, inclusive on all four sides, rebuilt by every
    * updateCamera.
    */
   public static int[] viewRect;
   /**
    * viewRect grown by 440 pixels (112640 in 8.8) on every side, used by isVisible for shape
    * actors.
    */
   private static int[] viewRectPadded;
   /**
    * Non-zero while a shake runs. shakeCooldown drops by frameDelta each tick and blocks a new
    * shake while it is positive.
    */
   private static int shaking;
   private static int shakeCooldown;
   private static int pendingA;
   private static int pendingB;
   public static int scrollX;
   public static boolean cheatsAllowed;
   private static int scrollSpeed;
   private static int scrollBase;
   private static Sprite progressBar;
   private static boolean fadeIn;
   /**
    * Going by the code: slot 0 is elapsed time, 1 the time bonus, 2 and 3 further score parts, 4
    * the total that updateScores adds up, and 5 the level's par time in seconds. resetState
    * replaces the whole array.
    */
   static int[] levelResults;
   public static int scrollLimit;
   private static boolean endGame;
   private static int maxLevel;
   private static boolean dirty3;
   /**
    * 1 or 2, taken from the chosen difficulty item and kept in saveData byte 10.
    */
   public static int difficulty;
   /**
    * 0 to 14. It selects the language archive of startup step 0 and the thousands separator of
    * formatNumber.
    */
   private static int languageIndex;
   public static boolean stopMusicPending;
   /**
    * Slot 0 holds the image from archive "/7" that drawMenu hands to Painter.drawIcon.
    */
   private static Image[] images;
   /**
    * Sprite sets, each loaded from the entry with the same index in archive "/6" when its bit in
    * spriteSetMask is set.
    */
   public static Sprite[] frameSets;
   /**
    * Tile graphics for layer 0 and layer 1, matching tileMaps.
    */
   private static Sprite[] tileSets;
   /**
    * Wrapped text shown by the open dialog or the scrolling about screen.
    */
   public static String currentText;
   /**
    * 1 fades in, -1 fades out and 0 is idle; updateTransition moves fadeTime by frameDelta in that
    * direction.
    */
   private static int transitionDir;
   private static long fadeTime;
   /**
    * Layout from lineBreaks: element 0 is the line count, followed by a start and an end index for
    * each line.
    */
   public static short[] textLines;
   /**
    * Forces the current screen to redraw fully, including every HUD field; renderFrame clears it.
    */
   public static boolean fullRedraw;
   private static boolean gameOver;
   private static String recordName = "earthworm";
   private static int helpPage;
   public static int phase;
   /**
    * Every actor of the level, kept sorted by id so findObjectById can search it; 250 slots.
    */
   static Actor[] actorSlots;
   /**
    * Actor records of the level, read by loadActors on each level start or restart.
    */
   private static byte[] levelScript;
   static int actorCount;
   /**
    * Bit n asks for frame set n to be loaded during level load steps 11 to 37.
    */
   static long spriteSetMask;
   /**
    * Extra sprite sets each level needs on top of the base mask.
    */
   private static long[] levelSpriteSets;
   public static DataBlock player;
   public static ActorSprite vehicle;
   /**
    * Last HUD values drawn; -1 forces the next renderFrame to draw that field.
    */
   private static int lastLives;
   private static int lastPercent;
   private static int lastBombs;
   private static int lastFuel;
   /**
    * Per layer: 2 flip bits per map cell, four cells to a byte; tileMaps holds the tile frame of
    * each cell row by row, with 255 meaning empty.
    */
   private static byte[][] tileFlips;
   private static byte[][] tileMaps;
   /**
    * Width and height of each layer in tiles; layer 1 repeats horizontally every layerColumns[1]
    * columns.
    */
   private static int[] layerColumns;
   private static int[] layerRows;
   /**
    * Pixel and tile position of the last scrollTo; -1 in the tile fields makes the next scrollTo
    * redraw everything.
    */
   private static int lastScrollX;
   private static int lastScrollY;
   private static int lastTileX;
   private static int lastTileY;
   /**
    * Play area rectangle used by drawClippedImage: from y 30, 208 wide and 178 high.
    */
   private static int clipX;
   private static int clipY;
   private static int clipW;
   private static int clipH;
   /**
    * Ring buffer of 224x208 pixels, or 14 by 13 tiles, in which map cell (column, row) always sits
    * at (column*16 % 224, row*16 % 208); scrollTo repaints only the cells that come into view.
    */
   private static Image backBuffer;
   private static Graphics backGraphics;
   /**
    * Tiles moved since refreshVisible last rebuilt the visible list.
    */
   private static int tileDriftX;
   private static int tileDriftY;
   /**
    * Height the about-text buffer is sized for; scrollTextStartY is the y the text enters from,
    * and scrollTextY moves up one pixel per drawn frame.
    */
   private static int scrollTextHeight;
   private static int scrollTextStartY;
   private static Image scrollTextBuffer;
   private static Graphics scrollTextGraphics;
   private static int scrollTextY;
   private static int[] speedTable;
   /**
    * Target of all drawing in the current frame, set by paint to the screen's Graphics.
    */
   public static Graphics graphics = null;
   /**
    * DirectGraphics for graphics, fetched again only when the Graphics object changes.
    */
   private static DirectGraphics directGraphics = null;
   private static int screenWidth = 208;
   private static int screenHeight = 208;
   private static Display display;
   private static boolean shown;
   static MIDlet midlet;
   /**
    * Target time per frame in ms; run sleeps for whatever is left of it after each repaint.
    */
   private static int frameDelay = 83;
   private static Image offscreenImage = null;
   private static Graphics offscreenGraphics = null;
   private static boolean firstPaint = true;
   /**
    * Set by the constructor for code that needs the canvas object, such as Painter.init.
    */
   private static GameCanvas instance;
   private static byte[] resourceBuffer;
   private static byte[] resourceBuffer2;
   private static int loadedResourceId = -9999;
   private static int resourceOffset;
   private static Hashtable imageCache;
   private static Hashtable spriteCache;
   private static int bufferSize = 256;
   /**
    * Seeded from the clock in start; randomRange draws from it.
    */
   private static Random random;
   static int globalTimer;
   static int globalCounter;
   /**
    * Cosine values for angles from 0 to a quarter turn, read from "/1" by loadTrigTable; cosFixed
    * mirrors them into the other quadrants.
    */
   private static int[] cosTable;
   /**
    * 256 serves both as the number of angle units per turn and as the scale of the 8.8 fixed-point
    * values that roundFixed and mulFixed round.
    */
   static final int ANGLE_STEPS;
   private static int resourceIndexSize;
   /**
    * Chunk of the open archive the stream is in; chunkOffsets holds the start offset of each of
    * its entries plus one end offset.
    */
   private static int currentChunk;
   private static int[] chunkOffsets;
   private static short chunkCount;
   private static int packIndex;
   static int packId;
   private static boolean packOpen;
   private static byte[] packHeader;
   private static Hashtable stringTable;
   private static int textLength;
   private static long loadStartTime;
   private static long loadEndTime;
   private static int tempLength;
   private static int textIndex;
   /**
    * Charset getString decodes string table bytes with.
    */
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
   /**
    * Open only for the length of one readRecord or writeRecord call.
    */
   private static RecordStore recordStore;
   private static int recordId;
   private static int[] settings;
   private static boolean soundEnabled;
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
      ANGLE_STEPS = 256;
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
      // Six resource names, one for each entry of levelResults below.
      levelArchives = new String[]{"/11", "/12", "/13", "/14", "/15", "/16"};
      fonts = new Sprite[2];
      dialogCursor = new Cursor();
      shapeEntryIds = new int[]{0, 1, 2, 3, 4, 5, -1};
      // Levels 0 and 1 use tile set entries 0 and 1 of "/10", levels 2 and 3 use entries 2 and 3,
      // and levels 4 and 5 use entries 4 and 5.
      tileSetIds = new int[]{0, 1, 0, 1, 2, 3, 2, 3, 4, 5, 4, 5};
      boardPalette = 0;
      leftLabel = -1;
      rightLabel = -1;
      labelsDirty = false;
      savedSelections = new int[8];
      itemCodes = new int[20];
      // Main menu entries as string ids that stepMenu also uses as action codes; setList copies
      // them into itemCodes.
      mainMenuItems = new int[]{57, 74, 58, 62, 63, 65, 67};
      inGameMenuItems = new int[]{76, 77, 62, 63, 55, 67};
      levelItems = new int[]{83, 84, 85, 86, 87, 88};
      int[] extraIds = {31, 32};
      int[] extraIds2 = {6, 7};
      menuLayoutC = new int[]{27, 29, 68};
      difficultyItems = new int[]{43, 44};
      int[] menuOrder = {0, 2, 1, 3, 4, 5, 6, 11, 10, 12, 13, 7, 8, 9};
      saveData = null;
      trackIds = new int[]{0, 0, 1, 1, 2, 2, -1, -1, -1, -1};
      viewRect = new int[4];
      viewRectPadded = new int[4];
      int[] layoutA = {6, 7, 13, 7};
      int[] layoutB = {6, 13, 7, 13};
      int[] layoutC = {6, 15, 15, 6};
      scrollSpeed = 0;
      fadeIn = false;
      // Holds one best time for each of six slots, matching the six levelArchives above.
      levelResults = new int[6];
      endGame = false;
      frameSets = new Sprite[27];
      tileSets = new Sprite[2];
      // Per-level sprite mask ORed into spriteSetMask by loadActors: set 7 for levels 0 and 1, set
      // 15 for levels 2 and 3, and none from level 4 on.
      levelSpriteSets = new long[]{128L, 128L, 32768L, 32768L, 0L, 0L, 0L};
      // -1 in each HUD cache forces its first draw.
      lastLives = -1;
      lastPercent = -1;
      lastBombs = -1;
      lastFuel = -1;
      speedTable = new int[]{18000, 13000, 13000, 1000, 1000, 1000, 1000, 1000, 1000};
   }

   /**
    * True only while playing level 4 or 5, the last two of the six.
    */
   public static boolean isActiveState() {
      return currentLevel == 4 || currentLevel == 5;
   }

   /**
    * Queues a state change instead of switching at once. The state current at the call is kept in
    * queuedFromState, the requested one in queuedState, and stateChanged tells the main loop to act on
    * it.
    */
   public static void queueState(int newState) {
      // A value other than -1 in queuedState means a change is already queued and has not been
      // taken up yet. The buffers built here are never printed or stored, so a second request
      // still overwrites the first one below.
      if (queuedState != -1) {
         (new StringBuffer()).append("Trying to change state to:").append(newState);
         (new StringBuffer()).append("Next state queued already is:").append(queuedState);
      }

      queuedFromState = state;
      queuedState = newState;
      stateChanged = true;
   }
    // ---- from GameCanvas.2.java


    private static boolean redrawOnResume;
    /**
     * True from the constructor until run starts and during each paint, so paint calls before the
     * game loop, or inside a frame, return at once.
     */
    private static boolean painting;
    /**
     * Milliseconds the current frame advances game time by; paint sets it to 50 before any state
     * handler runs.
     */
    static int frameDelta;

    /**
     * The stream that every byte reader in this class uses. Archives, the text table and the
     * string table take it over in turn.
     */
    private static InputStream currentStream;
    /**
     * Set by seekEntry from the flag byte of the entry it moved to.
     */
    private static boolean isCompressed;
    private static byte[][] textTable;


    /**
     * Performs one step of the sequence chosen by loadPhase and then advances loadStep, so loading
     * spreads over many frames and the progress bar can redraw between steps. Steps open archives,
     * decode entries and build sprites, and later steps rely on archives and tables left by
     * earlier ones. An exception only skips the rest of its step.
     */
    private static void runLoadStep() {
        try {
            if (loadPhase == 0) {
                switch (loadStep) {
                    case 0:
                        // languageIndex 0 to 14 gives "/EN" through "/NL", in the order the lang
                        // fields are declared.
                        String textPath = "/" + (languageIndex == 0 ? langEnglish : (languageIndex == 1 ? langGerman : (languageIndex == 2 ? langFrench : (languageIndex == 3 ? langItalian : (languageIndex == 4 ? langSpanish : (languageIndex == 5 ? langBrazilian : (languageIndex == 6 ? langPortuguese : (languageIndex == 7 ? langJapanese : (languageIndex == 8 ? langChinese : (languageIndex == 9 ? langKorean : (languageIndex == 10 ? langRussian : (languageIndex == 11 ? langTurkish : (languageIndex == 12 ? langPolish : (languageIndex == 13 ? langCzech : (languageIndex == 14 ? langDutch : null)))))))))))))));
                        unloadStrings();
                        loadArchive(textPath);
                        // Entry 0 of the language archive holds the string table; its flag byte
                        // decides whether it must be unpacked before loadStrings parses it.
                        seekEntry(0);
                        ByteArrayInputStream textStream;
                        if (isCompressed) {
                            byte[] textData = decompressEntry(0);
                            textStream = new ByteArrayInputStream(textData);
                            loadStrings(textStream);
                        } else {
                            // An uncompressed table is parsed straight from the archive stream,
                            // which seekEntry left at the start of the entry's data.
                            loadStrings(currentStream);
                        }

                        releaseStream();
                        break;
                    case 1:
                        // "/2" holds the two fonts and their shared character map, which the next
                        // two steps read.
                        loadArchive("/2");
                        break;
                    case 2:
                        // Font 1 comes from entry 2 and font 0 from entry 1, with no palette
                        // caches built and their data kept.
                        fonts[1] = createSprite(2, 0, false, false);
                        fonts[0] = createSprite(1, 0, false, false);
                        fonts[1].setMode(2);
                        fonts[0].setMode(2);
                        break;
                    case 3:
                        short[] charMap = (short[]) readObject(0);
                        fonts[1].setCharMap(charMap);
                        fonts[0].setCharMap(charMap);
                        break;
                    case 4:
                        loadArchive("/9");
                        // mapData comes from the LEVEL_MAPS table of the implemented interfaces,
                        // not from the archive just opened.
                        mapData = LEVEL_MAPS;
                        releaseStream();
                        break;
                    case 5:
                        releaseStream();
                        break;
                    case 6:
                        // Reads the text table "/0" once and sets up the nine sound slots.
                        loadTextTable();
                        break;
                    case 7:
                        // "/5" stays open for the next two steps: setupMenu(false) and the cursor
                        // sprite both read from it.
                        loadArchive("/5");
                        break;
                    case 8:
                        setupMenu(false);
                        break;
                    case 9:
                        // The cursor sprite is made only once, and both cursors start on animation
                        // 0.
                        if (cursorSprite == null) {
                            cursorSprite = createSprite(2, 1, true, true);
                            menuCursor = new Cursor();
                            menuCursor.setSprite(cursorSprite);
                            menuCursor.setAnimation(0, -1);
                            dialogCursor.setSprite(cursorSprite);
                            dialogCursor.setAnimation(0, -1);
                        }
                        break;
                    case 10:
                        releaseStream();
                        break;
                    case 11:
                        loadArchive("/7");
                        byte[] imageBytes = decompressEntry(0);
                        // images must already exist; the enter phase of state 1 allocates it with
                        // one slot before loading starts.
                        images[0] = Image.createImage(imageBytes, 0, imageBytes.length);
                        releaseStream();
                        // Painter.init runs last, after every other startup resource has been
                        // loaded.
                        Painter.init(GloftEWJI.instance, instance, 208, 208);
                }
            } else if (loadPhase == 1) {
                byte[] originData;
                switch (loadStep) {
                    case 0:
                        // The menu board is freed before the level loads to save memory. boardView
                        // is cleared with it because it draws that sprite.
                        if (boardSprite != null) {
                            boardSprite.dispose();
                            boardView = null;
                            boardSprite = null;
                        }

                        loadArchive("/9");
                        // Entry 0 of "/9" is a table of par times, one per level.
                        int[] levelTimes = (int[]) readObject(0);
                        // Slot 5 of levelResults always holds the reference time of the level being
                        // loaded.
                        levelResults[5] = levelTimes[currentLevel];
                        releaseStream();
                        break;
                    case 1:
                        loadArchive("/10");
                        // tileSetIds keeps two entries per level, at currentLevel*2 and
                        // currentLevel*2+1, and -1 means that arrow sprite is absent. For level 3
                        // this reads indices 6 and 7.
                        if (tileSetIds[currentLevel << 1] != -1) {
                            tileSets[0] = createSprite(tileSetIds[currentLevel << 1], 0, false, false);
                            tileSets[0].setMode(1);
                        }

                        if (tileSetIds[(currentLevel << 1) + 1] != -1) {
                            tileSets[1] = createSprite(tileSetIds[(currentLevel << 1) + 1], 0, false, false);
                            tileSets[1].setMode(1);
                        }

                        System.gc();
                        releaseStream();
                        break;
                    case 2:
                        // The call in step 3 finds the same archive still open and returns at
                        // once.
                        loadArchive(levelArchives[currentLevel]);
                        break;
                    case 3:
                        loadArchive(levelArchives[currentLevel]);
                        // Entry 0 is the actor script read by loadActors and entry 1 the
                        // cinematics. loadCinematics also adds the sprite sets the cinematics
                        // spawn to spriteSetMask, which has to happen before steps 11 onward.
                        levelScript = decompressEntry(0);
                        byte[] cinematicData = decompressEntry(1);
                        loadCinematics(cinematicData);
                        break;
                    case 4:
                        // Both layers start empty, and an absent layer stays null; redrawRegion
                        // draws layer 1 behind layer 0.
                        tileMaps = new byte[2][];
                        tileFlips = new byte[2][];
                        layerColumns = new int[2];
                        layerRows = new int[2];
                        // Entries 2..4 describe the second block and entries 5..7 the first, and
                        // each is loaded only if its tileSetIds entry is not -1. Each origin
                        // entry holds two shorts, X at byte 0 and Y at byte 2.
                        if (tileSetIds[(currentLevel << 1) + 1] != -1) {
                            tileMaps[1] = decompressEntry(2);
                            originData = decompressEntry(3);
                            layerColumns[1] = readShortAt(originData, 0);
                            layerRows[1] = readShortAt(originData, 2);
                            tileFlips[1] = decompressEntry(4);
                        }
                        break;
                    case 5:
                        if (tileSetIds[currentLevel << 1] != -1) {
                            tileMaps[0] = decompressEntry(5);
                            originData = decompressEntry(6);
                            layerColumns[0] = readShortAt(originData, 0);
                            layerRows[0] = readShortAt(originData, 2);
                            tileFlips[0] = decompressEntry(7);
                        }
                        break;
                    case 6:
                        // Map size in pixels from layer 0, 16 pixels per tile: 40 columns give
                        // 640.
                        mapWidth = layerColumns[0] << 4;
                        mapHeight = layerRows[0] << 4;
                        break;
                    case 7:
                        releaseStream();
                        break;
                    case 8:
                        // loadActors needs levelScript from step 3 and must run before the sprite
                        // steps, since it adds the base and level masks to spriteSetMask.
                        loadActors();
                        break;
                    case 9:
                        if (shapeEntryIds[currentLevel] != -1) {
                            // Shape actors are appended after the scripted ones and take their ids
                            // from idOffset + actorCount.
                            buildShapes();
                        }
                        break;
                    case 10:
                        // Frame sets are entries of "/6", which stays open through the sprite
                        // steps that follow.
                        loadArchive("/6");
                        break;
                    case 39:
                        releaseStream();
                        System.gc();
                        break;
                    case 40:
                        // The back buffer is 14 by 13 tiles. resetScroll sets the last tile to -1,
                        // so this scrollTo paints the whole area around the origin.
                        backBuffer = Image.createImage(224, 208);
                        backGraphics = backBuffer.getGraphics();
                        resetScroll();
                        scrollTo(0, 0, 16, 16, 14, 13);
                        break;
                    case 41:
                        for (int slot = 0; slot < actorCount; ++slot) {
                            // Each actor is initialised only after every slot has been filled.
                            actorSlots[slot].init();
                            actorSlots[slot].refresh();
                        }

                        // The limits keep the 208x178 play area inside the map: a map 640 pixels
                        // wide gives cameraMaxX 432.
                        cameraMinX = 0;
                        cameraMaxX = mapWidth - 208;
                        cameraMinY = 0;
                        cameraMaxY = mapHeight - 178;
                        // writeSave(0) raises the highest level reached, and writeSaveRecord
                        // stores it with the sound settings.
                        writeSave(0);
                        writeSaveRecord();
                        // Snaps the camera onto the player, runs one AI tick before the first
                        // frame, and leaves cameraDirty set so the next update snaps as well.
                        setCameraTarget(player, true);
                        updateCamera();
                        visibleDirty = true;
                        updateAi();
                        cameraDirty = true;
                        break;
                    default:
                        // steps 11..38 load the sprite sets flagged in the mask
                        if (loadStep >= 11 && loadStep < 39 && (loadStep - 11) < 27 && (spriteSetMask & (1L << (loadStep - 11))) != 0L) {
                            new StringBuffer().append("SPRITES --").append(loadStep - 11);
                            // Sets that are already present are not loaded again.
                            if (frameSets[loadStep - 11] == null) {
                                loadSprite(loadStep - 11);
                            }
                        }

                        System.gc();
                }
            } else if (loadPhase == 2) {
                int index;
                switch (loadStep) {
                    case 0:
                        // resetState(true) sets the camera limits to 0, and then the cinematic
                        // arrays are dropped.
                        resetState(true);
                        cinematics = null;
                        cinematicIds = null;
                        cinematicState = null;
                        cinematicSpan = null;
                        cinematicFlags = null;
                        mapChanged = false;
                        break;
                    case 1:
                        levelScript = null;

                        // The slots are cleared before Actor.reset, so no array in this class
                        // keeps a level actor.
                        for (index = 0; index < actorCount; ++index) {
                            if (actorSlots[index] != null) {
                                actorSlots[index] = null;
                            }
                        }

                        // This loop covers all 120 entries, so visibleActors must have been
                        // allocated by refreshVisible during play.
                        for (index = 0; index < 120; ++index) {
                            if (visibleActors[index] != null) {
                                visibleActors[index] = null;
                            }
                        }

                        Actor.reset();
                        actorCount = 0;
                        visibleActorCount = 0;
                        player = null;
                        break;
                    case 2:
                        for (index = 0; index < 27; ++index) {
                            frameSets[index] = null;
                        }

                        // Each free is followed by a collection and a 200 ms pause in gcAndPause,
                        // then a cache trim.
                        gcAndPause(3);
                        Sprite.trimCache(3, 90);
                        break;
                    case 3:
                        tileSets[0] = null;
                        tileSets[1] = null;
                        gcAndPause(1);
                        Sprite.trimCache(1, 100);
                        backBuffer = null;
                        backGraphics = null;
                }
            }
        } catch (Exception e) {
            // The exception is printed, and loading moves on to the next step.
            new StringBuffer().append("Exception during loading at step ").append(loadStep);
            e.printStackTrace();
        }

        // Once loadStep reaches progressMax, loadDone stops further increments; with 12 startup
        // steps that happens right after step 11.
        if (!loadDone && ++loadStep >= progressMax) {
            loadDone = true;
        }

    }

    /**
     * Reads the level's shape entry from "/3" and turns each shape into an actor of type 2. The
     * layout, in little-endian shorts, is a shape count and a header count, then per shape the
     * header shorts, a point count and the points. Points are stored relative to the first point,
     * which also becomes the actor's position, and the actor's box covers all points with a pixel
     * to spare.
     */
    private static void buildShapes() {
        loadArchive("/3");
        byte[] data = decompressEntry(shapeEntryIds[currentLevel]);
        int offset = 0;
        short shapeCount = readShortAt(data, 0);
        offset += 2;
        short skipCount = readShortAt(data, 2);
        offset += 2;
        shapePoints = new int[shapeCount][];
        shapeInfo = new int[shapeCount];
        shapeAngles = new int[shapeCount][];

        for (int shape = 0; shape < shapeCount; ++shape) {
            for (int skip = 0; skip < skipCount; ++skip) {
                // Each header short overwrites the one before, so shapeInfo keeps only the last.
                shapeInfo[shape] = readShortAt(data, offset);
                offset += 2;
            }

            short pointCount = readShortAt(data, offset);
            offset += 2;
            // A shape of n points has n-1 segments, so pointCount must be at least 1 for this
            // array size.
            shapeAngles[shape] = new int[pointCount - 1];
            int coordCount = pointCount << 1;
            shapePoints[shape] = new int[coordCount];
            short firstX = 0;
            short firstY = 0;
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;

            for (int p = 0; p < coordCount; p += 2) {
                short x = readShortAt(data, offset);
                offset += 2;
                short y = readShortAt(data, offset);
                offset += 2;
                if (p == 0) {
                    firstX = x;
                    firstY = y;
                }

                minX = Math.min(x, minX);
                maxX = Math.max(x, maxX);
                // The shift binds after the subtraction, so this is (x - firstX) << FIXED_SHIFT
                // and the first point becomes (0, 0).
                shapePoints[shape][p] = x - firstX << FIXED_SHIFT;
                minY = Math.min(y, minY);
                maxY = Math.max(y, maxY);
                shapePoints[shape][p + 1] = y - firstY << FIXED_SHIFT;
                // angle of the segment ending at this point
                int segment;
                // Additive operators bind tighter than the shift, so segment = (2p - 2) >> 2,
                // which is p/2 - 1: -1 for the first point (no segment yet), 0 for the second and
                // 1 for the third.
                if ((segment = p - 2 + p >> 2) >= 0) {
                    // Direction from the previous point to this one, in the 256-units-per-turn
                    // scale of atan2Fixed.
                    int angle = atan2Fixed(shapePoints[shape][p] - shapePoints[shape][p - 2], shapePoints[shape][p + 1] - shapePoints[shape][p - 1]);
                    shapeAngles[shape][segment] = angle;
                }
            }

            short[] params;
            (params = new short[12])[0] = 2;
            params[1] = (short) (idOffset + actorCount);
            params[2] = firstX;
            params[3] = firstY;
            params[4] = 2048;
            params[5] = 2;
            params[7] = (short) shape;
            params[8] = (short) (minX - firstX - 1);
            params[9] = (short) (minY - firstY - 1);
            params[10] = (short) (maxX - minX + 2);
            params[11] = (short) (maxY - minY + 2);
            params[10] = (short) Math.max(params[10], 1);
            params[11] = (short) Math.max(params[11], 1);
            Actor actor = Actor.create(2, params);
            actorSlots[actorCount++] = actor;
        }

        releaseStream();
    }

    /**
     * Decodes entry dataIndex of the open archive into a sprite with image caching on. When
     * buildCache is true, bit n of paletteMask builds the cache for palette n: mask 3 caches
     * palettes 0 and 1, and mask 2 caches only palette 1. freeData then releases the source data,
     * and only together with buildCache.
     */
    private static Sprite createSprite(int dataIndex, int paletteMask, boolean buildCache, boolean freeData) {
        Sprite sprite;
        (sprite = new Sprite()).load(decompressEntry(dataIndex), 0);
        sprite.setCacheImages(true);

        // build a cache for every palette whose bit is set in the mask
        for (int bit = 0; paletteMask >> bit != 0; ++bit) {
            if (((paletteMask >> bit) & 1) != 0 && buildCache) {
                sprite.buildCache(bit, 0, -1, -1);
            }
        }

        if (buildCache && freeData) {
            sprite.releaseData();
        }

        return sprite;
    }

    /**
     * Reads "/0" into textTable once: a count byte, then each entry as a length byte followed by
     * its bytes, so there are at most 255 entries of at most 255 bytes. The archive stream is
     * saved and restored around the read so an open archive is not disturbed. Sound slots 0 to 8
     * are then loaded from "/4" through Cursor, and any exception is swallowed.
     */
    private static void loadTextTable() {
        try {
            String path = "/0";
            if (textTable == null) {
                // openEntry replaces currentStream, and readByte and readFully read only from it,
                // hence the swap.
                InputStream previous = currentStream;
                currentStream = openEntry(path);
                int entryCount;
                textTable = new byte[entryCount = readByte()][];

                for (int i = 0; i < entryCount; ++i) {
                    int size = readByte();
                    textTable[i] = new byte[size];
                    readFully(textTable[i], 0, size);
                }

                try {
                    currentStream.close();
                } catch (Exception e) {
                }

                currentStream = previous;
            }

            Cursor.initSoundSlots(9);
            Cursor.setVolume(100);

            for (int i = 0; i < 9; ++i) {
                if (!Cursor.isSoundLoaded(i)) {
                    Cursor.loadSound("/4", i, false);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Decodes entry index of the open archive into frameSets[index]. Callers open "/6" first,
     * since the set number is also the entry number.
     */
    private static void loadSprite(int index) {
        frameSets[index] = new Sprite();
        frameSets[index].load(decompressEntry(index), 0);
        // sets 2 and 11 get cached images
        if ((1L << index & 0x804L) != 0L) {
            frameSets[index].setCacheImages(true);
            frameSets[index].buildCache(0, 0, -1, -1);
            frameSets[index].releaseData();
        }
    }

    /**
     * The board sprite is created only once until it is disposed. With reloadArchive false, the caller
     * must already have archive "/5" open.
     */
    private static void setupMenu(boolean reloadArchive) {
        if (boardSprite == null) {
            if (reloadArchive) {
                loadArchive("/5");
            }

            // With palette 1, only that palette is cached (mask 2); otherwise palettes 0 and 1 are
            // (mask 3).
            if (boardPalette == 1) {
                boardSprite = createSprite(1, 2, true, true);
            } else {
                boardSprite = createSprite(1, 3, true, true);
            }

            boardView = new Cursor();
            boardView.setSprite(boardSprite);
            boardView.setAnimation(0, -1);
            if (reloadArchive) {
                releaseStream();
            }
        }

        if (boardPalette == 1) {
            boardSprite.selectFrame(0, -1);
        }

    }

    /**
     * The right label comes first in the argument list, then the left.
     */
    private static void setLabels(int rightId, int leftId, boolean dirty) {
        leftLabel = leftId;
        rightLabel = rightId;
        labelsDirty = dirty;
    }

    /**
     * Draws the corner labels along the bottom edge with font 1, in palette 1 in states 16 and 17
     * and palette 0 otherwise: -2 draws a white triangle pointing down, -1 draws nothing, and any
     * other value draws the string with that id.
     */
    private static void drawSelectorLabels() {
        if (fonts[1] != null) {
            if (state != 17 && state != 16) {
                fonts[1].setPalette(0);
            } else {
                fonts[1].setPalette(1);
            }

            if (leftLabel != -1) {
                if (leftLabel == -2) {
                    graphics.setColor(16777215);
                    graphics.fillTriangle(2, 198, 12, 198, 7, 206);
                } else {
                    fonts[1].drawString(graphics, getString(leftLabel), 1, 205, 36, true);
                }
            }

            if (rightLabel != -1) {
                if (rightLabel == -2) {
                    graphics.setColor(16777215);
                    graphics.fillTriangle(198, 198, 206, 198, 203, 206);
                } else {
                    fonts[1].drawString(graphics, getString(rightLabel), 207, 205, 40, true);
                }
            }

        }
    }

    /**
     * itemCodes must have room for source.length entries. The starting selection comes from
     * savedSelections[selectionSlot], or 0 when selectionSlot is negative.
     */
    private static void setList(int selectionSlot, int[] source, int visibleCount) {
        listSource = source;
        itemCount = source.length;

        for (int i = 0; i < itemCount; ++i) {
            itemCodes[i] = source[i];
        }

        scrollOffset = 0;
        visibleRows = visibleCount;
        selectedIndex = selectionSlot < 0 ? 0 : savedSelections[selectionSlot];
        if (selectedIndex >= itemCount) {
            selectedIndex = 0;
        }

        // Scrolls so the restored item sits on the last visible row: with 4 visible rows and a
        // saved index of 5, scrollOffset becomes 2.
        if (selectedIndex > visibleRows - 1) {
            scrollOffset = selectedIndex - (visibleRows - 1);
        }

    }

    /**
     * Takes the entry with the given code out of itemCodes by moving the following entries one
     * place down and shortening the list; the selection returns to 0 if it fell past the end. The
     * source array given to setList is untouched.
     */
    private static void removeListItem(int code, boolean refresh) {
        boolean removed = false;

        for (int i = 0; i < itemCount; ++i) {
            if (itemCodes[i] == code) {
                itemCodes[i] |= Integer.MIN_VALUE;
                removed = true;
            }

            // shift the remaining items down over the removed one
            if (removed) {
                itemCodes[i] = itemCodes[i + 1];
            }
        }

        if (removed) {
            --itemCount;
            if (selectedIndex >= itemCount) {
                selectedIndex = 0;
            }

            if (selectedIndex > visibleRows - 1) {
                scrollOffset = selectedIndex - (visibleRows - 1);
            }
        }

    }

    /**
     * Swaps the first entry equal to oldCode for newCode, as when the sound item flips between its
     * on and off labels; nothing changes when no entry matches.
     */
    private static void replaceListItem(int oldCode, int newCode) {
        for (int i = 0; i < itemCount; ++i) {
            if (itemCodes[i] == oldCode) {
                itemCodes[i] = newCode;
                return;
            }
        }

    }

    /**
     * Moves the menu selection on a key first pressed in this frame: key indices 1 and 8 move up
     * and 2 and 14 move down, wrapping at both ends and keeping the selection inside the visible
     * rows. findJustPressedKey reports the highest index pressed, and any pending actionType
     * blocks movement.
     */
    private void handleNavigation() {
        int action = findJustPressedKey();
        if (actionType != 0) {
            action = 0;
        }

        // items with the top bit set are disabled and get skipped
        if (action == 1 || action == 8) {
            playSound(5);

            // Going up from item 0 wraps to the last item and scrolls to show the last visibleRows
            // items. The do-while then steps past disabled items, so at least one enabled item
            // must exist for it to stop.
            do {
                --selectedIndex;
                if (selectedIndex < scrollOffset) {
                    --scrollOffset;
                }

                if (selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                    scrollOffset = Math.max(0, itemCount - visibleRows);
                }
            } while ((itemCodes[selectedIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

            fullRedraw = true;
        }

        if (action == 2 || action == 14) {
            playSound(5);

            // Going down past the end wraps to item 0 and back to the top of the list.
            do {
                ++selectedIndex;
                if (selectedIndex > scrollOffset + visibleRows - 1) {
                    ++scrollOffset;
                }

                if (selectedIndex == itemCount) {
                    selectedIndex = 0;
                    scrollOffset = 0;
                }
            } while ((itemCodes[selectedIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

            fullRedraw = true;
        }
    }

    /**
     * fadeTime runs between 0 and 300 in steps of frameDelta. Returns true on the frame a fade
     * finishes in either direction.
     */
    private static boolean updateTransition(boolean instant) {
        // A chosen action starts a fade-out, and the cursor switches to animation 1 unless the
        // choice came with key 19.
        if (actionType != 0 && transitionDir == 0) {
            transitionDir = -1;
            if (!isKeyJustReleased(19)) {
                menuCursor.setAnimation(1, -1);
            }
        }

        // At 50 ms per frame a full fade takes 7 frames: 50, 100, ..., 350, which is capped at
        // 300.
        if (transitionDir > 0) {
            fadeTime += frameDelta;
            fullRedraw = true;
            if (fadeTime > 300) {
                fadeTime = 300;
                transitionDir = 0;
                return true;
            }
        } else if (transitionDir < 0) {
            fadeTime -= frameDelta;
            fullRedraw = true;
            if (fadeTime <= 0) {
                fadeTime = 0;
                transitionDir = 0;
                // When the fade-out ends, actionType decides what follows: 4 queues stateAfterLoad, 1
                // queues state 4, 2 and 3 open or close the dialog and fade back in, and 5 only
                // fades back in.
                if (actionType == 4) {
                    queueState(stateAfterLoad);
                } else if (actionType == 1) {
                    queueState(4);
                } else if (actionType == 2) {
                    dialogOpen = true;
                    transitionDir = 1;
                } else if (actionType == 3) {
                    dialogOpen = false;
                    transitionDir = 1;
                } else if (actionType == 5) {
                    transitionDir = 1;
                }

                menuCursor.setAnimation(0, -1);
                actionType = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * Draws a white rounded box at x 8, 191 wide, from topY down for height pixels, with a
     * three-pixel border of three nested outlines in borderColor; the clip is reset to the whole
     * screen first.
     */
    private static void drawDialog(int leftX, int borderColor, int rightX, int topY, int btnH, int height) {
        clipRect(0, 0, 208, 208);
        graphics.setColor(-1);
        fillRoundRect(8, topY, 191, height, 17, 13);
        graphics.setColor(borderColor);
        drawRoundRect(8, topY, 191, height, 17, 13);
        drawRoundRect(9, topY + 1, 189, height - 2, 16, 12);
        drawRoundRect(10, topY + 2, 187, height - 4, 15, 11);
    }
    // ---- from GameCanvas.3.java

    private static boolean started;
    private static String[] texts;
    static int[][] valueTables;
    private static int[] menuStack;
    private static boolean menuDirty;
    private static boolean inputLocked;
    private static boolean skipFrame;
    private static boolean musicOn;
    private static boolean loading;
    private static boolean resumed;
    private static boolean iconDrawn;
    /**
     * Frames painted since the start; it drives text and help animations and the fuel refill
     * rhythm.
     */
    static int frameCounter;

    /**
     * Item flags: bit 31 draws with palette 0 and no cursor, bit 30 adds an icon and palette 1,
     * and the low 28 bits hold the string id. Without listSource, the string id is the item index.
     */
    private static void drawMenu(int baseY)
    {
        // Starts so the rows are centred on baseY at 20 pixels apart: 4 rows at baseY 123 sit at
        // 93, 113, 133 and 153. In state 26 the rows are 40 apart, while the start still assumes
        // 20.
        int y = baseY - (Math.min(itemCount, visibleRows) - 1) * 10;
        graphics.setColor(-1);
        if(itemCount > visibleRows)
            drawArrow(104, y - 16, 0, 5);
        for(int i = 0; i < Math.min(itemCount, visibleRows); i++)
        {
            int index;
            if((index = (scrollOffset + i) % itemCount) >= 0)
            {
                String label = listSource != null ? getString(itemCodes[index] & 0xfffffff) : getString(index);
                Sprite font = fonts[0];
                font.measure(label.toUpperCase(), null);
                if((itemCodes[index] & 0x80000000) == 0x80000000)
                {
                    font.setPalette(0);
                } else
                if(i + scrollOffset == selectedIndex)
                {
                    font.setPalette(0);
                    if((itemCodes[index] & 0x40000000) == 0x40000000)
                        font.setPalette(1);
                    menuCursor.update(frameDelta);
                    font.measure(label, null);
                    int width = Sprite.textWidth;
                    // Labels are centred on x 104, so (174 - width) / 2 lies 17 pixels left of the
                    // label's left edge: a label 60 wide starts at 74 and the cursor at 57.
                    menuCursor.x = 174 - width >> 1;
                    menuCursor.y = y;
                    menuCursor.draw();
                } else
                {
                    font.setPalette(0);
                    if((itemCodes[index] & 0x40000000) == 0x40000000)
                        font.setPalette(1);
                }
                if((itemCodes[index] & 0x40000000) == 0x40000000)
                    iconDrawn = Painter.drawIcon(graphics, images[0], 206, y - 2, 24);
                // The selected row bounces with amplitude 3, and the other rows stay still.
                drawWavyText(label.toUpperCase(), 0, 104, y, i + scrollOffset == selectedIndex ? 3 : 0);
            }
            y += 20;
            if(state == 26)
                y += 20;
        }

        // Undoes the last row step so y is the bottom row again, for the down arrow 16 pixels
        // below it.
        y -= 20;
        if(state == 26)
            y -= 20;
        graphics.setColor(-1);
        if(itemCount > visibleRows)
            drawArrow(104, y + 16, 1, 5);

    }

    /**
     * Wraps the message to 162 pixels and stores its height in dialogTextHeight. Setting fullRedraw
     * forces a full HUD redraw on the next frame.
     */
    static private void showQuestion(int textId, int mode, boolean saved)
    {
        dialogKind = 1;
        dialogHasBack = saved;
        dialogTextId = textId;
        lastMessage = getString(textId);
        dialogChoice = 0;
        currentText = fonts[1].wrapText(lastMessage, 162);
        fonts[1].measure(currentText, null);
        dialogTextHeight = Sprite.textHeight;
        fullRedraw = true;
    }

    /**
     * Turns the finished level's raw results into scores; the level-complete state calls it before
     * currentLevel advances.
     */
    private static void updateScores()
    {
        // levelResults[0] arrives in milliseconds. The bonus is 10000 minus 10 per second over
        // levelResults[5], floored at 0. For 125000 ms with levelResults[5] at 100, the bonus is 10000 -
        // 250 = 9750.
        levelResults[1] = 10000 - (levelResults[0] / 1000 - levelResults[5]) * 10;
        if(levelResults[1] < 0)
            levelResults[1] = 0;
        // After this line, levelResults[0] holds whole seconds, so this method must run only once per
        // result.
        levelResults[0] = levelResults[0] / 1000;

        if(levelResults[1] < 0)
            levelResults[1] = 0;
        // Adds three component scores to the running total in levelResults[4].
        levelResults[4] = levelResults[4] + (levelResults[2] + levelResults[3] + levelResults[1]);
    }

    /**
     * Draws text one character at a time, centred on x 104 with characters spaced by their width
     * and the font's spacing. Each character rides a triangle wave of period 2 * amplitude that
     * moves with frameCounter and is offset by 2 per character, so the wave runs along the word.
     * With amplitude 3 the wave takes values 0 to 3, giving offsets -1 to 2: at frameCounter 7,
     * character 1 gets (7 + 2) % 6 = 3 and an offset of 2.
     */
    private static void drawWavyText(String text, int style, int x, int y, int amplitude)
    {
        int offsetY = 0;
        int offsetX = 0;
        fonts[0].measure(text, null);
        int width = Sprite.textWidth;
        for(int i = 0; i < text.length(); i++)
        {
            if(amplitude != 0)
            {
                // bounce each character on a triangle wave driven by the frame counter
                int wave;
                if((wave = ((frameCounter << amplitude / 6) + (i << 1)) % (amplitude << 1)) > amplitude)
                    wave = (amplitude << 1) - wave;
                offsetY = wave - (amplitude >> 1);
            }
            int py = y + offsetY;
            int px = 104 - (width >> 1) + offsetX;
            fonts[0].drawString(graphics, text.substring(i, i + 1), px, py, 6, true);
            offsetX = offsetX + (fonts[0].charWidth(text.charAt(i)) + fonts[0].charSpacing());
        }
    }

    /**
     * Draws text one character at a time, centred on x at y. Mode 1 keeps the line straight, mode
     * 3 offsets each character by Actor.waveAmplitude times its entry in Actor.waveTable, and
     * other modes draw nothing.
     */
    static void drawCenteredText(String text, int style, int x, int y, int mode)
    {
        int offset = 0;
        fonts[0].measure(text, null);
        int width = Sprite.textWidth;
        for(int i = 0; i < text.length(); i++)
        {
            if(mode == 1)
            {
                int px = x - (width >> 1) + offset;
                fonts[0].drawString(graphics, text.substring(i, i + 1), px, y, 6, true);
            } else
            if(mode == 3)
            {
                int py1 = y + Actor.waveAmplitude * Actor.waveTable[i];
                int px1 = x - (width >> 1) + offset;
                fonts[0].drawString(graphics, text.substring(i, i + 1), px1, py1, 6, true);
            }
            offset = offset + (fonts[0].charWidth(text.charAt(i)) + fonts[0].charSpacing());
        }
    }

    /**
     * Builds a fresh save: byte 0 marks it initialised, byte 7 = -1 means no level reached yet
     * (which hides the level select item), everything else is 0, and the record is written at
     * once.
     */
    private static void initSaveData()
    {
        saveData = new byte[5013];
        saveData[0] = 1;
        saveData[7] = -1;
        writeSaveRecord();
    }

    /**
     * Copies the sound flags into bytes 2 and 3 and stores the first 11 bytes of saveData as the
     * single record; checkpoint data beyond them stays only in memory.
     */
    private static void writeSaveRecord()
    {
        byte record[] = new byte[11];
        saveData[2] = (byte) (soundOn ? 1 : 0);
        saveData[3] = (byte) (musicOn ? 1 : 0);
        System.arraycopy(saveData, 0, record, 0, record.length);
        writeRecord(recordName, record, 0, record.length);
    }

    /**
     * Takes the difficulty and both sound flags from saveData; used after loading the record and
     * after restarting a level.
     */
    private static void readSaveData()
    {
        difficulty = saveData[10];
        soundOn = saveData[2] == 1;
        musicOn = saveData[3] == 1;
    }

    /**
     * A positive checkpoint id also stores per-cinematic flags from offset 13, then player, camera and map
     * fields, then each actor's own data. Zero or less only raises the highest level reached.
     */
    public static void writeSave(int checkpointId)
    {
        // The checkpoint id at bytes 11 and 12 is what restartLevel checks to decide whether to
        // restore; byte 10 carries the difficulty.
        writeShort(saveData, 11, (short) checkpointId);
        writeByte(saveData, 10, (byte) difficulty);
        if(checkpointId > 0)
        {
            int offset = 13;
            if(cinematicFlags != null)
            {
                for(int i = 0; i < cinematicFlags.length; i++)
                    saveData[offset++] = cinematicFlags[i];

            }
            // The paused flag takes one byte: the fuel written next starts one byte later and
            // covers the upper half of this short.
            writeShort(saveData, offset, (short) (DataBlock.paused ? 1 : 0));
            offset++;
            writeShort(saveData, offset, (short) DataBlock.fuel);
            offset += 2;
            writeByte(saveData, offset, (byte) player.energy);
            offset++;
            writeShort(saveData, offset, cameraFocus == null ? 0 : (short) cameraFocus.id);
            offset += 2;
            writeShort(saveData, offset, (short) cameraMinX);
            offset += 2;
            writeShort(saveData, offset, (short) cameraMaxX);
            offset += 2;
            writeShort(saveData, offset, (short) cameraMinY);
            offset += 2;
            writeShort(saveData, offset, (short) cameraMaxY);
            offset += 2;
            // Each actor appends its own block and returns the next offset, so the same actors in
            // the same order must exist when restoring.
            for(int i = 0; i < actorCount; i++)
                offset = actorSlots[i].save(saveData, offset);

        } else
        {
            // Records the highest level reached: after finishing level 2, currentLevel is 3, and
            // byte 7 becomes 3 if it was lower.
            if(currentLevel > saveData[7])
                writeByte(saveData, 7, (byte) currentLevel);
        }
    }

    static private void drawArrow(int x, int y, int direction, int size)
    {
        if(direction == 0 || direction == 1)
        {
            int left = 99;
            int right = 109;
            int lineY = y;
            while(left <= right)
            {
                drawLine(left, lineY, right, lineY);
                left++;
                right--;
                lineY += direction == 0 ? -1 : 1;
            }

        } else
        {
            int lineX = 104;
            int top = y - 5;
            int bottom = y + 5;
            while(top <= bottom)
            {
                drawLine(lineX, top, lineX, bottom);
                top++;
                bottom--;
                lineX += direction == 2 ? -1 : 1;
            }

        }
    }

    /**
     * Negative ids are ignored, so callers can pass -1 for no sound.
     */
    public static void playSound(int sound)
    {
        if(sound < 0)
        {
            return;
        } else
        {
            playEffect(0, sound);
            return;
        }
    }

    /**
     * Plays the sound and remembers it with the fade flag, so onShow can restart the music after
     * the app is shown again.
     */
    static private void playMusic(int sound, boolean fade)
    {
        playEffect(0, sound);
        currentMusic = sound;
        fadeAfter = fade;
    }

    /**
     * Always plays on channel 0, whatever channel is passed. Ids 0 to 2 need soundOn and ids 3 and
     * up need musicOn; ids 3 and up play on track 1 and are not started while channel 0 is busy,
     * except sound 6 in state 19.
     */
    static public void playEffect(int channel, int sound)
    {
        if(sound < 0)
            return;
        if(!soundOn && sound < 3)
            return;
        if(!musicOn && sound >= 3)
            return;
        boolean playing;
        try
        {
            playing = Cursor.isSoundPlaying(0);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            playing = false;
        }
        if(sound >= 3 && playing && (state != 19 || sound != 6))
            return;
        if(soundOn || musicOn)
        {
            int track = 0;
            if(sound >= 3)
                track = 1;
            Cursor.playSound(0, sound, 1, 100, track);
        }
    }

    /**
     * Stops channel 0 when either sound setting is on.
     */
    static private void stopEffects(int channel)
    {
        if(soundOn || musicOn)
            Cursor.stopSound(0);
    }

    public static void stopAllEffects()
    {
        stopEffects(0);
        stopEffects(0);
    }

    static private void resumeEffects(int channel)
    {
        if(soundOn || musicOn)
            Cursor.resumeSounds(0);
    }

    static private void resumeAllEffects()
    {
        resumeEffects(0);
        resumeEffects(0);
    }

    /**
     * Draws one gameplay frame: the visible part of the back buffer, then the actors overlapping
     * the view, then the HUD in the top 30 rows, and finally the blinking countdown. HUD fields
     * are redrawn only when their values change, unless fullRedraw is set.
     */
    private static void renderFrame()
    {
        clipRect(0, 30, 208, 208);
        Profiler.startTimer(0, "tileset:");
        if(mapChanged)
        {
            graphics.setColor(0);
            fillRect(0, 0, 208, 208);
        }
        resetClip();
        Image layer = backBuffer;
        // The back buffer wraps, so the view can straddle its edges. For cameraX 300, offX is 76:
        // buffer columns 76 to 223 land on screen x 0 to 147 and columns 0 to 75 continue from x
        // 148. The four calls draw the four quadrants this split creates.
        int offX = cameraX % 224;
        int offY = cameraY % 208;
        int leftWidth = 224 - offX;
        int topHeight = 208 - offY;
        drawClippedImage(0, 30, leftWidth, topHeight, 0 - offX, 30 - offY, layer);
        drawClippedImage(leftWidth + 0, 30, offX, topHeight, leftWidth + 0, 30 - offY, layer);
        drawClippedImage(0, topHeight + 30, leftWidth, offY, 0 - offX, topHeight + 30, layer);
        drawClippedImage(leftWidth + 0, topHeight + 30, offX, offY, leftWidth + 0, topHeight + 30, layer);
        clipRect(0, 30, 208, 178);
        Profiler.stopTimer(0);
        Profiler.startTimer(2, "actor:");
        Actor.beginLayer(1);
        for(Actor actor = Actor.lists[0]; actor != null;)
        {
            Actor next = actor.links[0];
            // Actors with any of these flag bits are skipped. Others are drawn if they have a
            // cursor whose box overlaps the view, or if they are type 5 with param 8 equal to 12
            // or 14, which are drawn wherever they are.
            if((actor.flags & 0xc000008) != 0)
            {
                actor = next;
                continue;
            }
            if((actor.cursor != null && overlapsView(actor.worldBox(actor.bounds))) || (actor.type == 5 && (actor.params[8] == 12 || actor.params[8] == 14)))
                Actor.draw(actor, 1);
            actor = next;
        }
        Actor.endLayer(1);
        Profiler.stopTimer(2);
        Profiler.startTimer(3, "interfce:");
        clipRect(0, 0, 208, 30);
        if(fullRedraw)
            drawHudBackground();
        fonts[1].setPalette(0);
        // HUD fields redraw only on change or on the first frame. drawHudBackground repaints the
        // background under a tight clip first, so old digits are erased.
        if(DataBlock.lives != lastLives || fullRedraw)
        {
            if(!fullRedraw)
            {
                clipRect(42, 11, 16, 18);
                drawHudBackground();
            }
            lastLives = DataBlock.lives;
            String s = (new StringBuffer()).append("x").append(DataBlock.lives).toString();
            fonts[1].drawString(graphics, s, 46, 21, 36, true);
        }
        if(player.energy != lastPercent || fullRedraw)
        {
            if(!fullRedraw)
            {
                clipRect(164, 3, 32, 9);
                drawHudBackground();
            }
            lastPercent = player.energy;
            String s1 = (new StringBuffer()).append(player.energy).append("%").toString();
            fonts[1].drawString(graphics, s1, 165, 13, 36, true);
        }
        if(DataBlock.bombs > 0)
        {
            if(DataBlock.bombs != lastBombs || fullRedraw)
            {
                if(!fullRedraw)
                {
                    clipRect(140, 15, 56, 9);
                    drawHudBackground();
                }
                lastBombs = DataBlock.bombs;
                // the score is drawn again when the bombs run out
                lastFuel = -1;
                String s2 = (new StringBuffer()).append("x").append(DataBlock.bombs).toString();
                fonts[1].drawString(graphics, s2, 165, 25, 36, true);
            }
        } else
        if(DataBlock.fuel != lastFuel || fullRedraw)
        {
            if(!fullRedraw)
            {
                clipRect(140, 15, 56, 9);
                drawHudBackground();
            }
            lastFuel = DataBlock.fuel;
            lastBombs = -1;
            String s3 = (new StringBuffer()).append("x").append(DataBlock.fuel).toString();
            fonts[1].drawString(graphics, s3, 165, 25, 36, true);
        }
        clipRect(0, 0, 208, 208);
        // Shown steadily from 20000 ms up; below that it blinks 150 ms on and 150 ms off. The
        // seconds round up, so 1500 ms shows 2.
        if(countdownShown && (ActorSprite.countdown >= 20000 || ActorSprite.countdown % 300 >= 150))
        {
            fonts[0].setPalette(0);
            String s4 = (new StringBuffer()).append("").append((ActorSprite.countdown + 999) / 1000).toString();
            fonts[0].drawString(graphics, s4, 200, 32, 24, true);
        }
        fullRedraw = false;
        Profiler.stopTimer(3);
    }

    /**
     * Does nothing once the player's health is at or below zero. That check is skipped while
     * player is null.
     */
    static void startCinematic(int index)
    {
        if(player != null && player.energy <= 0)
            return;
        byte tracks[][] = cinematics[index];
        cinematicState[index] = 0;
        cinematicFlags[index] |= 1;
        // Prepares each track: type 2 takes control of an existing actor, type 3 spawns one and
        // keeps its id in bytes 2-3 in place of the sprite set, and type 1 hands the camera to the
        // cinematic.
        for(int i = 0; i < tracks.length; i++)
        {
            byte track[];
            byte op = (track = tracks[i])[0];
            int firstKeyframe = 4;
            switch(op)
            {
            case 2:
                Actor actor = findObjectById(readShortAt(track, 2));
                actor.flags |= 0x40000000;
                actor.onEvent(null, 28, 0, 0, 0);
                firstKeyframe = 6;
                break;

            case 3:
                short spriteSet = readShortAt(track, 2);
                // With the loop bit set nothing is spawned, so a repeat reuses the actor id left
                // in the track by the first run.
                if((cinematicFlags[index] & 2) == 0)
                {
                    if(spriteSet >= frameSets.length || frameSets[spriteSet] == null)
                        new StringBuffer().append("Error, can not find sprite id: ").append(spriteSet);
                    writeShort(track, 2, (short)createObject(track[1], spriteSet, 0, 0).id);
                }
                firstKeyframe = 6;
                break;

            case 1:
                cameraMode = 1;
                break;
            }
            // The last two bytes of each track hold the offset of its first keyframe: 6 for types 2
            // and 3, 4 otherwise.
            writeShort(track, track.length - 2, (short)firstKeyframe);
        }

    }

    /**
     * Stops a running cinematic and releases what it held: controlled actors lose bit 0x40000000
     * and get event 25, spawned actors are activated and their track gets its sprite set back in
     * place of the id, and a cinematic camera returns to following. States below 0 return at once.
     * A player without energy clears the loop bit first, and keys are cleared at the end.
     */
    static void endCinematic(int index)
    {
        if(cinematicState[index] < 0)
            return;
        if(player != null && player.energy <= 0)
            cinematicFlags[index] &= -3;
        byte tracks[][] = cinematics[index];
        // -2 marks the cinematic ended, bit 4 records that it has ended once, and bit 1 (running)
        // is cleared.
        cinematicState[index] = -2;
        cinematicFlags[index] |= 4;
        cinematicFlags[index] &= -2;
        for(int i = 0; i < tracks.length; i++)
        {
            byte track[];
            switch((track = tracks[i])[0])
            {
            case 2:
                Actor actor = findObjectById(readShortAt(track, 2));
                actor.flags &= 0xbfffffff;
                actor.onEvent(actor, 25, 0, 0, 0);
                break;

            case 3:
                short spawnedId = readShortAt(track, 2);
                Actor spawned;
                if((cinematicFlags[index] & 2) == 0 && (spawned = findObjectById(spawnedId)) != null)
                {
                    if(spawned.cursor != null)
                        writeShort(track, 2, (short)spriteSetOfType(spawned.type, 0));
                    spawned.activate(true);
                }
                break;

            case 1:
                if(cameraMode == 1)
                    cameraMode = 2;
                break;
            }
        }

        clearKeys();
    }

    /**
     * Linear search; -1 when no cinematic has the id.
     */
    static private int findCinematicIndex(int id)
    {
        for(int i = 0; i < cinematicIds.length; i++)
            if(cinematicIds[i] == id)
                return i;

        return -1;
    }

    /**
     * Activates or deactivates the actor with this id unless it was created at run time (top flag
     * bit). If instead the id belongs to a cinematic, that cinematic's loop bit is cleared. Ids of
     * 0 and below, and the cinematic case, return null.
     */
    static public Actor acquireActor(int id, boolean on)
    {
        if(id > 0)
        {
            Actor actor;
            if((actor = findObjectById(id)) != null && (actor.flags & 0x80000000) == 0)
            {
                actor.activate(on);
                return actor;
            }
            int index;
            if((index = findCinematicIndex(id)) >= 0)
                cinematicFlags[index] &= -3;
            else
                return null;
        }
        return null;
    }

    /**
     * Spawns the actor with this id unless it was created at run time or is a shape (type 2). If
     * the id belongs to a cinematic that is not running, that cinematic starts instead. Only the
     * actor case returns non-null.
     */
    static public Actor spawnActor(int id)
    {
        if(id > 0)
        {
            Actor actor;
            if((actor = findObjectById(id)) != null && (actor.flags & 0x80000000) == 0 && actor.type != 2)
            {
                actor.spawn();
                return actor;
            }
            int index;
            if((index = findCinematicIndex(id)) >= 0 && cinematicState[index] < 0)
                startCinematic(index);
            else
                return null;
        }
        return null;
    }

    /**
     * Parses the level's cinematic data into one byte copy per track. The layout is a count byte,
     * then per cinematic an id short, a track count byte and two skipped bytes. Per track come a
     * kind byte, one more byte, an actor id (kind 2) or sprite set (kind 3) as a short, a command
     * count short and the commands. Each command is a start frame short, an argument count byte
     * and typed arguments, whose payloads the switch below skips.
     */
    static private void loadCinematics(byte data[])
    {
        new StringBuffer().append("data.length = ").append(data.length);
        int i = 0;
        short number_of_cinematics = data[i++];
        cinematics = new byte[number_of_cinematics][][];
        cinematicIds = new short[number_of_cinematics];
        cinematicSpan = new short[number_of_cinematics];
        new StringBuffer().append("number_of_cinematics = ").append(number_of_cinematics);
        for(int j = 0; j < number_of_cinematics; j++)
        {
            short maxStartFrame = 0;
            short id = readShortAt(data, i);
            i += 2;
            cinematicIds[j] = id;
            byte number_of_tracks = data[i++];
            i += 2;
            cinematics[j] = new byte[number_of_tracks][];
            new StringBuffer().append("number_of_tracks = ").append(number_of_tracks);
            for(int k = 0; k < number_of_tracks; k++)
            {
                int trackStart;
                byte kind = data[trackStart = i++];
                i++;
                switch(kind)
                {
                default:
                    break;

                case 3:
                    short spriteSet = readShortAt(data, i);
                    i += 2;
                    // Sprite sets that cinematics spawn join the level's load mask here, before
                    // the sprite load steps run.
                    spriteSetMask |= 1L << spriteSet;
                    break;

                case 1:
                    break;

                case 2:
                    i += 2;
                    break;
                }
                short number_of_commands = readShortAt(data, i);
                i += 2;
                for(int m = 0; m < number_of_commands; m++)
                {
                    short start_frame = readShortAt(data, i);
                    i += 2;
                    if(start_frame > maxStartFrame)
                        maxStartFrame = start_frame;
                    byte number_of_args = data[i++];
                    for(int n = 0; n < number_of_args; n++)
                    {
                        byte arg_type = data[i++];
                        // skip the argument's payload, whose size depends on its type
                        switch(arg_type & 0xff)
                        {
                        case 11:
                        case 12:
                        case 21:
                        case 31:
                        case 41:
                            i += 2;
                            break;

                        case 22:
                        case 42:
                            i++;
                            continue;

                        case 23:
                        case 24:
                        case 43:
                        case 44:
                            i += 4;
                            continue;

                        case 32:
                            i += 2;
                            continue;

                        // Payload sizes in bytes: 4 for the move types 11, 12, 21, 31 and 41 and
                        // for 23, 24, 43, 44, 34 and 38; 1 for 22 and 42; 2 for 32 and 37; 6 for
                        // 35 and 39; and 8 for 36. Cases 36, 35 and 34 fall through, adding 2
                        // each, and the step after the switch adds the last 2.
                        case 36:
                            i += 2;
                        case 35:
                        case 39:
                            i += 2;
                        case 34:
                        case 38:
                            i += 2;
                            break;

                        case 37:
                            break;

                        default:
                            continue;
                        }
                        i += 2;
                    }

                }

                int track_len = i - trackStart;
                cinematics[j][k] = new byte[track_len + 2];
                System.arraycopy(data, trackStart, cinematics[j][k], 0, track_len);
            }

            cinematicSpan[j] = maxStartFrame;
        }

        // Every cinematic starts at -1 (never played) with no flags.
        cinematicState = new short[number_of_cinematics];
        for(int x = 0; x < cinematicState.length; x++)
            cinematicState[x] = -1;

        cinematicFlags = new byte[number_of_cinematics];
    }
    // ---- from GameCanvas.4.java

    private static int[] timeStamps;
    private static boolean novideo;
    private static boolean sound;

    /**
     * Builds actorSlots from levelScript, one actor per record with its class chosen by type, and
     * then sorts the slots by id, which also sets idOffset. It resets Actor first, so the same
     * call serves both a level load and a restart.
     */
    private static void loadActors()
    {
        // The base sprite sets and the level's join those that the cinematics ask for.
        spriteSetMask |= 0x1805L | levelSpriteSets[currentLevel];
        actorSlots = new Actor[250];
        actorCount = 0;
        Actor.reset();
        // Each record: a signed count followed by that many little-endian shorts
        for(int pos = 0; pos < levelScript.length; )
        {
            final byte count = levelScript[pos++];
            final short[] param = new short[count];
            for(int i = 0; i < count; ++i)
            {
                // Little-endian: bytes 0x34 then 0x12 give 0x1234. The high byte is sign-extended,
                // but the short cast keeps the same 16 bits.
                param[i] = (short)((levelScript[pos++] & 0xFF) + (levelScript[pos++] << 8));
            }
            Actor object = null;
            // param[0] selects the concrete class. Type 1 also becomes the player that the
            // camera and save code depend on.
            switch(param[0])
            {
                case 1:
                {
                    object = player = (DataBlock)DataBlock.create(param[0], param);
                    break;
                }
                case 23:
                case 26:
                case 25:
                case 46:
                case 41:
                case 28:
                case 9:
                case 8:
                case 4:
                case 32:
                case 38:
                case 37:
                case 44:
                {
                    object = MonsterAi.create(param[0], param);
                    break;
                }
                case 36:
                {
                    object = ActorSprite.create(param[0], param);
                    break;
                }
                default:
                {
                    object = Actor.create(param[0], param);
                    break;
                }
            }
            actorSlots[actorCount++] = object;
        }
        sortObjects(0);
    }

    /**
     * Appends a run-time actor with the next free id, which keeps the slots sorted without another
     * sort. Type 5 gets its own params with param 8 = 14, and sprite -1 means no cursor. x and y
     * are 8.8 fixed point, rounded to pixels for the cursor.
     */
    public static Actor createObject(final int type, final int sprite, int x, int y)
    {
        Actor object = null;
        switch(type)
        {
            case 5:
            {
                object = new Actor();
                object.params = new short[11];
                // the id that is assigned below
                object.params[1] = (short)(idOffset + actorCount);
                object.params[8] = 14;
                object.params[9] = 2;
                break;
            }
            default:
            {
                object = new Actor();
                break;
            }
        }
        object.id = idOffset + actorCount;
        actorSlots[actorCount++] = object;
        object.type = type;
        if(sprite != -1)
        {
            object.cursor = new Cursor(frameSets[sprite], roundFixed(x), roundFixed(y));
        }
        // Sets the top bit, which restartLevel later uses to remove spawned actors when restoring a
        // save, plus bit 0x20.
        object.flags |= 0x80000020;
        object.x = x;
        object.y = y;
        object.init();
        object.refresh();
        object.update();
        object.setState(0);
        object.setFlags(128);
        return object;
    }

    /**
     * Type 12 actor on sprite set 6 playing animation 3, with flags 1024 and 4096 set.
     */
    public static Actor createFuelPickup(final int x, final int y, int extra)
    {
        final Actor object = createObject(12, 6, x, y);
        object.cursor.setAnimation(3, -1);
        object.refresh();
        object.setFlags(1024);
        object.setFlags(4096);
        return object;
    }

    /**
     * Type 24 actor on sprite set 15. Its params are replaced after creation by a 12-entry array
     * holding its id, the direction at 7 and the fixed values 3 and 200 at 9 and 10, and it is
     * initialised again with them and placed at (x, y).
     */
    public static Actor createWalker(final int x, final int y, final int direction, int n4, int damage, int speed, int n7)
    {
        final Actor object;
        (object = createObject(24, 15, x, y)).params = new short[12];
        object.params[1] = (short)object.id;
        object.params[6] = 0;
        object.params[7] = (short)direction;
        object.params[8] = 0;
        object.params[9] = 3;
        object.params[10] = 200;
        object.params[11] = 0;
        object.init();
        object.setPosition(x, y);
        object.cursor.setAnimation(0, -1);
        object.refresh();
        object.setFlags(1024);
        object.setFlags(4096);
        return object;
    }

    /**
     * Runs one AI tick: visible actors, then cinematics, then camera, then the fuel.
     */
    private static void updateAi()
    {
        // levelResults[0] accumulates elapsed frame time across ticks.
        levelResults[0] += frameDelta;
        Profiler.startTimer(4, "AI:");
        refreshVisible();
        Actor.updateAll(0);
        Profiler.stopTimer(4);
        int runningCount = 0;
        // Advance every running cinematic by one frame
        for(int i = 0; i < cinematicIds.length; ++i)
        {
            if(cinematicState[i] >= 0)
            {
                // Cinematics with bit 2 set, which loop, are not counted in runningCinematics.
                if((cinematicFlags[i] & 0x2) == 0)
                {
                    runningCount++;
                }
                boolean finished = true;
                final byte[][] tracks = cinematics[i];
                // frame holds the frame being played, while the state already points at the next
                // one.
                final short frame = cinematicState[i]++;
                for(int j = 0; j < tracks.length; ++j)
                {
                    final byte[] track = tracks[j];
                    final byte kind = track[0];
                    Actor obj = null;
                    switch(kind)
                    {
                        case 2:
                        case 3:
                        {
                            // If the controlled or spawned actor no longer exists, the whole track
                            // is skipped for this frame.
                            final short objectId = readShortAt(track, 2);
                            if((obj = findObjectById(objectId)) != null)
                            {
                                // Marks the actor as held by a cinematic. On frame 0 bit 8 is
                                // cleared, and unless bit 0x2000000 is set the actor's own motion
                                // is cancelled.
                                obj.flags |= 0x40000000;
                                if(frame == 0)
                                {
                                    obj.flags &= ~8;
                                }
                                if((obj.flags & 0x2000000) == 0)
                                {
                                    obj.clearMotion();
                                }
                                break;
                            }
                            continue;
                        }
                        default:
                        {
                            break;
                        }
                    }
                    // The last two bytes of a track hold the offset of its current keyframe
                    int pos = readShortAt(track, track.length - 2);
                    final int end = track.length - 2;
                    int destX = 0;
                    int destY = 0;
                    short destTime = -1;
                    // Keyframes are read from the cursor on. Any keyframe still in the future
                    // keeps the cinematic alive, and the cursor moves to a keyframe due next frame
                    // so later ticks skip the ones already played.
                    while(pos < end)
                    {
                        final short keyTime = readShortAt(track, pos);
                        if(frame < keyTime)
                        {
                            finished = false;
                            if(frame + 1 == keyTime)
                            {
                                writeShort(track, track.length - 2, (short)pos);
                            }
                        }
                        pos += 2;
                        final byte opCount = track[pos++];
                        boolean moved = false;
                        for(int k = 0; k < opCount; ++k)
                        {
                            final int op = track[pos++] & 0xFF;
                            switch(op)
                            {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                {
                                    final short moveX = readShortAt(track, pos);
                                    pos += 2;
                                    final short moveY = readShortAt(track, pos);
                                    pos += 2;
                                    // A move targets the first keyframe at or after the current
                                    // frame: its point and time become the destination, and the
                                    // keyframe loop stops after it. Type 12 gives a point to
                                    // centre the view on, so half of the 208x178 play area is
                                    // subtracted.
                                    if(keyTime >= frame)
                                    {
                                        destX = moveX;
                                        destY = moveY;
                                        if(op == 12)
                                        {
                                            destX -= 104;
                                            destY -= 89;
                                        }
                                        destTime = keyTime;
                                        moved = true;
                                    }
                                    break;
                                }
                                case 22:
                                case 42:
                                {
                                    final int anim = track[pos++] & 0xFF;
                                    // Other commands act only on their exact frame; reading
                                    // obj.cursor here assumes the track controls an actor.
                                    if(keyTime == frame && anim != obj.cursor.animation)
                                    {
                                        obj.cursor.setAnimation(anim, -1);
                                    }
                                    break;
                                }
                                case 23:
                                case 43:
                                {
                                    int setBits = readIntAt(track, pos);
                                    pos += 4;
                                    if(keyTime == frame)
                                    {
                                        if((setBits & 0x800000) != 0)
                                        {
                                            // Bit 0x800000 in a flag command stands for bit 8.
                                            setBits = (setBits & ~0x800000) | 8;
                                        }
                                        obj.flags |= setBits;
                                    }
                                    break;
                                }
                                case 24:
                                case 44:
                                {
                                    int clearBits = readIntAt(track, pos);
                                    pos += 4;
                                    if(keyTime == frame)
                                    {
                                        if((clearBits & 0x800000) != 0)
                                        {
                                            clearBits = (clearBits & ~0x800000) | 8;
                                        }
                                        obj.flags &= ~clearBits;
                                    }
                                    break;
                                }
                                case 32:
                                {
                                    pos += 2;
                                    break;
                                }
                                case 34:
                                {
                                    final short targetId = readShortAt(track, pos);
                                    pos += 2;
                                    final short command = readShortAt(track, pos);
                                    pos += 2;
                                    // the other actor; obj stays the track's own
                                    Actor other;
                                    if(keyTime == frame)
                                    {
                                        switch(command)
                                        {
                                            case 0:
                                            {
                                                if((other = findObjectById(targetId)) != null)
                                                {
                                                    other.update();
                                                }
                                                break;
                                            }
                                            case 1:
                                            {
                                                if((other = findObjectById(targetId)) != null)
                                                {
                                                    other.setActive(false);
                                                    other.setFlags(32);
                                                }
                                                break;
                                            }
                                            default:
                                            {
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                                // Commands 32, 35, 36, 38 and 39 are stepped over without any
                                // effect here.
                                case 35:
                                {
                                    pos += 2;
                                    pos += 2;
                                    pos += 2;
                                    break;
                                }
                                case 36:
                                {
                                    pos += 2;
                                    pos += 2;
                                    pos += 2;
                                    pos += 2;
                                    break;
                                }
                                case 37:
                                {
                                    final short effectId = readShortAt(track, pos);
                                    if(keyTime == frame)
                                    {
                                        stopEffects(0);
                                        playSound(effectId);
                                    }
                                    pos += 2;
                                    break;
                                }
                                case 38:
                                {
                                    pos += 2;
                                    pos += 2;
                                    break;
                                }
                                case 39:
                                {
                                    pos += 2;
                                    pos += 2;
                                    pos += 2;
                                    break;
                                }
                                default:
                                {
                                    break;
                                }
                            }
                        }
                        if(!moved)
                        {
                            continue;
                        }
                        // After a move on its own frame, the cursor advances past it when the next
                        // keyframe is due next frame.
                        if(frame == keyTime && pos < end)
                        {
                            finished = false;
                            if(frame + 1 == readShortAt(track, pos))
                            {
                                writeShort(track, track.length - 2, (short)pos);
                            }
                        }
                        break;
                    }
                    if(kind == 1)
                    {
                        cameraMode = 1;
                        if(destTime >= 0)
                        {
                            // Each frame moves an equal share of the remaining distance, so the
                            // camera lands at destTime: from 0 to 100 with destTime 9 at frame 0,
                            // it moves 100/10, then 90/9, and so on, 10 per frame.
                            final int stepX = (destX - cameraX) / (destTime - frame + 1);
                            final int stepY = (destY - cameraY) / (destTime - frame + 1);
                            cameraX += stepX;
                            cameraY += stepY;
                        }
                    }
                    else if(obj != null && destTime >= 0)
                    {
                        // Actors move the same way, in 8.8 fixed point.
                        final int fixedDestX = destX << Tables.FIXED_SHIFT;
                        final int fixedDestY = destY << Tables.FIXED_SHIFT;
                        obj.x += (fixedDestX - obj.x) / (destTime - frame + 1);
                        obj.y += (fixedDestY - obj.y) / (destTime - frame + 1);
                    }
                }
                // A cinematic ends once no track has a keyframe in the future; looping ones start
                // again at once.
                if(finished)
                {
                    endCinematic(i);
                    if((cinematicFlags[i] & 0x2) != 0x0)
                    {
                        startCinematic(i);
                    }
                }
            }
        }
        runningCinematics = runningCount;
        updateCamera();
        // Refills the fuel by one every 6 frames while it is between 1 and 99. At 0 it steps up
        // only every 12 frames. Any bonus is added in one go, with no cap.
        if(DataBlock.fuel > 0 && DataBlock.fuel < 100 && frameCounter % 6 == 0)
        {
            ++DataBlock.fuel;
        }
        if(DataBlock.fuel == 0 && frameCounter % 12 == 0)
        {
            ++DataBlock.fuel;
        }
        if(DataBlock.fuelBonus > 0)
        {
            DataBlock.fuel += DataBlock.fuelBonus;
            DataBlock.fuelBonus = 0;
        }
    }

    /**
     * Clears camera, scroll and cross-actor references before a level starts, restarts or unloads,
     * and replaces levelResults with a fresh array. Unloading sets the camera limits to 0;
     * otherwise they are recomputed from layer 0, which must therefore be loaded.
     */
    private static void resetState(final boolean unloading)
    {
        cameraTarget = null;
        cameraFocus = null;
        Actor.selected = null;
        Actor.lastSelected = null;
        DataBlock.bombBlast = null;
        DataBlock.marker = null;
        DataBlock.homingTarget = null;
        DataBlock.nearestTarget = null;
        DataBlock.fuelDrop = null;
        scrollX = 0;
        pendingB = 0;
        pendingA = 0;
        pendingB = 0;
        viewRect = new int[4];
        cameraY = 0;
        cameraX = 0;
        targetY = 0;
        targetX = 0;
        shakeDy = 0;
        shakeDx = 0;
        cameraMinX = 0;
        cameraMinY = 0;
        cameraMode = 0;
        DataBlock.paused = false;
        countdownShown = false;
        vehicle = null;
        levelResults = new int[6];
        if(unloading)
        {
            cameraMaxX = 0;
            cameraMaxY = 0;
        }
        else
        {
            mapWidth = layerColumns[0] << 4;
            mapHeight = layerRows[0] << 4;
            cameraMaxX = mapWidth - 208;
            cameraMaxY = mapHeight - 178;
        }
        runningCinematics = 0;
        fullRedraw = true;
    }

    /**
     * Rebuilds the level's actors from the script and the shapes, then either restores the
     * checkpoint in saveData (when restore is true and its id is positive) or starts fresh and
     * records progress. A restore ends every cinematic, removes run-time actors and reads back
     * flags, player values, camera limits and each actor's block, and afterwards sets the player's
     * energy to 100.
     */
    private static void restartLevel(final boolean restore)
    {
        mapChanged = false;
        resetState(false);
        cinematicState = new short[cinematics.length];
        for(int i = 0; i < cinematicState.length; ++i)
        {
            cinematicState[i] = -1;
        }
        cinematicFlags = new byte[cinematics.length];
        for(int j = 0; j < actorCount; ++j)
        {
            if(actorSlots[j] != null)
            {
                actorSlots[j] = null;
            }
        }
        Actor.reset();
        actorCount = 0;
        player = null;
        loadActors();
        if(shapeEntryIds[currentLevel] != -1)
        {
            buildShapes();
        }
        for(int k = 0; k < actorCount; ++k)
        {
            if(actorSlots[k] != null)
            {
                actorSlots[k].init();
            }
        }
        if(restore && readShortAt(saveData, 11) > 0)
        {
            if(readShortAt(saveData, 11) > 0)
            {
                int pos = 13;
                if(cinematicFlags != null)
                {
                    for(int i = 0; i < cinematicState.length; ++i)
                    {
                        // With the loop bit cleared, endCinematic also hands back spawned actors
                        // and restores their sprite sets.
                        cinematicFlags[i] &= ~2;
                        endCinematic(i);
                    }
                }
                resetState(false);
                Actor.clear(0);
                visibleActors = null;
                visibleActorCount = 0;
                if(cinematicFlags != null)
                {
                    for(int i = 0; i < cinematicFlags.length; ++i)
                    {
                        cinematicFlags[i] = saveData[pos++];
                        cinematicFlags[i] &= ~2;
                    }
                }
                for(int k = 0; k < actorCount; ++k)
                {
                    // Run-time actors carry the top flag bit. removeObject moves the last slot
                    // into this one, so k steps back to check the moved actor.
                    if((actorSlots[k].flags & 0x80000000) != 0x0)
                    {
                        removeObject(actorSlots[k]);
                        --k;
                    }
                }
                // Field order must match the writer exactly: paused, fuel, energy, camera focus id,
                // four map bounds, then per-actor blocks.
                DataBlock.paused = saveData[pos] == 1;
                ++pos;
                player.setPaused(DataBlock.paused);
                player.setState(0);
                DataBlock.fuel = readShortAt(saveData, pos);
                pos += 2;
                player.energy = saveData[pos];
                ++pos;
                cameraFocus = null;
                final Actor savedFocus = findObjectById(readShortAt(saveData, pos));
                pos += 2;
                cameraMinX = readShortAt(saveData, pos);
                pos += 2;
                cameraMaxX = readShortAt(saveData, pos);
                pos += 2;
                cameraMinY = readShortAt(saveData, pos);
                pos += 2;
                cameraMaxY = readShortAt(saveData, pos);
                pos += 2;
                for(int k = 0; k < actorCount; ++k)
                {
                    pos = actorSlots[k].load(saveData, pos);
                }
                setCameraTarget(player, true);
                cameraTarget.setState(0);
                updateCamera();
                cameraFocus = savedFocus;
                if(savedFocus != null)
                {
                    // Re-arms the saved camera focus only after the camera has snapped, so focusCamera
                    // takes over on the next update.
                    cameraFocus.timer = 194;
                }
                cameraDirty = true;
                cameraMode = 0;
                updateCamera();
            }
            readSaveData();
            player.energy = 100;
        }
        else
        {
            readSaveData();
            // A fresh start records the level as reached.
            writeSave(0);
            setCameraTarget(player, true);
            updateCamera();
            visibleDirty = true;
        }
        updateAi();
        cameraDirty = true;
    }

    /**
     * When visibleDirty is set, it sorts every actor: bit 0x80 actors are updated, bit 0x8000000
     * actors are deactivated, actors with none of 0xC000020 are listed when near and deactivated
     * when far, and the remaining actors are only deactivated when far. Every tick it then updates
     * the listed actors that have neither 0x2000000 nor 0x4000000 set, except a type 43 whose
     * timer is -2.
     */
    static void refreshVisible()
    {
        if(visibleDirty)
        {
            if(visibleActors == null)
            {
                visibleActors = new Actor[120];
            }
            for(int i = 0; i < visibleActorCount; ++i)
            {
                visibleActors[i] = null;
            }
            visibleActorCount = 0;
            // View centre in 8.8: the camera corner plus 104 and 89 pixels, half of the 208x178
            // play area.
            viewCenterX = (cameraX + 104) << 8;
            viewCenterY = (cameraY + 89) << 8;
            for(int k = 0; k < actorCount; ++k)
            {
                Actor actor;
                if(((actor = actorSlots[k]).flags & 0x80) != 0x0)
                {
                    actor.update();
                }
                else if((actor.flags & 0x8000000) != 0x0)
                {
                    actor.setActive(false);
                }
                else if((actor.flags & 0xC000020) == 0x0)
                {
                    if(isVisible(actor))
                    {
                        visibleActors[visibleActorCount++] = actor;
                    }
                    else
                    {
                        actor.setActive(false);
                    }
                }
                else if(!isVisible(actor))
                {
                    actor.setActive(false);
                }
            }
            tileDriftX = 0;
            tileDriftY = 0;
            visibleDirty = false;
        }
        for(int l = 0; l < visibleActorCount; ++l)
        {
            if((visibleActors[l].flags & 0x2000000) == 0x0 && (visibleActors[l].type != 43 || visibleActors[l].timer != -2) && (visibleActors[l].flags & 0x4000000) == 0x0)
            {
                visibleActors[l].update();
            }
        }
    }

    /**
     * Inclusive rectangle test: boxes that only share an edge still count as overlapping.
     */
    static final boolean overlaps(final int left1, final int top1, final int right1, final int bottom1, final int left2, final int top2, final int right2, final int bottom2)
    {
        if(right1 < left2 || left1 > right2 || bottom1 < top2 || top1 > bottom2)
        {
            return false;
        }
        return true;
    }

    /**
     * Tests an 8.8 box against the current view.
     */
    public static boolean overlapsView(final int[] box)
    {
        return overlaps(box[0], box[1], box[2], box[3], GameCanvas.viewRect[0], GameCanvas.viewRect[1], GameCanvas.viewRect[2], GameCanvas.viewRect[3]);
    }

    /**
     * Shape actors (type 2) test their box against the padded view. Any other actor counts as
     * visible when its Manhattan distance from the view centre is under 440 pixels (112640 in
     * 8.8).
     */
    private static boolean isVisible(final Actor actor)
    {
        if(actor.type == 2)
        {
            final int[] box;
            return overlaps((box = actor.worldBox(actor.bounds))[0], box[1], box[2], box[3], GameCanvas.viewRectPadded[0], GameCanvas.viewRectPadded[1], GameCanvas.viewRectPadded[2], GameCanvas.viewRectPadded[3]);
        }
        if(Math.abs(viewCenterX - actor.x) + Math.abs(viewCenterY - actor.y) < 112640)
        {
            return true;
        }
        return false;
    }

    /**
     * A null target keeps the current one, or falls back to player if there is none. Either way
     * the camera snaps.
     */
    static void setCameraTarget(final Actor target, final boolean b)
    {
        if(target == null)
        {
            cameraDirty = true;
            if(GameCanvas.cameraTarget == null)
            {
                GameCanvas.cameraTarget = player;
                return;
            }
        }
        else if(target != GameCanvas.cameraTarget)
        {
            GameCanvas.cameraTarget = target;
            cameraDirty = true;
        }
    }

    /**
     * Moves the last slot into the removed actor's place and re-sorts from the slot before it,
     * then destroys the actor. The search runs from the last slot down to slot 1, and the actor is
     * destroyed even when it is not found.
     */
    public static void removeObject(final Actor object)
    {
        for(int k = actorCount; --k > 0;)
        {
            if(actorSlots[k] == object)
            {
                --actorCount;
                actorSlots[k] = actorSlots[actorCount];
                actorSlots[actorCount] = null;
                sortObjects(k - 1);
                break;
            }
        }
        object.destroy();
    }

    // Keeps the slots ordered by id from the given index on
    private static void sortObjects(final int start)
    {
        // Each pass swaps the smallest remaining id into slot i, so the slots end in ascending
        // order; the work is quadratic in the slots after start.
        for(int i = start; i < actorCount - 1; ++i)
        {
            int j = i;
            while(j < actorCount)
            {
                if(actorSlots[i].id > actorSlots[j].id)
                {
                    final Actor object = actorSlots[i];
                    actorSlots[i] = actorSlots[j];
                    actorSlots[j] = object;
                }
                ++j;
            }
        }
        // Afterwards idOffset + actorCount is one above the last id: ids 5 to 14 in 10 slots give
        // idOffset 5, so the next actor gets 15.
        idOffset = actorSlots[actorCount - 1].id - actorCount + 1;
    }

    // Binary search over the id-sorted slots
    public static Actor findObjectById(int id)
    {
        if(id <= 0)
        {
            return null;
        }
        // The search is bounded above by the id itself and below by id - idOffset - 1, and each
        // round halves the range; when the midpoint stops moving without a match it returns null.
        int high = Math.min(actorCount - 1, id);
        int low = Math.max(0, id - idOffset - 1);
        int mid = high;
        while(low <= high)
        {
            final int slotId = actorSlots[mid].id;
            if(slotId > id)
            {
                high = mid;
            }
            else
            {
                if(slotId >= id)
                {
                    return actorSlots[mid];
                }
                low = mid;
            }
            final int nextMid = (low + high) / 2;
            if(mid == nextMid)
            {
                break;
            }
            mid = nextMid;
        }
        return null;
    }

    /**
     * Moves the camera by one tick and refreshes everything derived from it. Outside cinematic
     * mode it gets a target, snaps to it if cameraDirty is set, and otherwise accelerates toward
     * it under a speed cap. The shake, the clamp to the limits, the view rectangles and the back
     * buffer update follow in every mode.
     */
    static void updateCamera()
    {
        switch(cameraMode)
        {
            case 1:
            {
                break;
            }
            default:
            {
                cameraSpeedCapX = 8;
                cameraSpeedCapY = 8;
                if(cameraFocus != null && cameraFocus.timer != 0)
                {
                    cameraFocus.focusCamera();
                }
                else
                {
                    centerView();
                }
                if(cameraDirty)
                {
                    velocityX = 0;
                    // A snap sets horizontal speed to 0 and vertical speed to the size of the
                    // vertical jump.
                    velocityY = targetY - cameraY;
                    cameraX = targetX;
                    cameraY = targetY;
                    cameraDirty = false;
                    break;
                }
                final int targetDiffX = targetX - cameraX;
                final int targetDiffY = targetY - cameraY;
                // Near the target the cap becomes half the remaining distance: 10 pixels away with
                // a cap of 8, the cap drops to 5, so the camera slows as it arrives.
                if(Math.abs(targetDiffX) <= cameraSpeedCapX << 1)
                {
                    if(Math.abs(targetDiffX) > 1)
                    {
                        cameraSpeedCapX = Math.abs(targetDiffX) / 2;
                    }
                    else
                    {
                        cameraSpeedCapX = Math.abs(targetDiffX);
                    }
                }
                velocityX += roundFixed(Actor.step((targetDiffX > 0) ? Metrics.CAMERA_ACCEL_X : (-Metrics.CAMERA_ACCEL_X)));
                velocityX = clamp(velocityX, -cameraSpeedCapX, cameraSpeedCapX);
                if(Math.abs(targetDiffY) <= cameraSpeedCapY << 1)
                {
                    if(Math.abs(targetDiffY) > 1)
                    {
                        cameraSpeedCapY = Math.abs(targetDiffY) / 2;
                    }
                    else
                    {
                        cameraSpeedCapY = Math.abs(targetDiffY);
                    }
                }
                velocityY += roundFixed(Actor.step((targetDiffY > 0) ? Metrics.CAMERA_ACCEL_Y : (-Metrics.CAMERA_ACCEL_Y)));
                // When following the player upward and it is near the top margin, the camera moves
                // up at full capped speed.
                if(cameraTarget == player && targetDiffY < 0 && roundFixed(player.y - Metrics.PLAYER_TALL_HEIGHT) - 32 < cameraY)
                {
                    velocityY = -cameraSpeedCapY;
                }
                velocityY = clamp(velocityY, -cameraSpeedCapY, cameraSpeedCapY);
                cameraX += velocityX;
                cameraY += velocityY;
                break;
            }
        }
        // Screen shake alternates direction each frame while fading out
        if(shaking != 0)
        {
            shaking = -shaking;
            shakeDy = -shakeDy;
            shakeDx = -shakeDx;
            if(shakeDy > 0)
            {
                --shakeDy;
            }
            if(shakeDx > 0)
            {
                --shakeDx;
            }
            if(shakeDy == 0 && shakeDx == 0)
            {
                shaking = 0;
            }
        }
        shakeCooldown -= frameDelta;
        cameraX += shakeDx;
        cameraY += shakeDy;
        cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
        cameraY = clamp(cameraY, cameraMinY, cameraMaxY);
        // Inclusive view in 8.8: 208 columns from cameraX to cameraX + 207 and 178 rows.
        GameCanvas.viewRect[0] = cameraX << 8;
        GameCanvas.viewRect[1] = cameraY << 8;
        GameCanvas.viewRect[2] = (cameraX + 207) << 8;
        GameCanvas.viewRect[3] = (cameraY + 177) << 8;
        GameCanvas.viewRectPadded[0] = GameCanvas.viewRect[0] - 112640;
        GameCanvas.viewRectPadded[1] = GameCanvas.viewRect[1] - 112640;
        GameCanvas.viewRectPadded[2] = GameCanvas.viewRect[2] + 112640;
        GameCanvas.viewRectPadded[3] = GameCanvas.viewRect[3] + 112640;
        Profiler.startTimer(5, "UpdateMapBuffer:");
        // Repaints the back buffer cells the new camera position reveals.
        scrollTo(cameraX, cameraY, 16, 16, 14, 13);
        Profiler.stopTimer(5);
    }

    /**
     * Starts a shake of 3 pixels on both axes unless one is already running or cooling down;
     * updateCamera then applies -3, 2, -2, 1, -1 and stops at 0.
     */
    static void startShake(final int n, final int n2)
    {
        if(shaking != 0 || shakeCooldown > 0)
        {
            return;
        }
        shaking = 1;
        shakeDy = 3;
        shakeDx = 3;
        shakeCooldown = 0;
    }
    // ---- from GameCanvas.5.java

    static boolean resumeNeeded;
    static int runState;
    private static long frameNow;
    private long lastFrameTime;
    private static long lastMillis;
    private static Hashtable keyCodeMap;
    private static Hashtable gameKeyMap;
    static int intersectX;
    static int intersectY;
    
    // Computes the camera target position from the followed actor and clamps it to the map bounds.
    static void centerView() {
        // The player gets a faster camera and a framing offset; any other target is
        // centered on its position at a fixed 16 pixels a frame.
        if (cameraTarget == player) {
            // The player target moves under a cap of twice the rounded follow step per tick.
            cameraSpeedCapX = roundFixed(Actor.step(Metrics.CAMERA_FOLLOW_SPEED)) << 1;
            cameraSpeedCapY = roundFixed(Actor.step(Metrics.CAMERA_FOLLOW_SPEED)) << 1;
            int centerX;
            if (player.state == 106) {
                player.prepareQuery();
                // In player state 106 the centre of the query box is used instead of the player's
                // x.
                centerX = Actor.queryBox[0] + Actor.queryBox[2] >> 1;
            }
            else {
                centerX = player.x;
            }
            final int bottom = player.worldBox(player.bounds)[3];
            if (player.state != 137) {
                // The view leads the player by 14 pixels in the facing direction. After the 89
                // subtracted below, the bottom of the player's box sits 126 pixels below the top
                // of the play area (44 + 89 - 7).
                targetX = roundFixed(centerX + ((player.isFacingLeft() ? -14 : 14) << 8));
                targetY = roundFixed(bottom - 11264) + 7;
            }
            else {
                targetX = roundFixed(cameraTarget.x);
                targetY = roundFixed(cameraTarget.y) - 36;
            }
        }
        else {
            targetX = roundFixed(cameraTarget.x);
            targetY = roundFixed(cameraTarget.y) + 7;
            cameraSpeedCapX = 16;
            cameraSpeedCapY = 16;
        }
        // The target is the camera's top-left corner, so the point moves to the centre of the
        // 208x178 play area before clamping.
        targetX -= 104;
        targetY -= 89;
        targetX = clamp(targetX, cameraMinX, cameraMaxX);
        targetY = clamp(targetY, cameraMinY, cameraMaxY);
    }
    
    /**
     * Level select screen. Entering lists the levels up to the highest one reached, confirming
     * stores the chosen level and asks for the difficulty, and key 19 returns to the main menu.
     */
    private void stepLevelSelect(final int phase) {
        if (phase == 0) {
            selectedIndex = 0;
            // A save that has finished all six levels stores 6, which is shown as level 5 so the
            // list stays within six entries; cheatsAllowed opens all six.
            maxLevel = saveData[7];
            if (maxLevel >= 6) {
                --maxLevel;
            }
            if (cheatsAllowed) {
                maxLevel = 5;
            }
            // The list holds maxLevel + 1 entries, so levelItems must have at least that many
            // elements.
            final int[] unlocked = new int[maxLevel + 1];
            for (int i = 0; i < maxLevel + 1; ++i) {
                unlocked[i] = levelItems[i];
            }
            setList(6, unlocked, 4);
            setLabels(2, 0, false);
            transitionDir = 1;
            fadeTime = 0L;
            fullRedraw = true;
        }
        if (phase == 1) {
            handleNavigation();
            final int justReleasedKey = findJustReleasedKey();
            if (justReleasedKey == 19) {
                queueState(6);
            }
            else if (justReleasedKey == 18 || justReleasedKey == 5 || justReleasedKey == 11) {
                // the difficulty is asked here too: no game starts without one
                currentLevel = selectedIndex;
                queueState(26);
            }
            stepTransition(true);
        }
        if (phase == 2 && (fullRedraw || redrawOnResume)) {
            graphics.setColor(16777215);
            fillRect(0, 0, 208, 208);
            drawBackground(true);
            boardSprite.setPalette(boardPalette);
            boardView.update(frameDelta);
            boardView.x = 104;
            boardView.y = 104;
            boardView.draw();
            fonts[0].drawString(graphics, getString(75), 104, 10, 3, true);
            drawMenu(123);
            clipRect(0, 0, 208, 208);
        }
    }
    
    /**
     * Phases: 0 enter, 1 update, 2 draw, 3 leave, 4 show, 5 hide. Level select is state 8, help
     * 9, the in-game menu 10, about 17 and the difficulty 26.
     */
    private void handleState(int phase) {
        if (phase == 5) {
            stopAllEffects();
            return;
        }
        if (phase == 4) {
            resumeAllEffects();
            fullRedraw = true;
            return;
        }
        switch (state) {
            case 1:
                if (phase == 0) {
                    // The cosine table is loaded before anything else, and images must exist
                    // before startup step 11.
                    loadTrigTable("/1", 0, 0);
                    images = new Image[1];
                    loadPhase = 0;
                    enterLoading();
                } else if (phase == 1) {
                    if (!loadDone) {
                        runLoadStep();
                        break;
                    }
                    // After the last startup step, the 11-byte record is copied into a fresh
                    // 5013-byte saveData, or a new save is made when none exists.
                    byte[] record = readRecord(recordName);
                    if (record == null) {
                        initSaveData();
                    } else {
                        saveData = new byte[5013];
                        System.arraycopy(record, 0, saveData, 0, record.length);
                    }
                    readSaveData();
                    // The sound question (state 3) is skipped when the application property asks
                    // for that.
                    queueState(isSoundQuestionOff() ? 6 : 3);
                } else if (phase == 2) {
                    drawProgress();
                }
                break;
            case 3:
                if (phase == 0) {
                    showQuestion(8, 1, false);
                    confirmed = false;
                    dialogOpen = true;
                } else if (phase == 1 && confirmed && !dialogOpen) {
                    confirmed = false;
                    // The first option turns both sound settings on, and the second turns both
                    // off.
                    soundOn = musicOn = dialogChoice == 1;
                    writeSaveRecord();
                    playMusic(3, false);
                    queueState(6);
                } else if (phase == 2) {
                    drawMenuScreen(-1);
                }
                break;
            case 4:
                if (phase == 0) {
                    stopAllEffects();
                    // enterLoading picks the step count from the loadPhase the caller set before
                    // queueing state 4.
                    enterLoading();
                    // a game started from the menus begins with the player's first values
                    if (loadPhase == 1) {
                        DataBlock.lives = 3;
                        DataBlock.bombs = 0;
                        DataBlock.fuel = 1000;
                    }
                } else if (phase == 1) {
                    if (!loadDone) {
                        runLoadStep();
                    } else if (loadPhase == 2 && stateAfterLoad == 14) {
                        // a level after the unload: load the next one
                        loadPhase = 1;
                        enterLoading();
                    } else {
                        if (loadPhase == 2) {
                            // After an unload back to the menus, the board freed for the level is
                            // built again.
                            setupMenu(true);
                        }
                        queueState(stateAfterLoad);
                    }
                } else if (phase == 2) {
                    drawProgress();
                }
                break;
            case 6:
            case 10:
            case 26:
                stepMenu(phase);
                break;
            case 8:
                stepLevelSelect(phase);
                break;
            case 9:
                if (phase == 0) {
                    // the sprite sets that the help pages draw
                    loadArchive("/6");
                    int[] helpSets = {3, 6, 13, 19};
                    for (int i = 0; i < 4; i++) {
                        if (frameSets[helpSets[i]] == null) {
                            loadSprite(helpSets[i]);
                        }
                    }
                    releaseStream();
                    helpPage = 0;
                    setLabels(2, -1, false);
                } else if (phase == 1) {
                    if (isKeyJustPressed(3) || isKeyJustPressed(4)) {
                        // Left steps back (adding 5 modulo 6 subtracts 1) and right steps forward:
                        // left from page 0 gives page 5.
                        helpPage = (helpPage + (isKeyJustPressed(3) ? 5 : 1)) % 6;
                        playSound(5);
                    } else if (isKeyJustReleased(19)) {
                        queueState(previousState);
                    }
                } else if (phase == 2) {
                    graphics.setColor(16777215);
                    fillRect(0, 0, 208, 208);
                    drawHelpPage(helpPage);
                }
                break;
            case 14:
                if (phase == 0) {
                    fullRedraw = true;
                    setLabels(-1, -1, false);
                } else if (phase == 1) {
                    if (isKeyJustReleased(19)) {
                        queueState(10);
                    } else {
                        updateAi();
                    }
                } else if (phase == 2) {
                    // the whole HUD each frame: the placeholder font is taller than the cells
                    // that renderFrame erases one by one
                    fullRedraw = true;
                    renderFrame();
                }
                break;
            case 15:
                if (phase == 0) {
                    // a new life starts with full energy
                    DataBlock.lastEnergy = 100;
                    // the last life is x0: MonsterAi's walker (26) throws only then
                    gameOver = --DataBlock.lives < 0;
                    if (gameOver) {
                        // While messageTimer is positive, paint clears all keys, so the game over
                        // text cannot be dismissed for 1500 ms, about 30 frames at 50 ms.
                        messageTimer = 1500;
                        setLabels(-1, -1, false);
                    } else {
                        // a running cinematic ends first, so that its tracks are whole again
                        for (int i = 0; i < cinematicState.length; i++) {
                            endCinematic(i);
                        }
                        // the par time outlives the respawn
                        int par = levelResults[5];
                        restartLevel(true);
                        levelResults[5] = par;
                        queueState(14);
                    }
                } else if (phase == 1 && gameOver && findJustReleasedKey() >= 0) {
                    // Any key after that resets the lives and unloads back to the main menu.
                    DataBlock.lives = 3;
                    loadPhase = 2;
                    stateAfterLoad = 6;
                    queueState(4);
                } else if (phase == 2 && gameOver) {
                    graphics.setColor(0);
                    fillRect(0, 0, 208, 208);
                    fonts[0].setPalette(1);
                    drawCenteredText(getString(10), 0, 104, 104, 1);
                }
                break;
            case 17:
                if (phase == 0) {
                    currentText = fonts[1].wrapText(getString(66), 190);
                    textLines = lineBreaks(currentText);
                    scrollTextHeight = 190;
                    scrollTextStartY = 208;
                    scrollTextY = scrollTextStartY;
                    scrollTextBuffer = null;
                    setLabels(2, -1, false);
                } else if (phase == 1) {
                    if (isKeyJustReleased(19)) {
                        queueState(6);
                    }
                } else if (phase == 2) {
                    graphics.setColor(0);
                    fillRect(0, 0, 208, 208);
                    // The text scrolls up one pixel per frame and starts again from the bottom
                    // once its last line has left.
                    if (drawScrollList(graphics, scrollTextY--, 0, 208)) {
                        scrollTextY = scrollTextStartY;
                    }
                }
                break;
            case 19:
                if (phase == 0) {
                    if (stopMusicPending) {
                        stopAllEffects();
                        stopMusicPending = false;
                    }
                    playSound(6);
                    // updateScores must run before currentLevel moves on, and writeSave(0) then
                    // records the new highest level.
                    updateScores();
                    ++currentLevel;
                    writeSave(0);
                    writeSaveRecord();
                    setLabels(-1, 0, false);
                } else if (phase == 1 && (isKeyJustReleased(18) || isKeyJustReleased(5))) {
                    loadPhase = 2;
                    // After the sixth level, the unload leads to the main menu instead of the next
                    // level.
                    stateAfterLoad = currentLevel < 6 ? 14 : 6;
                    queueState(4);
                } else if (phase == 2) {
                    fullRedraw = true;
                    renderFrame();
                    drawDialog(0, 0, 208, 40, 0, 128);
                    fonts[0].setPalette(0);
                    drawCenteredText(getString(11), 0, 104, 56, 1);
                    // The rows show elapsed seconds, the time bonus, slot 2 and the total in slot
                    // 4, each with the language's thousands separator.
                    for (int line = 0; line < 4; line++) {
                        int value = levelResults[line == 3 ? 4 : line];
                        drawCenteredText(formatArgs(getString(12 + line), formatNumber(value, languageIndex)), 0, 104, 84 + line * 20, 1);
                    }
                }
                break;
        }
    }

    /**
     * The main menu (state 6, menu 0), the in-game menu (state 10, menu 1) and the difficulty
     * that New game asks (state 26).
     */
    private void stepMenu(int phase) {
        if (phase == 0) {
            if (state == 6) {
                playMusic(3, false);
                // Main menu: item 58 is removed every time, and 74 (level select) while no level
                // has been reached.
                setList(0, mainMenuItems, 7);
                removeListItem(58, false);
                if (saveData[7] < 0) {
                    removeListItem(74, false);
                }
            } else if (state == 26) {
                setList(-1, difficultyItems, 2);
                // the saved choice: difficulty 1 is item 0, 2 item 1
                selectedIndex = difficulty / 2;
            } else {
                setList(1, inGameMenuItems, 6);
                removeListItem(77, false);
                removeListItem(55, false);
            }
            // Item 63 becomes the label for the current sound setting: 31 when on, 32 when off.
            replaceListItem(63, soundOn || musicOn ? 31 : 32);
            setLabels(state != 6 ? 2 : -1, 0, false);
            transitionDir = 1;
            fadeTime = 0L;
            fullRedraw = true;
        } else if (phase == 1) {
            if (confirmed && !dialogOpen) {
                // the exit question
                confirmed = false;
                if (dialogChoice == 1) {
                    // The first option of the exit question sets runState to -1, which ends the
                    // run loop, and run then destroys the MIDlet.
                    runState = -1;
                }
            }
            handleNavigation();
            int released = findJustReleasedKey();
            if (released == 19 && state != 6) {
                queueState(state == 10 ? 14 : 6);
            } else if (actionType == 0 && (released == 18 || released == 5 || released == 11)) {
                // Remembers the cursor per menu: slot 0 for the main menu, 1 for the in-game menu,
                // 2 for the difficulty.
                savedSelections[state == 6 ? 0 : (state == 10 ? 1 : 2)] = selectedIndex;
                switch (itemCodes[selectedIndex]) {
                    case 57:
                        currentLevel = 0;
                        queueState(26);
                        break;
                    case 43:
                    case 44:
                        // 1 normal, 2 hard, for the level chosen; load step 41 saves it
                        difficulty = itemCodes[selectedIndex] - 42;
                        loadPhase = 1;
                        stateAfterLoad = 14;
                        // actionType 1 makes updateTransition queue the loading state once the
                        // fade-out ends.
                        actionType = 1;
                        break;
                    case 74:
                        queueState(8);
                        break;
                    case 62:
                        queueState(9);
                        break;
                    case 65:
                        queueState(17);
                        break;
                    case 76:
                        queueState(14);
                        break;
                    case 31:
                    case 32:
                        // One toggle drives both settings: if either is on both turn off,
                        // otherwise both turn on.
                        soundOn = musicOn = !(soundOn || musicOn);
                        writeSaveRecord();
                        replaceListItem(itemCodes[selectedIndex], soundOn ? 31 : 32);
                        if (soundOn && state == 6) {
                            playMusic(3, false);
                        } else if (!soundOn) {
                            stopAllEffects();
                        }
                        break;
                    case 67:
                        // From the in-game menu, exit unloads the level and returns to the main
                        // menu; from the main menu it asks first.
                        if (state == 10) {
                            loadPhase = 2;
                            stateAfterLoad = 6;
                            queueState(4);
                        } else {
                            showQuestion(9, 1, false);
                            confirmed = false;
                            dialogOpen = true;
                        }
                        break;
                }
            }
            stepTransition(true);
        } else if (phase == 2) {
            drawMenuScreen(123);
        }
    }

    /**
     * The menu board on white, with the list when baseY is not negative.
     */
    private static void drawMenuScreen(int baseY) {
        graphics.setColor(16777215);
        fillRect(0, 0, 208, 208);
        drawBackground(true);
        // a level frees the board
        if (boardSprite != null) {
            boardSprite.setPalette(boardPalette);
            boardView.update(frameDelta);
            boardView.x = 104;
            boardView.y = 104;
            boardView.draw();
        }
        if (baseY >= 0) {
            drawMenu(baseY);
        }
        clipRect(0, 0, 208, 208);
    }

    /**
     * Restarts the step counter for the current loadPhase: 12 steps for startup, 42 (steps 0 to
     * 41) for a level and 4 for an unload.
     */
    private static void enterLoading() {
        loadStep = 0;
        loadDone = false;
        progressMax = loadPhase == 0 ? 12 : (loadPhase == 1 ? 42 : 4);
    }

    /**
     * A bar filling 158 pixels in proportion to the steps done: step 21 of 42 draws 79.
     */
    private static void drawProgress() {
        graphics.setColor(16777215);
        fillRect(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.drawRect(23, 98, 161, 11);
        fillRect(25, 100, 158 * loadStep / progressMax, 8);
    }

    /**
     * Line count, then the start and end of each line of a wrapped text.
     */
    private static short[] lineBreaks(String text) {
        short[] layout = new short[1];
        // Text ending in a newline yields a final empty line: "A\nB" gives [2, 0, 1, 2, 3], "A\n"
        // gives [2, 0, 1, 2, 2], and an empty text gives [1, 0, 0].
        for (int start = 0; start <= text.length(); ) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            short[] grown = new short[layout.length + 2];
            System.arraycopy(layout, 0, grown, 0, layout.length);
            grown[layout.length] = (short) start;
            grown[layout.length + 1] = (short) end;
            ++grown[0];
            layout = grown;
            start = end + 1;
        }
        return layout;
    }

    /**
     * Runs the fade each frame, which turns a chosen action into its state change.
     */
    private static void stepTransition(boolean instant) {
        updateTransition(instant);
    }

    /**
     * A band behind the menu board that opens with the fade (fadeTime 0..300).
     */
    private static void drawBackground(boolean fade) {
        // At fadeTime 150 the band is 104 high, running from y 52 to 155.
        int height = fade ? (int) (fadeTime * 104 / 300) : 104;
        graphics.setColor(0x1C3C8C);
        fillRect(0, 104 - height, 208, height << 1);
    }

    /**
     * Draws one of six help pages, with animated frames from sets 13, 6, 19 and 3 beside wrapped
     * strings, each animation advancing one frame every two game frames. These sets must be
     * loaded, which the enter phase of state 9 does.
     */
    private static void drawHelpPage(final int page) {
        fonts[1].setPalette(0);
        if (page == 0) {
            frameSets[13].drawFrame(graphics, 16, (frameCounter >> 1) % frameSets[13].getFrameCount(16), 21, 42, 0, 0, 0);
            frameSets[13].drawFrame(graphics, 17, (frameCounter >> 1) % frameSets[13].getFrameCount(17), 45, 42, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getString(119), 127), 71, 42, 6, true);
            frameSets[13].drawFrame(graphics, 15, (frameCounter >> 1) % frameSets[13].getFrameCount(15), 33, 68, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getString(120), 127), 71, 68, 6, true);
            frameSets[13].drawFrame(graphics, 22, (frameCounter >> 1) % frameSets[13].getFrameCount(22), 9, 94, 0, 0, 0);
            frameSets[13].drawFrame(graphics, 23, (frameCounter >> 1) % frameSets[13].getFrameCount(23), 57, 94, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getString(121), 108), 71, 94, 6, true);
            frameSets[13].drawFrame(graphics, 20, (frameCounter >> 1) % frameSets[13].getFrameCount(20), 33, 120, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getString(122), 127), 71, 120, 6, true);
            frameSets[13].drawFrame(graphics, 21, (frameCounter >> 1) % frameSets[13].getFrameCount(21), 33, 146, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getString(123), 108), 71, 146, 6, true);
            frameSets[13].drawFrame(graphics, 24, (frameCounter >> 1) % frameSets[13].getFrameCount(24), 33, 172, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getString(128), 108), 71, 172, 6, true);
        }
        if (page == 1) {
            frameSets[6].drawFrame(graphics, 3, (frameCounter >> 1) % frameSets[6].getFrameCount(3), 21, 104, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getString(135), 127), 52, 104, 6, true);
        }
        if (page == 2) {
            frameSets[6].drawFrame(graphics, 4, (frameCounter >> 1) % frameSets[6].getFrameCount(4), 21, 104, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getString(136), 127), 52, 104, 6, true);
        }
        if (page == 3) {
            frameSets[6].drawFrame(graphics, 1, (frameCounter >> 1) % frameSets[6].getFrameCount(1), 21, 52, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getString(137), 127), 52, 52, 6, true);
            frameSets[6].drawFrame(graphics, 2, (frameCounter >> 1) % frameSets[6].getFrameCount(2), 21, 110, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getString(138), 127), 52, 110, 6, true);
            frameSets[6].drawFrame(graphics, 0, (frameCounter >> 1) % frameSets[6].getFrameCount(0), 21, 156, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getString(139), 127), 52, 156, 6, true);
        }
        if (page == 4) {
            frameSets[19].drawFrame(graphics, 1, (frameCounter >> 1) % frameSets[19].getFrameCount(1), 21, 124, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getString(143), 127), 52, 104, 6, true);
        }
        if (page == 5) {
            frameSets[3].drawFrame(graphics, 0, (frameCounter >> 1) % frameSets[3].getFrameCount(0), 21, 104, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getString(125), 127), 52, 104, 6, true);
        }
    }
    
    /**
     * True when the application property "HAS-SOUND-QUESTION" ends in "0", ignoring case.
     */
    private static boolean isSoundQuestionOff() {
        return midlet.getAppProperty("HAS-SOUND-QUESTION") != null && midlet.getAppProperty("HAS-SOUND-QUESTION").toLowerCase().endsWith("0");
    }
    
    /**
     * Makes the canvas current, maps key codes to key indices and starts the state machine in
     * state 1 with its enter phase pending. painting stays true, so paint does nothing until the
     * run thread starts.
     */
    GameCanvas(final Object midletObject, final Object displayObject) {
        super();
        instance = this;
        runState = -1;
        painting = true;
        midlet = (MIDlet)midletObject;
        display = (Display)displayObject;
        resumeDisplay();
        gameKeyMap = new Hashtable();
        (keyCodeMap = new Hashtable()).put(new Integer(48), new Integer(6));
        keyCodeMap.put(new Integer(49), new Integer(7));
        keyCodeMap.put(new Integer(50), new Integer(1));
        keyCodeMap.put(new Integer(51), new Integer(9));
        keyCodeMap.put(new Integer(52), new Integer(3));
        keyCodeMap.put(new Integer(53), new Integer(5));
        keyCodeMap.put(new Integer(54), new Integer(4));
        keyCodeMap.put(new Integer(55), new Integer(13));
        keyCodeMap.put(new Integer(56), new Integer(2));
        keyCodeMap.put(new Integer(57), new Integer(15));
        keyCodeMap.put(new Integer(35), new Integer(17));
        keyCodeMap.put(new Integer(42), new Integer(16));
        keyCodeMap.put(new Integer(-6), new Integer(18));
        keyCodeMap.put(new Integer(-7), new Integer(19));
        // Codes -1 to -5 map to indices 1 to 5, the same indices as the keys '2', '8', '4', '6'
        // and '5', so both sets act alike.
        gameKeyMap.put(new Integer(-5), new Integer(5));
        gameKeyMap.put(new Integer(-1), new Integer(1));
        gameKeyMap.put(new Integer(-2), new Integer(2));
        gameKeyMap.put(new Integer(-3), new Integer(3));
        gameKeyMap.put(new Integer(-4), new Integer(4));
        lastMillis = System.currentTimeMillis();
        this.lastFrameTime = lastMillis;
        state = 1;
        queuedFromState = 1;
        previousState = -1;
        queuedState = -1;
        stateChanged = false;
        enterPending = true;
        framesInState = 0;
        millisInState = 0;
        Profiler.resetTimers();
        // Sprite cache groups 1, 2 and 3 get sizes 100, 50 and 90; the unload steps trim groups 3
        // and 1.
        Sprite.allocateGroups(4);
        Sprite.setGroupSize(1, 100);
        Sprite.setGroupSize(2, 50);
        Sprite.setGroupSize(3, 90);
    }
    
    /**
     * Collects garbage and sleeps 200 ms.
     */
    private static void gcAndPause(final int ignored) {
        System.gc();
        try {
            Thread.sleep(200L);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static int spriteSetOfType(final int type, final int ignored) {
        return Tables.SPRITE_SET_OF_TYPE[type];
    }
    
    /**
     * When min exceeds max, max wins: clamp(5, 10, 0) is 0.
     */
    private static int clamp(final int value, final int min, final int max) {
        return Math.min(Math.max(value, min), max);
    }
    
    /**
     * Draws the HUD background at x 104, frame 1 while bombs are held and frame 0 otherwise;
     * callers set the clip first so only one field is repainted.
     */
    private static void drawHudBackground() {
        if (DataBlock.bombs > 0) {
            frameSets[2].drawFrame(graphics, 1, 0, 104, 0, 0, 0, 0);
        }
        else {
            frameSets[2].drawFrame(graphics, 0, 0, 104, 0, 0, 0, 0);
        }
    }
    
    /**
     * Runs the hide phase, releases and suspends sounds, and sets resumeNeeded, which makes paint
     * return at once and the run loop idle until onShow.
     */
    public final void onHide() {
        if (state == 30) {
            Painter.setPaused(true);
        }
        try {
            this.handleState(5);
            Cursor.releaseSounds();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (!resumeNeeded) {
            resumeNeeded = true;
            Cursor.suspendSounds();
        }
    }
    
    /**
     * Runs the show phase and restarts the menu music unless the sound question is showing. If the
     * app was hidden, it resets the frame clocks so the first frame does not count the pause,
     * forces a redraw and clears keys.
     */
    public final void onShow() {
        if (state == 30) {
            Painter.setPaused(false);
        }
        try {
            this.handleState(4);
            if (state == 6 || state == 3) {
                if (state == 3) {
                    dialogChoice = 0;
                }
                if (state != 3 || !dialogOpen) {
                    playMusic(currentMusic, fadeAfter);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (resumeNeeded) {
            frameNow = System.currentTimeMillis();
            lastMillis = frameNow;
            this.lastFrameTime = frameNow;
            resumeNeeded = false;
            this.resumeDisplay();
            redrawOnResume = true;
            clearKeys();
        }
    }
    
    // Intersects segment (x1,y1)-(x2,y2) with segment (x3,y3)-(x4,y4).
    // Returns 1 and stores the rounded crossing point in intersectX/intersectY when they cross,
    // -1 when they are parallel and touch, 0 otherwise.
    static int intersectSegments(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4) {
        final long dx1 = x2 - x1;
        final long dx2 = x3 - x4;
        int minX;
        int maxX;
        if (dx1 < 0L) {
            minX = x2;
            maxX = x1;
        }
        else {
            minX = x1;
            maxX = x2;
        }
        if (dx2 > 0L) {
            if (maxX < x4 || x3 < minX) {
                return 0;
            }
        }
        else if (maxX < x3 || x4 < minX) {
            return 0;
        }
        final long dy1 = y2 - y1;
        final long dy2 = y3 - y4;
        int minY;
        int maxY;
        if (dy1 < 0L) {
            minY = y2;
            maxY = y1;
        }
        else {
            minY = y1;
            maxY = y2;
        }
        if (dy2 > 0L) {
            if (maxY < y4 || y3 < minY) {
                return 0;
            }
        }
        else if (maxY < y3 || y4 < minY) {
            return 0;
        }
        final long offsetX = x1 - x3;
        final long offsetY = y1 - y3;
        final long numeratorA = dy2 * offsetX - dx2 * offsetY;
        final long denominator = dy1 * dx2 - dx1 * dy2;
        if (denominator > 0L) {
            if (numeratorA < 0L || numeratorA > denominator) {
                return 0;
            }
        }
        else if (numeratorA > 0L || numeratorA < denominator) {
            return 0;
        }
        final long numeratorB = dx1 * offsetY - dy1 * offsetX;
        if (denominator > 0L) {
            if (numeratorB < 0L || numeratorB > denominator) {
                return 0;
            }
        }
        else if (numeratorB > 0L || numeratorB < denominator) {
            return 0;
        }
        if (denominator == 0L) {
            return -1;
        }
        // For (0,0)-(10,10) against (0,10)-(10,0), numeratorA is -100 and the denominator -200, so
        // x is 0 + (-1000 - 100) / -200 = 5, and y is likewise 5. The rounding term takes half the
        // denominator with the sign of the quotient.
        final long stepX = numeratorA * dx1;
        final long roundX = sameSignLong(stepX, denominator) ? denominator >> 1 : -denominator >> 1;
        intersectX = (int)(x1 + (stepX + roundX) / denominator);
        final long stepY = numeratorA * dy1;
        final long roundY = sameSignLong(stepY, denominator) ? denominator >> 1 : -denominator >> 1;
        intersectY = (int)(y1 + (stepY + roundY) / denominator);
        return 1;
    }
    
    /**
     * Inclusive range test with the bounds in either order: isBetween(10, 2, 5) and isBetween(2,
     * 10, 5) are both true.
     */
    public static boolean isBetween(final int bound1, final int bound2, final int value) {
        return bound1 > bound2 && value <= bound1 && value >= bound2 || bound1 <= bound2 && value >= bound1 && value <= bound2;
    }
    
    /**
     * Forces the next scrollTo to repaint the whole back buffer, and restores the play area clip.
     */
    static void resetScroll() {
        lastTileX = -1;
        lastTileY = -1;
        lastScrollX = -1;
        lastScrollY = -1;
        resetClip();
    }
    
    private static void resetClip() {
        clipX = 0;
        clipY = 30;
        clipW = 208;
        clipH = 178;
    }
    
    // Draws the image with its clip limited to the given rectangle inside the play area.
    private static void drawClippedImage(int x, int y, int width, int height, final int imageX, final int imageY, final Image image) {
        final Graphics g = graphics;
        final int top = clipY;
        final int areaWidth = clipW;
        final int areaHeight = clipH;
        final int left = 0;
        // Clips against x 0 and the play area starting at clipY, clipW wide and clipH high; an
        // empty result draws nothing.
        if (x < left) {
            width -= left - x;
            x = left;
        }
        if (y < top) {
            height -= top - y;
            y = top;
        }
        if (x + width > left + areaWidth) {
            width = left + areaWidth - x;
        }
        if (y + height > top + areaHeight) {
            height = top + areaHeight - y;
        }
        if (width > 0 && height > 0) {
            g.setClip(x, y, width, height);
            g.drawImage(image, imageX, imageY, 20);
        }
    }
    // ---- from GameCanvas.6.java
                         //Graphics to draw in frame
    private static Graphics activeGraphics = null;
    private static Graphics lastScreen = null;

    private static int totalMillis;
    
    /**
     * liveKeys is written by key events: 0 up, 1 to 126 held for that many latches, negative
     * released. paint copies it to frameKeys each frame, so every check in a frame sees the same
     * keys: 1 on the first frame, above 1 while held, negative on release.
     */
    private static byte[] frameKeys,
                                   liveKeys;
    /**
     * Positive while a message blocks input; paint counts it down by frameDelta and clears keys
     * meanwhile, except that Integer.MAX_VALUE never counts down.
     */
    private static int messageTimer;
    
    private static int[] atanTable;
    /**
     * Angles are in units of 256 per turn.
     */
    static final int quarterTurn = 64;
    static final int halfTurn = 128;
    static final int threeQuarterTurn = 192;
    static final int fullTurn = 256;
    private static boolean muted;
    private static int soundMode;
    
    /**
     * Keeps the back buffer in step with the camera. If the tile position is unchanged, only the
     * pixel position is recorded; a first call, or a jump of 14 columns or 13 rows, repaints
     * everything, and other moves repaint just the column strip and the row strip that came into
     * view.
     */
    private static void scrollTo(int x, int y, int tileWidth, int tileHeight, int columns, int rows) {
        int tileX = x / 16;
        int tileY = y / 16;
        int oldTileX = lastScrollX / 16;
        int oldTileY = lastScrollY / 16;
        tileDriftX += tileX - oldTileX;
        tileDriftY += tileY - oldTileY;
        if (tileX == lastTileX && tileY == lastTileY) {
            lastScrollX = x;
            lastScrollY = y;
            return;
        }
        // A drift of more than one tile since the last reset sets visibleDirty. This flag is only
        // set here, never cleared.
        if (Math.abs(tileDriftX) > 1 || Math.abs(tileDriftY) > 1) {
            visibleDirty = true;
        }
        if (lastTileX == -1 && lastTileY == -1 || (tileX - oldTileX > 0 ? tileX - oldTileX : -(tileX - oldTileX)) >= 14
                || (tileY - oldTileY > 0 ? tileY - oldTileY : -(tileY - oldTileY)) >= 13) {
            // Moved too far: redraw the whole visible area
            redrawRegion(tileX, tileY, tileX + 14, tileY + 13);
        } else {
            // Redraw only the newly exposed column strip and row strip
            int minX = x >= lastScrollX ? oldTileX : tileX;
            int minY = y >= lastScrollY ? oldTileY : tileY;
            int maxX = tileX + oldTileX - minX;
            int maxY = tileY + oldTileY - minY;
            int colStart;
            // For a move from x 100 to 120, tiles 6 to 7, colStart is 6 + 14 = 20 and colEnd 21,
            // so only tile column 20 at the right edge is drawn; with no vertical move the row
            // strip is empty.
            int colEnd = (colStart = lastScrollX < x ? minX + 14 : minX) - minX + maxX;
            if (colStart == colEnd) {
                if (x > lastScrollX) {
                    colStart--;
                } else if (x < lastScrollX) {
                    colEnd++;
                }
            }
            int colTop;
            int colBottom = colTop = lastScrollY <= y ? maxY : minY;
            redrawRegion(colStart, colTop, colEnd, colBottom + 13);
            int rowLeft = maxX;
            int rowRight = minX + 14;
            int rowStart = lastScrollY < y ? minY + 13 : minY;
            int rowEnd = lastScrollY < y ? maxY + 13 : maxY;
            if (rowStart == rowEnd) {
                if (y > lastScrollY) {
                    rowStart--;
                } else if (y < lastScrollY) {
                    rowEnd++;
                }
            }
            redrawRegion(rowLeft, rowStart, rowRight, rowEnd);
        }
        lastTileX = tileX;
        lastTileY = tileY;
        lastScrollX = x;
        lastScrollY = y;
    }
    
    /**
     * Draws map cell index of the given layer at (x, y); an index out of range, frame 255 or a
     * missing layer draws nothing.
     */
    private static void drawTile(Graphics graphics, int index, int x, int y, int layer) {
        if (tileMaps[layer] != null && index < tileMaps[layer].length && index >= 0) {
            int frame;
            if ((frame = tileMaps[layer][index] & 0xff) != 255) {
                int flip = 0;
                int drawX = x;
                int drawY = y;
                byte flags = 0;
                // Each tile has two flip bits, four tiles per byte
                if (layer < tileFlips.length && tileFlips[layer] != null)
                    flags = tileFlips[layer][index >> 2];
                // Cell 5 uses byte 1, with mask 0x20 for the vertical flip and 0x10 for the
                // horizontal one. A flipped tile is drawn 16 pixels further along the flipped
                // axis.
                int mask = 0x1 << 7 - ((index & 0x3) << 1);
                if ((flags & mask) != 0) {
                    flip = 2;
                    drawY += 16;
                }
                if ((flags & mask >> 1) != 0) {
                    flip |= 0x1;
                    drawX += 16;
                }
                tileSets[layer].drawFrame(graphics, frame, drawX, drawY, flip, 0, 0);
            }
        }
    }

    /**
     * Repaints cells from (left, top) up to but not including (right, bottom) at their wrapped
     * place in the back buffer: layer 1 first, repeating every layerColumns[1] columns, then layer
     * 0 on top. right and bottom are capped at layer 0's size.
     */
    private static void redrawRegion(int left, int top, int right, int bottom) {
        if (right > layerColumns[0])
            right = layerColumns[0];
        if (bottom > layerRows[0])
            bottom = layerRows[0];
        if (left != right && top != bottom) {
            for (int column = left; column < right; column++) {
                for (int row = top; row < bottom; row++) {
                    int pixelX = (column << 4) % 224;
                    int pixelY = (row << 4) % 208;
                    if (mapChanged) {
                        backGraphics.setColor(0);
                        backGraphics.fillRect(pixelX, pixelY, 16, 16);
                    } else
                        drawTile(backGraphics,
                                 column % layerColumns[1] + row * layerColumns[1],
                                 pixelX, pixelY, 1);
                    drawTile(backGraphics,
                             column + row * layerColumns[0],
                             pixelX, pixelY, 0);
                }
            }
        }
    }
    
    /**
     * Draws the about text scrolling upward through a ring buffer of whole lines. Each call
     * renders only the line at the current position into its slot, then blits the buffer, twice
     * when it wraps. Returns true once every line and the lead-in space have scrolled past.
     */
    private static boolean drawScrollList(Graphics graphics, int scrollY, int ignored, int viewHeight) {
        int lineHeight = fonts[1].getLineHeight() + 3;
        // The buffer height is rounded up to a whole number of lines. For example, with scrollTextHeight
        // 190 and lineHeight 12, it holds (15 + 1) * 12 = 192 pixels. Each line then sits at a
        // fixed slot.
        int bufferHeight = (scrollTextHeight / lineHeight + 1) * lineHeight;
        if (scrollTextBuffer == null) {
            scrollTextGraphics = (scrollTextBuffer = Image.createImage(208, bufferHeight)).getGraphics();
        }
        short lineCount = textLines[0];
        int line;
        // With a start of 208 and lineHeight 12 there are 17 blank lead-in lines, so a 20-line
        // text finishes when line reaches 37.
        if ((line = (scrollTextStartY - scrollY) / lineHeight) >= lineCount + scrollTextStartY / lineHeight)
            return true;
        int bufferY = line * lineHeight % bufferHeight;
        scrollTextGraphics.setColor(0);
        scrollTextGraphics.setClip(0, bufferY, 208, lineHeight);
        scrollTextGraphics.fillRect(0, bufferY, 208, lineHeight);
        fonts[1].drawWrappedLine(scrollTextGraphics, currentText, textLines, 104, bufferY + 2, line, 1, 17, -1);
        // The line buffer wraps around vertically
        int wrapY = (scrollY - 18) % bufferHeight;
        graphics.drawImage(scrollTextBuffer, 0, wrapY + 18, 20);
        if (wrapY + bufferHeight < viewHeight)
            graphics.drawImage(scrollTextBuffer, 0, wrapY + 18 + bufferHeight, 20);
        return false;
    }
    
    protected final void start() {
        // runState is negative until started and after the loop ends. The check stops a second
        // call from starting another game thread.
        if (runState >= 0)
            return;
        screenWidth = 208;
        screenHeight = 208;
        // The key arrays hold 20 indices, the range keyToIndex produces.
        frameKeys = new byte[20];
        liveKeys = new byte[20];
        
        long now = System.currentTimeMillis();
        if (random == null)
            random = new Random(now);
        else
            random.setSeed(now);
        runState = 0;
        new Thread(this).start();
    }
    
    public final void hideNotify() {
        onHide();
    }
    
    public final void showNotify() {
        onShow();
    }
    
    /**
     * Records the reported size, which drawRgbRegion clips to; the layout itself stays at 208x208.
     */
    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }
    
    private void resumeDisplay() {
        // Set once: a host may hide a screen that is set current again.
        if (display != null && !shown) {
            shown = true;
            display.setCurrent(this);
        }
    }
    
    /**
     * Game thread: requests a paint and waits for it, then sleeps so frames start about frameDelay
     * (83 ms) apart, at least 1 ms; while hidden it only sleeps. When runState turns negative or
     * an exception occurs, it frees the key arrays and texts and destroys the MIDlet.
     */
    public final void run() {
        try {
            resumeDisplay();
            painting = false;
            while (runState >= 0) {
                if (!resumeNeeded) {
                    repaint();
                    serviceRepaints();

                    long now = System.currentTimeMillis();
                    lastFrameTime = Math.min(lastFrameTime, now);
                    // lastFrameTime was taken after the last sleep, so now - lastFrameTime is the
                    // time spent painting: a 30 ms paint leaves a 53 ms sleep.
                    Thread.sleep(Math.max(1L, frameDelay - (now - lastFrameTime)));
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
            }
        } catch (Exception exception) {
            runState = -1;
        }
        frameKeys = null;
        liveKeys = null;
        textTable = null;
        System.gc();
        midlet.notifyDestroyed();
    }
    
    /**
     * Runs one frame. It latches keys, measures time, runs the enter phase if one is pending, then
     * either the dialog logic or the update and draw of the current state, draws the corner labels
     * and finally applies a queued state change. Any exception stops the game by setting runState
     * to -1.
     */
    public final void paint(Graphics screen) {
        // The painting flag guards against painting again while a frame is still in progress.
        if (!resumeNeeded && !painting) {
            painting = true;
            // Latch key states for this frame: 1 = just pressed, negative = just released
            for (int key = 0; key < 20; key++) {
                frameKeys[key] = liveKeys[key];
                if (liveKeys[key] != 0) {
                    if (liveKeys[key] < 0)
                        liveKeys[key] = 0;
                    else if (liveKeys[key] < 126) {
                        liveKeys[key]++;
                        // Keys 18 and 19 turn into a release on the frame after their press, held
                        // or not: the press gives 1, the next latch sees -2, and after that 0.
                        if (key >= 18) {
                            liveKeys[key] = (byte) -liveKeys[key];
                        }
                    }
                }
            }
            if (messageTimer > 0) {
                if (messageTimer != 2147483647)
                    messageTimer -= frameDelta;
                clearKeys();
            }
            // The measured delta is clamped to 0 to 1000 ms and counted in totalMillis.
            if ((frameDelta = (int) ((frameNow = System.currentTimeMillis()) - lastMillis)) < 0)
                frameDelta = 0;
            if (frameDelta > 1000)
                frameDelta = 1000;
            lastMillis = frameNow;
            totalMillis += frameDelta;
            frameCounter++;
            try {
                if (muted && soundMode != 0) {
                    activeGraphics = null;
                    graphics = null;
                } else {
                    activeGraphics = screen;
                    graphics = screen;
                }
                if (directGraphics == null || lastScreen != graphics) {
                    directGraphics = DirectUtils.getDirectGraphics(graphics);
                    lastScreen = graphics;
                }
                DirectUtils.getDirectGraphics(graphics);
                // From here on frameDelta is a fixed 50, so game timers advance by 50 per frame
                // whatever the real time.
                frameDelta = 50;
                phase = 12;
                if (enterPending) {
                    enterPending = false;
                    framesInState = 0;
                    millisInState = 0;
                    handleState(0);
                }
                // While a dialog is open, keys go to the dialog, drawing happens only on a redraw,
                // and the state's update phase runs on the frame the dialog closes, with the keys
                // cleared.
                if (dialogOpen) {
                    int released = findJustReleasedKey();
                    if (dialogKind == 1 && !confirmed
                        && (released == 2 || released == 14 || released == 1
                            || released == 8)) {
                        if (state != 3)
                            playSound(5);
                        // Up, down, left or right toggles between the two options (dialogChoice 0 and
                        // 1).
                        dialogChoice = (dialogChoice + 1) % 2;
                        fullRedraw = true;
                    }
                    if (released == 18 || released == 5 || released == 11) {
                        playSound(-1);
                        actionType = 3;
                        confirmed = true;
                    }
                    // Key 19 takes the save shortcut, which closes the dialog with dialogChoice 2.
                    if (dialogKind == 1 && dialogHasBack && released == 19) {
                        confirmed = true;
                        actionType = 3;
                        dialogChoice = 2;
                        dialogOpen = false;
                    }
                    // Runs the dialog's fade; a confirmed answer has set actionType 3, which
                    // closes the dialog when the fade-out ends.
                    updateTransition(true);
                    if (fullRedraw || redrawOnResume) {
                        handleState(2);
                        if (dialogOpen) {
                            clipRect(0, 0, 208, 208);
                            // The box is the text height plus 20; a question adds 68 for its two
                            // options, with the cursor 18 pixels lower for the second.
                            int boxHeight = dialogTextHeight + 20;
                            if (dialogKind == 0) {
                                graphics.setColor(-1);
                                fillRoundRect(15, 104 - (boxHeight >> 1), 178, boxHeight, 17, 13);
                                graphics.setColor(-16777216);
                                drawRoundRect(15, 104 - (boxHeight >> 1), 178, boxHeight, 17, 13);
                                drawRoundRect(16, 104 - (boxHeight >> 1) + 1, 176, boxHeight - 2, 16, 12);
                                drawRoundRect(17, 104 - (boxHeight >> 1) + 2, 174, boxHeight - 4, 15, 11);
                                fonts[1].setStyle(1);
                                fonts[1].drawString(graphics, currentText, 104, 104, 3);
                            } else if (dialogKind == 1) {
                                boxHeight += 68;
                                graphics.setColor(-1);
                                fillRoundRect(15, 104 - (boxHeight >> 1), 178, boxHeight, 17, 13);
                                graphics.setColor(-16777216);
                                drawRoundRect(15, 104 - (boxHeight >> 1), 178, boxHeight, 17, 13);
                                drawRoundRect(16, 104 - (boxHeight >> 1) + 1, 176, boxHeight - 2, 16, 12);
                                drawRoundRect(17, 104 - (boxHeight >> 1) + 2, 174, boxHeight - 4, 15, 11);
                                int textY = 104 - (boxHeight >> 1) + 10 + (dialogTextHeight >> 1);
                                fonts[1].setStyle(1);
                                fonts[1].drawString(graphics, currentText, 104, textY, 3);
                                int optionY = textY + ((dialogTextHeight >> 1) + 16 + 18);
                                fonts[1].measureString(getString(dialogChoice == 1 ? 6 : 7), null);
                                int textWidth = Sprite.textWidth;
                                dialogCursor.update(frameDelta);
                                dialogCursor.x = 174 - textWidth >> 1;
                                dialogCursor.y = optionY + (dialogChoice == 1 ? 0 : 18);
                                dialogCursor.draw();
                                fonts[1].setStyle(1);
                                fonts[1].drawMenuString(graphics, getString(6), 104, optionY, 3, true);
                                optionY += 18;
                                fonts[1].setStyle(1);
                                fonts[1].drawMenuString(graphics, getString(7), 104, optionY, 3, true);
                            }
                            // The dialog's labels replace the state's labels for this draw only
                            // and are put back right after.
                            int savedLeft = leftLabel;
                            int savedRight = rightLabel;
                            boolean savedDirty = labelsDirty;
                            if (dialogKind == 1) {
                                if (dialogHasBack)
                                    setLabels(2, 0, true);
                                else
                                    setLabels(-1, 0, true);
                            } else
                                setLabels(-1, 1, true);
                            drawSelectorLabels();
                            setLabels(savedRight, savedLeft, savedDirty);
                        }
                    }
                    if (!dialogOpen) {
                        clearKeys();
                        handleState(1);
                    }
                } else {
                    handleState(1);
                    if (!dialogOpen)
                        handleState(2);
                }
                if (!dialogOpen)
                    drawSelectorLabels();
                // The switch happens after drawing, so the next frame begins with the new state's
                // enter phase.
                if (stateChanged) {
                    handleState(3);
                    stateChanged = false;
                    enterPending = true;
                    previousState = state;
                    state = queuedState;
                    queuedState = -1;
                }
                framesInState++;
                millisInState += frameDelta;
                Cursor.endFrame();
            } catch (Exception exception) {
                runState = -1;
            }
            redrawOnResume = false;
            painting = false;
        }
    }
    
    /**
     * Starts a press on the mapped index: a key already held is ignored, a release that paint has
     * not yet seen is dropped, and the count starts at 1. Events before start has allocated the
     * arrays are ignored.
     */
    protected final void keyPressed(int keyCode) {
        byte index = keyToIndex(keyCode);
        if (liveKeys == null)
            return;
        {
            if (liveKeys[index] > 0)
                return;
            if (liveKeys[index] < 0)
                liveKeys[index] = 0;
            if (liveKeys[index] < 126)
                liveKeys[index]++;
        }
    }
    
    /**
     * Negates the held count so paint reports a release on the next frame; a key that is not held
     * is ignored.
     */
    protected final void keyReleased(int keyCode) {
        byte index = keyToIndex(keyCode);
        if (liveKeys == null)
            return;
        if (liveKeys[index] > 0) {
            liveKeys[index] = (byte) -liveKeys[index];
        }
    }
    
    /**
     * Codes without a mapping go to index 0, which no mapped key uses; findJustReleasedKey still
     * reports it, so such keys count wherever any key is accepted.
     */
    private static byte keyToIndex(int keyCode) {
        Integer code = new Integer(keyCode);
        if (keyCodeMap == null)
            return 0;
        Integer keyCodeMapping = (Integer) keyCodeMap.get(code);
        if (keyCodeMapping != null)
            return keyCodeMapping.byteValue();
        keyCodeMapping = (Integer) gameKeyMap.get(code);
        if (keyCodeMapping != null)
            return keyCodeMapping.byteValue();
        return 0;
    }
    
    /**
     * Forgets every pressed and latched key, so a key still held must be pressed again to
     * register.
     */
    private static void clearKeys() {
        if (frameKeys != null && liveKeys != null) {
            for (int i = 0; i < 20; i++) {
                frameKeys[i] = 0;
                liveKeys[i] = 0;
            }
        }
    }
    
    /**
     * True on every frame the key is held, including the first.
     */
    public static boolean isKeyDown(int keyIndex) {
        if (frameKeys[keyIndex] > 0)
            return true;
        return false;
    }
    
    public static boolean isKeyUp(int keyIndex) {
        if (frameKeys[keyIndex] <= 0)
            return true;
        return false;
    }
    
    /**
     * Scans from index 19 down, so the highest index wins when several keys start at once.
     */
    private static int findJustPressedKey() {
        int i = 20;
        while (--i >= 0) {
            if (frameKeys[i] == 1)
                return i;
        }
        return -1;
    }
    
    private static int findJustReleasedKey() {
        int i = 20;
        while (--i >= 0) {
            if (frameKeys[i] < 0)
                return i;
        }
        return -1;
    }
    
    public static boolean isKeyJustPressed(int keyIndex) {
        if (frameKeys[keyIndex] == 1)
            return true;
        return false;
    }
    
    public static boolean isKeyJustReleased(int keyIndex) {
        if (frameKeys[keyIndex] < 0)
            return true;
        return false;
    }
    
    /**
     * Reads cosTable from entry 0 of the resource; entry 1 is read and discarded.
     */
    private static void loadTrigTable(String resourceName, int offset, int length) {
        loadArchive(resourceName);
        cosTable = (int[]) readObject(0);
        readObject(1);
        releaseStream();
    }
    
    /**
     * Rounds 8.8 fixed point to the nearest integer, halves upward: 383 gives 1, 384 gives 2 and
     * -128 gives 0.
     */
    static final int roundFixed(int value) {
        return (value + (ANGLE_STEPS >> 1)) >> 8;
    }
    
    /**
     * Zero counts as positive: sameSign(0, 5) is true and sameSign(0, -5) false.
     */
    static final boolean sameSign(int first, int second) {
        if ((first ^ second) >= 0)
            return true;
        return false;
    }
    
    private static boolean sameSignLong(long first, long second) {
        if ((first ^ second) >= 0L)
            return true;
        return false;
    }
    
    /**
     * Returns a value from min up to max - 1, or max when both are equal: randomRange(2, 5) gives
     * 2, 3 or 4.
     */
    static int randomRange(int min, int max) {
        if (max == min)
            return max;
        int i = random.nextInt();
        if (i < 0)
            i = -i;
        return min + i % (max - min);
    }
    
    /**
     * Angles run 0..255 per turn, and cosTable covers only 0..64. The other quadrants are mirrored
     * from it, and negative angles are folded by symmetry.
     */
    static int cosFixed(int angle) {
        if (angle < 0)
            angle = -angle;
        int i = angle & fullTurn - 1;
        if (i <= quarterTurn)
            return cosTable[i];
        // Angle 100 gives -cosTable[28], and angle 200 gives cosTable[56].
        if (i < halfTurn) {
            int mirrored = halfTurn - i;
            return -cosTable[mirrored];
        }
        if (i <= threeQuarterTurn) {
            int shifted = i - halfTurn;
            return -cosTable[shifted];
        }
        i = fullTurn - i;
        return cosTable[i];
    }
    
    /**
     * Uses the cosine of a quarter turn minus the angle as the sine: tanFixed(32), half a quarter
     * turn, has equal sine and cosine and returns 256, which is 1.0.
     */
    static int tanFixed(int angle) {
        int cos;
        // A zero cosine returns Integer.MAX_VALUE instead of dividing by zero. The result is sin/cos
        // in 8.8 format.
        if ((cos = cosFixed(angle)) == 0)
            return 2147483647;
        return (cosFixed(quarterTurn - angle) << 8) / cos;
    }
    
    /**
     * Returns the first angle in [from, to) whose tangent bracket contains ratio; when none does,
     * it falls back to a quarter or three-quarter turn if either bound is one of those, and
     * otherwise to 0.
     */
    private static int findAngleIndex(int from, int to, int ratio) {
        for (int angle = from; angle < to; angle++) {
            if (tanFixed(angle) <= ratio && ratio < tanFixed(angle + 1))
                return angle;
        }
        if (from == quarterTurn || to == quarterTurn)
            return quarterTurn;
        if (from == threeQuarterTurn || to == threeQuarterTurn)
            return threeQuarterTurn;
        return 0;
    }
    
    static int atan2Fixed(int dx, int dy) {
        // Built on first use. ANGLE_STEPS is positive, so only the first branch applies: entry 0
        // is 0, and entry i is the first-quadrant angle whose tangent is about i/256, so entry 256
        // lies near 32, an eighth of a turn.
        if (atanTable == null) {
            atanTable = new int[ANGLE_STEPS + 1];
            for (int i = 0; i < ANGLE_STEPS + 1; i++) {
                atanTable[i]
                    = ANGLE_STEPS > 0
                             ? i > 0
                                ? findAngleIndex(0, quarterTurn,
                                                 i * ANGLE_STEPS / ANGLE_STEPS)
                                : i == 0
                                      ? 0
                                      : findAngleIndex(threeQuarterTurn,
                                                       fullTurn,
                                                       i * ANGLE_STEPS / ANGLE_STEPS)
                             : ANGLE_STEPS == 0
                                   ? i > 0 ? quarterTurn
                                           : i == 0 ? 0 : threeQuarterTurn
                                   : i > 0
                                         ? findAngleIndex(quarterTurn,
                                                          halfTurn,
                                                          i * ANGLE_STEPS / ANGLE_STEPS)
                                         : i == 0
                                               ? halfTurn
                                               : findAngleIndex
                                                     (halfTurn,
                                                      threeQuarterTurn,
                                                      i * ANGLE_STEPS / ANGLE_STEPS);
            }
        }
        // The zero convention is angle 0 along +dx, growing toward +dy. With that, (dx = 0, dy > 0)
        // gives a quarter turn.
        if (dx == 0) {
            if (dy > 0)
                return quarterTurn;
            if (dy == 0)
                return 0;
            return threeQuarterTurn;
        }
        // For dx = 100 and dy = 50 the index is 50 * 256 / 100 = 128, the angle whose tangent is
        // one half. When the other component is larger, the roles of dx and dy swap, so the index
        // stays within 0 to 256 in every octant.
        if (dx > 0) {
            if (dy >= 0) {
                if (dx >= dy) {
                    int i = (dy * ANGLE_STEPS) / dx;
                    return atanTable[i];
                }
                int i = (dx * ANGLE_STEPS) / dy;
                return quarterTurn - atanTable[i];
            }
            int negDy = -dy;
            if (dx >= negDy) {
                int index = (negDy * ANGLE_STEPS) / dx;
                return fullTurn - atanTable[index];
            }
            int index = (dx * ANGLE_STEPS) / negDy;
            return threeQuarterTurn + atanTable[index];
        }
        int negDx = -dx;
        if (dy >= 0) {
            if (negDx >= dy) {
                int index = (dy * ANGLE_STEPS) / negDx;
                return halfTurn - atanTable[index];
            }
            int index = (negDx * ANGLE_STEPS) / dy;
            return quarterTurn + atanTable[index];
        }
        int negDy = -dy;
        if (negDx >= negDy) {
            int index = (negDy * ANGLE_STEPS) / negDx;
            return halfTurn + atanTable[index];
        }
        int index = (negDx * ANGLE_STEPS) / negDy;
        return threeQuarterTurn - atanTable[index];
    }
    
    /**
     * 8.8 product rounded to the nearest unit: 1.5 times 2.5 is 384 * 640 = 245760, plus 128 and
     * shifted by 8 gives 960, which is 3.75.
     */
    static int mulFixed(int a, int b) {
        long prod = a * (long) b;
        prod += ANGLE_STEPS >> 1;
        return (int) (prod >> 8);
    }
    // ---- from GameCanvas.7.java

    private static String archiveName;
    /**
     * Bytes read from the current stream since it was opened; seekEntry compares it with an
     * entry's offset to decide whether to skip forward or reopen.
     */
    private static int bytesConsumed;
    private static short archiveEntryCount;
    /**
     * First entry index held by each chunk file of the open archive.
     */
    private static short[] chunkFirstIndex;
    /**
     * The flag byte of the last entry seeked, minus 127 when it marked compression.
     */
    static int lastByte;
    private static byte[] skipBuffer;
    /**
     * Whole resource files, read once and then kept, indexed by their order in "/999".
     */
    private static byte[][] entryCache;
    private static Hashtable entryIndex;
    private static Hashtable entrySizes;
    private static byte[] inputBuffer;
    private static int inputLength;
    /**
     * Range decoder state for decompressEntry: rangeSize and rangeCode are the range and code,
     * inputBuffer holds the compressed bytes and probabilities the adaptive bit models.
     */
    private static long rangeSize;
    private static long rangeCode;
    private static byte[] outputBuffer;
    private static int inputPos;
    private static short[] probabilities;
    private static int bytesRead;

    /**
     * The name starts with a slash, so it is looked up as an absolute resource through the String
     * class.
     */
    private static InputStream openResource(String resourceName) {
        return "".getClass().getResourceAsStream(resourceName);
    }

    /**
     * Opens an archive unless it is already the current one. releaseStream keeps archiveName, so
     * repeating a request returns at once and seekEntry reopens the file when needed. The header
     * holds the entry count, the chunk count and each chunk's first entry index as unsigned
     * little-endian shorts, followed by the offset table of chunk 0.
     */
    static void loadArchive(String archive) {
        if (archiveName != null && archive.compareTo(archiveName) == 0) {
            return;
        }
        releaseStream();
        archiveName = archive;
        currentStream = openEntry(archive);
        archiveEntryCount = (short) readUnsignedShort();
        chunkFirstIndex = new short[chunkCount = (short) readUnsignedShort()];
        for (int i = 0; i < chunkCount; i++) {
            chunkFirstIndex[i] = (short) readUnsignedShort();
        }
        currentChunk = 0;
        loadChunkOffsets();
    }

    // Entries are cached in memory by name; the name/size index is read from "/999".
    private static InputStream openEntry(String name) {
        if (entryIndex == null) {
            entryIndex = new Hashtable();
            entrySizes = new Hashtable();
            try {
                currentStream = openResource("/999");
                int count;
                entryCache = new byte[count = readInt()][];
                for (int i = 0; i < count; i++) {
                    int nameLength;
                    // Each record is a name length, the name bytes and the file size, all
                    // little-endian ints; names are stored without their leading slash.
                    byte[] nameBytes = new byte[nameLength = readInt()];
                    readFully(nameBytes, 0, nameLength);
                    String entryName = new String(nameBytes);
                    int entrySize = readInt();
                    entryIndex.put("/" + entryName, new Integer(i));
                    entrySizes.put("/" + entryName, new Integer(entrySize));
                }
                releaseStream();
            } catch (Exception e) {
            }
        }
        // The name must be in the index. A file is read fully on its first open, and every call
        // gets a fresh stream over the cached bytes, so closing a stream loses nothing.
        int index = ((Integer) entryIndex.get(name)).intValue();
        if (entryCache[index] == null) {
            int size = ((Integer) entrySizes.get(name)).intValue();
            entryCache[index] = new byte[size];
            try {
                currentStream = openResource(name);
                // a stream may hand over less than asked in one read
                readStreamFully(currentStream, entryCache[index], 0, size);
                currentStream.close();
                currentStream = null;
            } catch (Exception e) {
                "   Exception while reading file to cache : ".concat(
                        String.valueOf(String.valueOf(name)));
            }
        }
        return new ByteArrayInputStream(entryCache[index]);
    }

    private static void loadChunkOffsets() {
        int count;
        if (currentChunk == chunkCount - 1) {
            count =
                    archiveEntryCount - chunkFirstIndex[currentChunk];
        } else {
            count =
                    chunkFirstIndex[currentChunk + 1] - chunkFirstIndex[currentChunk];
        }
        chunkOffsets = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            chunkOffsets[i] = readInt();
        }
    }

    private static void releaseStream() {
        if (currentStream != null) {
            try {
                currentStream.close();
            } catch (Exception e) {
            }
            currentStream = null;
        }
        bytesConsumed = 0;
        System.gc();
    }

    // Moves the stream to the given entry and returns its payload length;
    // a leading flag byte of 127 or more marks a compressed entry.
    private static int seekEntry(int index) {
        int chunk;
        for (chunk = chunkCount - 1; chunk >= 0 &&
                chunkFirstIndex[chunk] > index; chunk--) {
        }
        if (currentChunk != chunk) {
            currentChunk = chunk;
            releaseStream();
            if (currentChunk == 0) {
                String archive = archiveName;
                archiveName = null;
                loadArchive(archive);
            } else {
                currentStream = openEntry("".concat(String.valueOf(
                        String.valueOf(archiveName))).concat(
                        ".").concat(
                        String.valueOf(currentChunk)));
                loadChunkOffsets();
            }
        } else if (currentStream == null) {
            if (currentChunk == 0) {
                String archive = archiveName;
                archiveName = null;
                loadArchive(archive);
            } else {
                currentStream = openEntry("".concat(String.valueOf(
                        String.valueOf(archiveName))).concat(
                        ".").concat(
                        String.valueOf(currentChunk)));
            }
        }
        int rel = index - chunkFirstIndex[currentChunk];
        int size = chunkOffsets[rel + 1] - chunkOffsets[rel];
        int skip = chunkOffsets[rel];
        if (bytesConsumed != skip) {
            if (bytesConsumed > skip) {
                releaseStream();
                if (currentChunk == 0) {
                    currentStream = openEntry(archiveName);
                } else {
                    currentStream = openEntry("".concat(String.valueOf(
                            String.valueOf(archiveName))).concat(
                            ".").concat(
                            String.valueOf(currentChunk)));
                }
            } else {
                skip -= bytesConsumed;
            }
            skipBytes(skip);
        }
        isCompressed = false;
        if (size > 0) {
            if ((lastByte = readByte() & 0xff) >= 127) {
                lastByte -= 127;
                isCompressed = true;
            }
            size--;
        }
        return size;
    }

    // Compressed entries hold a 13-byte LZMA header followed by the range-coded data.
    static byte[] decompressEntry(int index) {
        int entryLength = seekEntry(index);
        byte[] result = null;
        if (isCompressed) {
            try {
                byte[] header = new byte[13];
                byte[] payload = new byte[entryLength - 13];
                readStreamFully(currentStream, header, 0, 13);
                readStreamFully(currentStream, payload, 0, entryLength - 13);
                int unpackedSize = 0;
                for (int k = 0; k < 4; k++) {
                    unpackedSize += (header[k + 5] & 0xff) << (k << 3);
                }
                int propByte;
                int posStateBits = (propByte = header[0] & 0xff) / 45;
                int lp;
                int rest;
                lp = (rest = propByte % 45) / 9;
                int literalContextBits = rest % 9;
                int numProbs = 1846 + (768 << literalContextBits + lp);
                outputBuffer = new byte[unpackedSize];
                probabilities = new short[numProbs];
                int probsEnd = numProbs << 1;
                int probsCount = 1846 + (768 << literalContextBits + lp);
                int lzmaState = 0;
                int afterMatch = 0;
                int prevByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;
                int posStateMask = (1 << posStateBits) - 1;
                int lpMask = (1 << lp) - 1;
                if (probsEnd >= probsCount << 1) {
                    for (int k = 0; k < probsCount; k++) {
                        probabilities[k] = 1024;
                    }
                    inputBuffer = payload;
                    inputLength = payload.length;
                    inputPos = 0;
                    rangeCode = 0L;
                    rangeSize = 4294967295L;
                    for (int s = 0; s < 5; s++) {
                        rangeCode = rangeCode << 8 | nextInputByte();
                    }
                    while (outPos < unpackedSize) {
                        int posState = outPos & posStateMask;
                        if (decodeBit(0 + (lzmaState << 4) + posState) == 0) {
                            int litBase = 1846 + 768 * (((outPos & lpMask) << literalContextBits)
                                    + ((prevByte & 0xff) >> 8 - literalContextBits));
                            if (lzmaState < 4) {
                                lzmaState = 0;
                            } else if (lzmaState < 10) {
                                lzmaState -= 3;
                            } else {
                                lzmaState -= 6;
                            }
                            int base;
                            int bit;
                            int sym;
                            if (afterMatch != 0) {
                                byte matchByte = outputBuffer[outPos - rep0];
                                base = litBase;
                                sym = 1;
                                do {
                                    bit = matchByte >> 7 & 1;
                                    matchByte <<= 1;
                                    int bitVal = decodeBit(base + (bit + 1 << 8) + sym);
                                    sym = sym << 1 | bitVal;
                                    if (bit != bitVal) {
                                        for (; sym < 256; sym = sym << 1 | decodeBit(base + sym)) ;
                                        break;
                                    }
                                } while (sym < 256);
                                prevByte = sym & 0xff;
                                afterMatch = 0;
                            } else {
                                base = litBase;
                                sym = 1;
                                while ((sym = sym << 1 | decodeBit(base + sym)) < 256) ;
                                prevByte = sym & 0xff;
                            }
                            outputBuffer[outPos++] = (byte) prevByte;
                            continue;
                        }
                        afterMatch = 1;
                        int matchLen;
                        if (decodeBit(lzmaState + 192) == 1) {
                            if (decodeBit(lzmaState + 204) == 0) {
                                if (decodeBit(240 + (lzmaState << 4) + posState) == 0) {
                                    lzmaState = lzmaState < 7 ? 9 : 11;
                                    prevByte = outputBuffer[outPos - rep0] & 0xff;
                                    outputBuffer[outPos++] = (byte) prevByte;
                                    continue;
                                }
                            } else {
                                int repDist;
                                if (decodeBit(lzmaState + 216) == 0) {
                                    repDist = rep1;
                                } else {
                                    if (decodeBit(lzmaState + 228) == 0) {
                                        repDist = rep2;
                                    } else {
                                        repDist = rep3;
                                        rep3 = rep2;
                                    }
                                    rep2 = rep1;
                                }
                                rep1 = rep0;
                                rep0 = repDist;
                            }
                            matchLen = decodeLength(1332, posState);
                            lzmaState = lzmaState < 7 ? 8 : 11;
                        } else {
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            lzmaState = lzmaState < 7 ? 7 : 10;
                            matchLen = decodeLength(818, posState);
                            int slot;
                            if ((slot = decodeBits(432 +
                                    ((matchLen < 4 ? matchLen : 3) << 6), 6)) >= 4) {
                                int numBits = (slot >> 1) - 1;
                                int dist = (2 | slot & 1) << numBits;
                                if (slot < 14) {
                                    rep0 = dist +
                                            decodeReverseBits(dist + 688 - slot - 1, numBits);
                                } else {
                                    int directBits = numBits - 4;
                                    long range = rangeSize;
                                    long code = rangeCode;
                                    int direct = 0;
                                    for (int b = directBits; b > 0; b--) {
                                        range >>= 1;
                                        direct <<= 1;
                                        if (code >= range) {
                                            code -= range;
                                            direct |= 1;
                                        }
                                        if (range < 16777216L) {
                                            range <<= 8;
                                            code = code << 8 | nextInputByte();
                                        }
                                    }
                                    rangeSize = range;
                                    rangeCode = code;
                                    rep0 = dist + (direct << 4) +
                                            decodeReverseBits(802, 4);
                                }
                            } else {
                                rep0 = slot;
                            }
                            rep0++;
                        }
                        matchLen += 2;
                        do {
                            prevByte = outputBuffer[outPos - rep0] & 0xff;
                            outputBuffer[outPos++] = (byte) prevByte;
                        } while (--matchLen > 0 && outPos < unpackedSize);
                    }
                }
                probabilities = null;
                inputBuffer = null;
                System.gc();
                bytesConsumed += entryLength;
                result = outputBuffer;
                outputBuffer = null;
            } catch (Exception e) {
            }
        } else {
            readFully(result = new byte[entryLength], 0,
                    result.length);
        }
        return result;
    }

    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        for (; count > 256; count -= 256) {
            readFully(skipBuffer, 0, 256);
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    private static int readByte() {
        int value = 0;
        try {
            value = currentStream.read();
        } catch (Exception e) {
        }
        bytesConsumed++;
        return value;
    }

    private static int readUnsignedShort() {
        return (readByte() & 0xff |
                (readByte() & 0xff) << 8);
    }

    private static int readInt() {
        return (readByte() & 0xff |
                (readByte() & 0xff) << 8 |
                (readByte() & 0xff) << 16 |
                (readByte() & 0xff) << 24);
    }

    private static int readFully(byte[] buf, int off, int len) {
        int pos = 0;
        int remaining = len;
        try {
            while (remaining > 0) {
                int read = currentStream.read(buf, pos, remaining);
                // the end of the stream
                if (read < 0)
                    break;
                remaining -= read;
                pos += read;
            }
        } catch (Exception e) {
        }
        bytesConsumed += pos;
        return pos;
    }

    private static Object readObject(int index) {
        seekEntry(index);
        bytesRead = 0;
        Object result;
        if (isCompressed) {
            byte[] data = decompressEntry(index);
            result = readValue(new ByteArrayInputStream(data));
        } else {
            result = readValue(currentStream);
            bytesConsumed += bytesRead;
        }
        return result;
    }

    static String readString(int index) {
        if (index >= textTable.length) {
            return "";
        }
        try {
            return new String(textTable[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static int nextInputByte() {
        if (inputPos == inputLength) {
            return 255;
        }
        return inputBuffer[inputPos++] & 0xff;
    }

    private static int decodeBit(int probIndex) {
        long bound = (rangeSize >> 11) * probabilities[probIndex];
        if (rangeCode < bound) {
            rangeSize = bound;
            probabilities[probIndex] =
                    (short) (probabilities[probIndex] + (2048 - probabilities[probIndex] >> 5));
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | nextInputByte();
                rangeSize <<= 8;
            }
            return 0;
        }
        rangeSize -= bound;
        rangeCode -= bound;
        probabilities[probIndex] =
                (short) (probabilities[probIndex] - (probabilities[probIndex] >> 5));
        if (rangeSize < 16777216L) {
            rangeCode = rangeCode << 8 | nextInputByte();
            rangeSize <<= 8;
        }
        return 1;
    }

    private static int decodeBits(int base, int numBits) {
        int sym = 1;
        for (int n = numBits; n > 0; n--) {
            sym = (sym << 1) + decodeBit(base + sym);
        }
        return sym - (1 << numBits);
    }

    private static int decodeLength(int base, int posState) {
        if (decodeBit(base) == 0) {
            return decodeBits(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBits(base + 130 + (posState << 3), 3);
        }
        return 16 + decodeBits(base + 258, 8);
    }

    private static int decodeReverseBits(int base, int numBits) {
        int sym = 1;
        int result = 0;
        for (int n = 0; n < numBits; n++) {
            int bit = decodeBit(base + sym);
            sym = (sym << 1) + bit;
            result |= bit << n;
        }
        return result;
    }

    private static void clipRect(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    private static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    private static void drawRoundRect(int x, int y, int w, int h, int arcW,
            int arcH) {
        graphics.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    private static void fillRoundRect(int x, int y, int w, int h, int arcW,
            int arcH) {
        graphics.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    final static Image createImage(int[] pixels, int width, int height,
            boolean processAlpha) {
        return Image.createRGBImage(pixels, width, height, processAlpha);
    }

    final static void drawRgbRegion(Graphics graphics, int[] pixels, int index,
            int width, int x, int y, int w, int h, boolean processAlpha) {
        int col = index % width;
        int row = index / width;
        int drawH = h;
        int drawW = w;
        int[] buf = pixels;
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        graphics.translate(-translateX, -translateY);
        int dx = x + translateX;
        int dy = y + translateY;
        int offset = col + row * width;
        if (graphics == activeGraphics) {
            if (dx >= screenWidth || dx + drawW <= 0 || dy >= screenHeight || dy + drawH <= 0) {
                graphics.translate(translateX, translateY);
                return;
            }
            if (dx <= 0) {
                offset -= dx;
                drawW += dx;
                dx = 0;
            }
            if (dx + drawW >= screenWidth) {
                drawW = screenWidth - dx;
            }
            if (dy + drawH >= screenHeight) {
                drawH = screenHeight - dy;
            }
            if (dy <= 0) {
                offset -= dy * width;
                drawH += dy;
                dy = 0;
            }
        }
        // Copy the pixels so the visible region starts at index 0; the caller's array stays as it is.
        if (offset > 0) {
            int len = buf.length;
            int dst = 0;
            buf = new int[len - offset];
            for (int s = offset; s < len; s++) {
                buf[dst++] = pixels[s];
            }
            offset = 0;
        }
        graphics.drawRGB(buf, offset, width, dx, dy, drawW, drawH,
                processAlpha);
        graphics.translate(translateX, translateY);
    }

    public final static void getImageRgb(Image image, int[] pixels, int offset,
            int scanlength, int x, int y, int w, int h) {
        image.getRGB(pixels, offset, scanlength, x, y, w, h);
    }

    private static int writeByte(byte[] buf, int pos, byte value) {
        buf[pos++] = value;
        return pos;
    }

    static int writeShort(byte[] buf, int pos, short value) {
        buf[pos++] = (byte) value;
        buf[pos++] = (byte) (value >>> 8);
        return pos;
    }

    static int writeInt(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) value;
        buf[pos++] = (byte) (value >>> 8);
        buf[pos++] = (byte) (value >>> 16);
        buf[pos++] = (byte) (value >>> 24);
        return pos;
    }

    static short readShortAt(byte[] buf, int pos) {
        return (short) (buf[pos++] & 0xff |
                (buf[pos] & 0xff) << 8);
    }

    static int readIntAt(byte[] buf, int pos) {
        return (buf[pos++] & 0xff |
                (buf[pos++] & 0xff) << 8 |
                (buf[pos++] & 0xff) << 16 |
                (buf[pos] & 0xff) << 24);
    }

    // Header byte: high nibble = element encoding, bit 3 = wide length, low bits = type.
    private static Object readValue(InputStream stream) {
        Object result = null;
        try {
            int header;
            int encoding = (header = readStreamByte(stream)) >> 4;
            int type = header & 7;
            int length;
            if ((header & 8) != 0) {
                length = readStreamShort(stream);
            } else {
                length = readStreamByte(stream);
            }
            switch (type) {
                case 0:
                    byte[] bytes = new byte[length];
                    for (int i = 0; i < length; i++) {
                        bytes[i] = (byte) readStreamByte(stream);
                    }
                    result = bytes;
                    break;
                case 1:
                    short[] shorts = new short[length];
                    if (encoding == 0) {
                        for (int i = 0; i < length; i++) {
                            shorts[i] = (byte) readStreamByte(stream);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            shorts[i] = (short) readStreamShort(stream);
                        }
                    }
                    result = shorts;
                    break;
                case 2:
                    int[] ints = new int[length];
                    if (encoding == 0) {
                        for (int i = 0; i < length; i++) {
                            ints[i] = (byte) readStreamByte(stream);
                        }
                    } else if (encoding == 1) {
                        for (int i = 0; i < length; i++) {
                            ints[i] = (short) readStreamShort(stream);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            ints[i] = readStreamInt(stream);
                        }
                    }
                    result = ints;
                    break;
                default:
                    Object[] objects;
                    switch (type & 3) {
                        case 0: {
                            if (encoding == 2) {
                                objects = new byte[length][];
                                break;
                            }
                            objects = new byte[length][][];
                            break;
                        }
                        case 1: {
                            if (encoding == 2) {
                                objects = new short[length][];
                                break;
                            }
                            objects = new short[length][][];
                            break;
                        }
                        default: {
                            if (encoding == 2) {
                                objects = new int[length][];
                                break;
                            }
                            objects = new int[length][][];
                            break;
                        }
                    }
                    for (int k = 0; k < length; k++) {
                        objects[k] = readValue(stream);
                    }
                    result = objects;
                    break;
            }
        } catch (Exception e) {
        }
        return result;
    }
    // ---- from GameCanvas.8.java

    public static boolean enabled;
    private static byte[] recordBuffer;
    public static boolean ready;
    private static Image bufferImage;
    private static boolean locked;
    private static boolean firstRun = true;
    private static int stringCount;
    private static byte[] stringData;
    private static int[] stringOffsets;
    private static String[] stringCache;
    private static int fillValue;
    private static int[] fillBuffer;
    static int drawFlags;
    // The 0x80 and 0x100 effects' arguments: [0] the source alpha (0 as given, 1 not used, 2 used),
    // then the alpha level and saturation (0x80), or the glow's start, width and colour (0x100).
    static int[] drawArgs = new int[4];
    static boolean resultHasAlpha;
    static int resultWidth;
    static int resultHeight;
    
    private static int readStreamByte(final InputStream is) throws IOException {
        final int result;
        if ((result = is.read()) >= 0) {
            ++bytesRead;
        }
        return result;
    }
    
    private static int readStreamShort(final InputStream inputStream) throws IOException {
        return readStreamByte(inputStream) & 0xFF | (readStreamByte(inputStream) & 0xFF) << 8;
    }
    
    private static int readStreamInt(final InputStream inputStream) throws IOException {
        return readStreamByte(inputStream) & 0xFF | (readStreamByte(inputStream) & 0xFF) << 8 | (readStreamByte(inputStream) & 0xFF) << 16 | (readStreamByte(inputStream) & 0xFF) << 24;
    }
    
    /**
     * Reads until length bytes are filled or the stream ends. off is ignored and the copy always starts
     * at index 0. Only the bytes read are added to bytesRead.
     */
    private static int readStreamFully(final InputStream stream, final byte[] buffer, final int off, final int length) {
        int offset = 0;
        int count = length;
        try {
            while (count > 0) {
                final int read = stream.read(buffer, offset, count);
                if (read < 0) {
                    break;
                }
                count -= read;
                offset += read;
            }
        }
        catch (Exception ex) {}
        bytesRead += offset;
        return offset;
    }
    
    private static int loadStrings(final InputStream is) {
        try {
            stringOffsets = new int[(stringCount = readStreamInt(is)) + 1];
            for (int i = 1; i < stringCount + 1; ++i) {
                stringOffsets[i] = readStreamInt(is);
            }
            stringData = new byte[stringOffsets[stringCount]];
            readStreamFully(is, stringData, 0, stringData.length);
        }
        catch (Exception ex) {}
        return GameCanvas.stringData.length + (stringCount + 1 << 2);
    }
    
    static String getString(final int id) {
        try {
            final int len;
            if ((len = GameCanvas.stringOffsets[id + 1] - GameCanvas.stringOffsets[id]) == 0) {
                return null;
            }
            return new String(GameCanvas.stringData, GameCanvas.stringOffsets[id], len, GameCanvas.encoding);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    private static void unloadStrings() {
        if (GameCanvas.stringCache != null) {
            for (int i = 0; i < stringCount; ++i) {
                GameCanvas.stringCache[i] = null;
            }
            GameCanvas.stringCache = null;
        }
        GameCanvas.stringOffsets = null;
        GameCanvas.stringData = null;
        stringCount = 0;
    }
    
    private static String formatNumber(final int value, final int language) {
        if (value < 1000) {
            return new StringBuffer().append("").append(value).toString();
        }
        String sep = "";
        switch (language) {
            case 0:
            case 7:
            case 8:
            case 9: {
                sep = ",";
                break;
            }
            case 1:
            case 5: {
                sep = ".";
                break;
            }
            case 2:
            case 4:
            case 6:
            case 10: {
                if (value >= 10000) {
                    sep = " ";
                }
                break;
            }
            case 3:
            case 12:
            case 13: {
                sep = " ";
                break;
            }
            case 11:
            case 14: {
                if (value >= 10000) {
                    sep = ".";
                }
                break;
            }
            default: {
                return new StringBuffer().append("").append(value).toString();
            }
        }
        String number = "";
        int part = value % 1000 < 0 ? -(value % 1000) : value % 1000;
        int rest = value / 1000;
        while (part != 0 || rest != 0) {
            if (part < 10) {
                number = new StringBuffer().append("00").append((part < 0) ? (-part) : part).append(number).toString();
            }
            else if (part < 100) {
                number = new StringBuffer().append("0").append((part < 0) ? (-part) : part).append(number).toString();
            }
            else {
                number = new StringBuffer().append((part < 0) ? (-part) : part).append(number).toString();
            }
            part = rest % 1000;
            if ((rest /= 1000) != 0) {
                number = new StringBuffer().append(sep).append(number).toString();
                continue;
            }
            // the leading group is written without zero padding
            if (part != 0) {
                number = new StringBuffer().append(part).append(sep).append(number).toString();
                part = 0;
            }
        }
        return number;
    }
    
    // Replaces "%sN" placeholders, N being the index of the argument
    public static final String formatArgs(final String format, final String input) {
        final String[] strings = { input };
        final String src = format;
        String result = "";
        int newIndex;
        if ((newIndex = src.indexOf(37)) < 0) {
            return src;
        }
        int oldIndex = 0;
        newIndex = 0;
        do {
            if ((newIndex = src.indexOf(37, newIndex)) >= 0 && newIndex != src.length() - 1) {
                if (src.charAt(newIndex + 1) == 's') {
                    int argIndex = -1;
                    if (newIndex + 2 < src.length()) {
                        argIndex = src.charAt(newIndex + 2) - 48;
                    }
                    if (argIndex >= 0 && argIndex <= 9) {
                        result = new StringBuffer().append(result).append(src.substring(oldIndex, newIndex)).toString();
                        result = new StringBuffer().append(result).append(strings[argIndex]).toString();
                        newIndex = oldIndex = newIndex + 3;
                    }
                    else {
                        ++newIndex;
                    }
                }
                else {
                    ++newIndex;
                }
            }
            else {
                result = new StringBuffer().append(result).append(src.substring(oldIndex)).toString();
                newIndex = -1;
            }
        } while (newIndex >= 0);
        return result;
    }
    
    private static void closeRecordStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException ex) {}
        recordStore = null;
    }
    
    private static void openRecordStore(final String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }
    
    private static byte[] readRecord(final String name) {
        byte[] data = null;
        try {
            openRecordStore(name);
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        }
        catch (RecordStoreException ex) {
            new StringBuffer().append("ERROR! Failed reading from RMS: ").append(ex);
            data = null;
        }
        closeRecordStore();
        return data;
    }
    
    private static void writeRecord(final String name, final byte[] data, final int offset, final int len) {
        try {
            openRecordStore(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, len);
            }
            else {
                recordStore.addRecord(data, 0, len);
            }
        }
        catch (RecordStoreException ex) {}
        closeRecordStore();
    }
    
    public static void fillTable(final int value) {
        if (value != GameCanvas.fillValue || GameCanvas.fillBuffer == null) {
            GameCanvas.fillValue = value;
            if (GameCanvas.fillBuffer == null) {
                GameCanvas.fillBuffer = new int[256];
            }
            int i;
            for (i = 256; i > 0; GameCanvas.fillBuffer[--i] = value) {}
        }
    }
    
    public static void fillArea(final Graphics graphics, final int x, final int y, final int w, final int h) {
        final int savedClipX = GameCanvas.graphics.getClipX();
        final int savedClipY = GameCanvas.graphics.getClipY();
        final int savedClipW = GameCanvas.graphics.getClipWidth();
        final int savedClipH = GameCanvas.graphics.getClipHeight();
        final int left = x > savedClipX ? x : savedClipX;
        final int top = y > savedClipY ? y : savedClipY;
        final int width = (x + w < savedClipX + savedClipW ? x + w : savedClipX + savedClipW) - left;
        final int height = (y + h < savedClipY + savedClipH ? y + h : savedClipY + savedClipH) - top;
        if (width > 0 && height > 0) {
            clipRect(left, top, width, height);
            if (width * height < 256) {
                drawRgbRegion(graphics, GameCanvas.fillBuffer, 0, width, left, top, width, height, true);
            }
            else {
                // the fill buffer holds 256 pixels, so larger areas are covered in 16x16 tiles
                final int right = width + left;
                final int bottom = height + top;
                for (int dx = left; dx < right; dx += 16) {
                    for (int dy = top; dy < bottom; dy += 16) {
                        drawRgbRegion(graphics, GameCanvas.fillBuffer, 0, 16, dx, dy, 16, 16, true);
                    }
                }
            }
            clipRect(savedClipX, savedClipY, savedClipW, savedClipH);
            return;
        }
    }
    
    private static final void blendAddRows(final short[] data, int srcRow, final int srcCol, final int srcRowStep, final short[] dest, final int rowStart, final int rowStep, final int rowEnd, final int lastCol, final int srcColStep) {
        int destIndex = 0;
        for (int row = rowStart; row != rowEnd; row += rowStep) {
            int index = srcRow + srcCol;
            for (int colsLeft = lastCol; colsLeft >= 0; --colsLeft) {
                final short srcRgb = data[index];
                final short dstRgb = dest[destIndex];
                final int srcR = srcRgb & 0xF00;
                final int srcG = srcRgb & 0xF0;
                final int srcB = srcRgb & 0xF;
                final int dstR = dstRgb & 0xF00;
                final int dstG = dstRgb & 0xF0;
                final int dstB = dstRgb & 0xF;
                int newR = srcR + dstR;
                if (newR > 3840) {
                    newR = 3840;
                }
                int newG = srcG + dstG;
                if (newG > 240) {
                    newG = 240;
                }
                int newB = srcB + dstB;
                if (newB > 15) {
                    newB = 15;
                }
                dest[destIndex] = (short)(newR | newG | newB);
                index += srcColStep;
                ++destIndex;
            }
            srcRow += srcRowStep;
        }
    }
    
    private static final void blendMulRows(final short[] data, int srcRow, final int srcCol, final int srcRowStep, final short[] dest, final int rowStart, final int rowStep, final int rowEnd, final int lastCol, final int srcColStep) {
        int destIndex = 0;
        for (int row = rowStart; row != rowEnd; row += rowStep) {
            int index = srcRow + srcCol;
            for (int colsLeft = lastCol; colsLeft >= 0; --colsLeft) {
                final short srcRgb = data[index];
                final short dstRgb = dest[destIndex];
                final int srcR = (srcRgb & 0xF00) >> 8;
                final int srcG = (srcRgb & 0xF0) >> 4;
                final int srcB = srcRgb & 0xF;
                final int dstR = (dstRgb & 0xF00) >> 8;
                final int dstG = (dstRgb & 0xF0) >> 4;
                final int dstB = dstRgb & 0xF;
                int newR = (srcR * dstR >> 3) + dstR;
                if (newR > 15) {
                    newR = 15;
                }
                int newG = (srcG * dstG >> 3) + dstG;
                if (newG > 15) {
                    newG = 15;
                }
                int newB = (srcB * dstB >> 3) + dstB;
                if (newB > 15) {
                    newB = 15;
                }
                dest[destIndex] = (short)(newR << 8 | newG << 4 | newB);
                index += srcColStep;
                ++destIndex;
            }
            srcRow += srcRowStep;
        }
    }
    
    private static final boolean resolveFlag(final boolean val, final int mode) {
        if (mode == 1) {
            return false;
        }
        if (mode == 2) {
            return true;
        }
        return val;
    }
    
    static final short[] drawImageRegion(final Graphics g, final Image src, final int x, final int y, final int width, final int height, final int transform, final boolean hasAlpha, final boolean useSource) {
        final short[] pixels = PixelBuffer.obtain(null);
        final Image image = DirectUtils.createImage(width, height, 0);
        image.getGraphics().drawImage(src, 0, 0, 0);
        DirectUtils.getDirectGraphics(image.getGraphics()).getPixels(pixels, 0, width, 0, 0, width, height, 4444);
        return applyDrawFlags(g, pixels, x, y, width, height, transform, hasAlpha, useSource);
    }
    
    static final short[] applyDrawFlags(final Graphics g, short[] srcPixels, final int x, final int y, int width, int height, final int transform, final boolean hasAlpha, final boolean useSource) {
        GameCanvas.resultHasAlpha = hasAlpha;
        GameCanvas.resultWidth = width;
        GameCanvas.resultHeight = height;
        if ((GameCanvas.drawFlags & 0xD80) != 0x0) {
            if ((transform & 0x4) != 0x0) {
                // rotated by 90 degrees: width and height swap
                GameCanvas.resultWidth = height;
                GameCanvas.resultHeight = width;
                width = GameCanvas.resultWidth;
                height = GameCanvas.resultHeight;
            }
            srcPixels = PixelBuffer.transform(srcPixels, width, height, transform);
        }
        final short[] newPixels = PixelBuffer.obtain(srcPixels);
        if ((GameCanvas.drawFlags & 0x800) == 0x0 && (GameCanvas.drawFlags & 0x400) == 0x0) {
            if ((GameCanvas.drawFlags & 0x80) != 0x0) {
                final boolean useSourceAlpha = resolveFlag(useSource, GameCanvas.drawArgs[0]);
                final int saturation = GameCanvas.drawArgs[2];
                final int alphaLevel = GameCanvas.drawArgs[1];
                int pixelCount = width * height;
                short[] destPixels = newPixels;
                if (alphaLevel < 0) {
                    if (saturation <= 0) {
                        while (pixelCount != 0) {
                            --pixelCount;
                            final short rgb = srcPixels[pixelCount];
                            final int r = (rgb & 0xF00) >> 8 & 0xF;
                            destPixels[pixelCount] = (short)(rgb & 0xFF00 | r << 4 | r);
                        }
                    }
                    else if (saturation < 255) {
                        while (pixelCount != 0) {
                            --pixelCount;
                            final short rgb = srcPixels[pixelCount];
                            final int r = (rgb & 0xF00) >> 8 & 0xF;
                            destPixels[pixelCount] = (short)(rgb & 0xFF00
                                    | (r + ((((rgb & 0xF0) >> 4 & 0xF) - r) * saturation >> 8) & 0xF) << 4
                                    | r + (((rgb & 0xF) - r) * saturation >> 8) & 0xF);
                        }
                    }
                    else {
                        destPixels = srcPixels;
                    }
                }
                else {
                    GameCanvas.resultHasAlpha = true;
                    if (useSourceAlpha) {
                        while (pixelCount != 0) {
                            --pixelCount;
                            final short rgb = srcPixels[pixelCount];
                            final int r = (rgb & 0xF00) >> 8 & 0xF;
                            final int a = srcPixels[pixelCount] >> 12 & 0xF;
                            destPixels[pixelCount] = (short)((a * alphaLevel >> 8 & 0xF) << 12 | r << 8 | r << 4 | r);
                        }
                    }
                    else if (hasAlpha) {
                        final int alphaBits = alphaLevel << 8 & 0xF000;
                        while (pixelCount != 0) {
                            --pixelCount;
                            final short rgb = srcPixels[pixelCount];
                            // pixels of the key colour become fully transparent
                            if ((rgb & 0xF0F) != 3855) {
                                final int r = rgb >> 8 & 0xF;
                                destPixels[pixelCount] = (short)(alphaBits | r << 8 | r << 4 | r);
                                continue;
                            }
                            destPixels[pixelCount] = 0;
                        }
                    }
                    else {
                        final int alphaBits = alphaLevel << 8 & 0xF000;
                        while (pixelCount != 0) {
                            --pixelCount;
                            final int r = srcPixels[pixelCount] >> 8 & 0xF;
                            destPixels[pixelCount] = (short)(alphaBits | r << 8 | r << 4 | r);
                        }
                    }
                }
                return destPixels;
            }
            if ((GameCanvas.drawFlags & 0x100) != 0x0) {
                final boolean useSourceAlpha = resolveFlag(useSource, GameCanvas.drawArgs[0]);
                final int glowStart = GameCanvas.drawArgs[1];
                final int glowWidth = GameCanvas.drawArgs[2];
                final int glowColor = GameCanvas.drawArgs[3] & 0xFFFFFF;
                int index = 0;
                // glow colour converted to 4444 format
                final int glowRgb = (glowColor & ~0xFFFFFF) >> 16 & 0xF000 | (glowColor & 0xFF0000) >> 12 & 0xF00 | glowColor >> 8 & 0xFF & 0xF0
                        | (glowColor & 0xFF) >> 4 & 0xF;
                final int glowCenter = glowStart + (glowWidth >> 1);
                DirectUtils.getDirectGraphics(g).drawPixels(srcPixels, true, 0, width, x, y, width, height, 0, 4444);
                if (!useSourceAlpha) {
                    for (int srcY = 0; srcY < height; ++srcY) {
                        for (int srcX = 0; srcX < width; ++srcX) {
                            int alpha = 0;
                            if (srcX > glowStart && srcX < glowStart + glowWidth && (srcPixels[index] & 0xF000) != 0x0 && (srcPixels[index] & 0xFFF) != 0x0) {
                                alpha = 255 - (((srcX - glowCenter < 0) ? (-(srcX - glowCenter)) : (srcX - glowCenter)) << 8) / (glowWidth >> 1);
                            }
                            newPixels[index] = (short)(alpha << 8 & 0xF000 | glowRgb);
                            ++index;
                        }
                    }
                }
                else {
                    for (int srcY = 0; srcY < height; ++srcY) {
                        for (int srcX = 0; srcX < width; ++srcX) {
                            int alpha = 0;
                            if (srcX > glowStart && srcX < glowStart + glowWidth && (srcPixels[index] & 0xF000) != 0x0 && (srcPixels[index] & 0xFFF) != 0x0) {
                                alpha = 255 - (((srcX - glowCenter < 0) ? (-(srcX - glowCenter)) : (srcX - glowCenter)) << 8) / (glowWidth >> 1);
                            }
                            newPixels[index] = (short)((srcPixels[index] >> 12 & 0xF) * alpha >> 8 << 12 & 0xF000 | glowRgb);
                            ++index;
                        }
                    }
                }
                GameCanvas.resultHasAlpha = true;
                return newPixels;
            }
            if ((GameCanvas.drawFlags & 0x20) != 0x0) {
                return transformRegion(g, srcPixels, newPixels, x, y, width, height, transform, (GameCanvas.drawFlags & 0x20) != 0x0, (GameCanvas.drawFlags & 0x40) != 0x0, true);
            }
            if ((GameCanvas.drawFlags & 0x40) != 0x0) {
                return transformRegion(g, srcPixels, newPixels, x, y, width, height, transform, (GameCanvas.drawFlags & 0x20) != 0x0, (GameCanvas.drawFlags & 0x40) != 0x0, true);
            }
        }
        return null;
    }
    
    private static short[] transformRegion(final Graphics g, final short[] src, final short[] dest, final int u, final int v, final int origW, final int origH, final int transform, final boolean blendAdd, final boolean blendMul, final boolean alpha) {
        int dstOffU = 0;
        int dstOffV = 0;
        int desiredW = origW;
        int desiredH = origH;
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
        if ((transform & 0x4) != 0x0) {
            desiredW = origH;
            desiredH = origW;
        }
        int drawW = desiredW;
        int drawH = desiredH;
        if (v + drawH > clipH + clipY) {
            drawH = clipH + clipY - v;
        }
        if (u + drawW > clipW + clipX) {
            drawW = clipW + clipX - u;
        }
        int srcU = u;
        int srcV = v;
        // When the area starts left of the clip, the first clipX - u columns are skipped and the
        // read starts at the clip edge.
        if (u < clipX) {
            dstOffU = clipX - u;
            drawW = desiredW - dstOffU;
            srcU = clipX;
        }
        if (v < clipY) {
            dstOffV = clipY - v;
            drawH = desiredH - dstOffV;
            srcV = clipY;
        }
        if (desiredW <= 0 || drawW <= 0) {
            return src;
        }
        if (desiredH <= 0 || drawH <= 0) {
            return src;
        }
        directGraphics.getPixels(dest, 0, drawW, srcU, srcV, drawW, drawH, 4444);
        if (drawW != desiredW || drawH != desiredH) {
            // move the clipped rows to their place in the full-size buffer
            for (int row = drawH - 1; row >= 0; --row) {
                System.arraycopy(dest, row * drawW, dest, dstOffU + (row + dstOffV) * desiredW, drawW);
            }
        }
        if ((transform & 0x4) != 0x0) {
            int outerStart = 0;
            int outerEnd = desiredH;
            int outerStep = 1;
            if ((transform & 0x1) != 0x0) {
                outerStart = desiredH - 1;
                outerEnd = -1;
                outerStep = -1;
            }
            int innerCount = desiredW - 1;
            int innerStep = -desiredH;
            int innerStart = (desiredW - 1) * desiredH;
            if ((transform & 0x2) != 0x0) {
                innerStep = desiredH;
                innerStart = 0;
            }
            if (blendAdd) {
                blendAddRows(src, outerStart, innerStart, outerStep, dest, outerStart, outerStep, outerEnd, innerCount, innerStep);
            }
            if (blendMul) {
                blendMulRows(src, outerStart, innerStart, outerStep, dest, outerStart, outerStep, outerEnd, innerCount, innerStep);
            }
        }
        else {
            int outerStart = 0;
            int outerEnd = desiredH;
            int outerStep = 1;
            if ((transform & 0x2) != 0x0) {
                outerStart = desiredH - 1;
                outerEnd = -1;
                outerStep = -1;
            }
            int innerCount = desiredW - 1;
            int innerStep = 1;
            int innerStart = 0;
            if ((transform & 0x1) != 0x0) {
                innerStep = -1;
                innerStart = desiredW - 1;
            }
            if (blendAdd) {
                blendAddRows(src, outerStart * origW, innerStart, outerStep * origW, dest, outerStart, outerStep, outerEnd, innerCount, innerStep);
            }
            if (blendMul) {
                blendMulRows(src, outerStart * origW, innerStart, outerStep * origW, dest, outerStart, outerStep, outerEnd, innerCount, innerStep);
            }
        }
        GameCanvas.resultWidth = desiredW;
        GameCanvas.resultHeight = desiredH;
        GameCanvas.resultHasAlpha = false;
        return dest;
    }
}
