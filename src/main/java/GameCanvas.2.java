import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Metrics, Tables, Runnable {

    private static int state;
    private static boolean loaded;

    public static int currentLevel;
    public static short[][][] mapData;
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
    private static int selectedIndex; // selected item index
    private static int scrollOffset; // scroll offset within the list
    private static int itemCount;
    private static int visibleCount2;

    private static int actionType;
    private static int[] scratchInts;

    private static boolean dialogOpen;
    private static boolean hasSave2;
    private static boolean fadeAfter;
    public static boolean mapChanged;

    private static byte[][][] cinematics;
    private static short[] cinematicIds;
    private static short[] cinematicSpan;
    private static short[] cinematicState;
    private static byte[] cinematicFlags;
    private static int idOffset;

    private static Actor[] frameCache;
    private static int frameCount2;

    public static boolean layoutReady;

    private static int mapX;
    private static int mapY;
    private static int mapTargetX;
    private static int mapTargetY;
    public static boolean cameraDirty;

    private static Sprite progressBar;

    static int[] bestTimes;

    private static int languageIndex;
    private static Image[] images;

    public static Sprite[] frameSets;
    private static Sprite[] arrowSprites;

    private static int transitionDir;
    private static long lastTime;

    public static boolean firstFrame;

    static Actor[] actorSlots;
    private static byte[] levelScript;
    static int actorCount;
    static long cinematicMask;
    private static long[] flagMasks;

    public static DataBlock gameMenu;
    private static byte[][] imageData;
    private static byte[][] spriteData;
    private static int[] originX;
    private static int[] originY;

    private static Image backBuffer;
    private static Graphics backGraphics;

    public static Graphics graphics = null;

    private static boolean dirtyFlag;
    private static boolean active;
    static int frameDelta;

    private static GameCanvas instance;

    private static InputStream currentStream;
    private static boolean isCompressed;
    private static byte[][] levelData;

    private static String textPath0;
    private static String textPath1;
    private static String textPath2;
    private static String textPath3;
    private static String textPath4;
    private static String textPath5;
    private static String textPath6;
    private static String textPath7;
    private static String textPath8;
    private static String textPath9;
    private static String textPath10;
    private static String textPath11;
    private static String textPath12;
    private static String textPath13;
    private static String textPath14;

    /**
     * Performs one unit of loading per call so the caller can redraw progress between steps.
     * loadPhase 0 loads the shared front-end data, 1 loads the level in currentLevel, and 2 tears
     * the level down again.
     */
    private static void runLoadStep() {
        try {
            if (loadPhase == 0) {
                switch (loadStep) {
                    case 0:
                        // languageIndex picks one of the fifteen text archives (0..14). Any other
                        // value builds the path "/null".
                        String textPath = "/" + (languageIndex == 0 ? textPath0 : (languageIndex == 1 ? textPath1 : (languageIndex == 2 ? textPath2 : (languageIndex == 3 ? textPath3 : (languageIndex == 4 ? textPath4 : (languageIndex == 5 ? textPath5 : (languageIndex == 6 ? textPath6 : (languageIndex == 7 ? textPath7 : (languageIndex == 8 ? textPath8 : (languageIndex == 9 ? textPath9 : (languageIndex == 10 ? textPath10 : (languageIndex == 11 ? textPath11 : (languageIndex == 12 ? textPath12 : (languageIndex == 13 ? textPath13 : (languageIndex == 14 ? textPath14 : null)))))))))))))));
                        clearStrings();
                        loadArchive(textPath);
                        seekEntry(0);
                        ByteArrayInputStream textStream;
                        // Compressed entries are unpacked into memory first; uncompressed text is
                        // parsed straight from the open archive stream.
                        if (isCompressed) {
                            byte[] textData = decompressEntry(0);
                            textStream = new ByteArrayInputStream(textData);
                            loadStrings(textStream);
                        } else {
                            loadStrings(currentStream);
                        }

                        releaseStream();
                        break;
                    case 1:
                        loadArchive("/2");
                        break;
                    case 2:
                        // Steps 2 and 3 read from the archive opened in step 1, so these steps
                        // must stay in this order.
                        fonts[1] = createSprite(2, 0, false, false);
                        fonts[0] = createSprite(1, 0, false, false);
                        fonts[1].setMode(2);
                        fonts[0].setMode(2);
                        break;
                    case 3:
                        // Both fonts share one character map instance.
                        short[] charMap = (short[]) readObject(0);
                        fonts[1].setCharMap(charMap);
                        fonts[0].setCharMap(charMap);
                        break;
                    case 4:
                        loadArchive("/9");
                        mapData = LEVEL_MAPS;
                        releaseStream();
                        break;
                    case 5:
                        releaseStream();
                        break;
                    case 6:
                        loadTextTable();
                        break;
                    case 7:
                        loadArchive("/5");
                        break;
                    case 8:
                        setupMenu(false);
                        break;
                    case 9:
                        if (menu == null) {
                            menu = createSprite(2, 1, true, true);
                            cursor2 = new Cursor();
                            cursor2.setSprite(menu);
                            cursor2.setAnimation(0, -1);
                        }
                        break;
                    case 10:
                        releaseStream();
                        break;
                    case 11:
                        loadArchive("/7");
                        byte[] imageBytes = decompressEntry(0);
                        images[0] = Image.createImage(imageBytes, 0, imageBytes.length);
                        releaseStream();
                        // The 208x208 size matches the clip area used by drawDialog.
                        Painter.init(GloftEWJI.instance, instance, 208, 208);
                }
            } else if (loadPhase == 1) {
                byte[] originData;
                switch (loadStep) {
                    case 0:
                        // The menu font is freed before the level loads to save memory. boardView
                        // is cleared with it because it draws that sprite.
                        if (font != null) {
                            font.dispose();
                            boardView = null;
                            font = null;
                        }

                        loadArchive("/9");
                        int[] levelTimes = (int[]) readObject(0);
                        // Slot 5 of bestTimes always holds the reference time of the level being
                        // loaded.
                        bestTimes[5] = levelTimes[currentLevel];
                        releaseStream();
                        break;
                    case 1:
                        loadArchive("/10");
                        // blockStarts keeps two entries per level, at currentLevel*2 and
                        // currentLevel*2+1, and -1 means that arrow sprite is absent. For level 3
                        // this reads indices 6 and 7.
                        if (blockStarts[currentLevel << 1] != -1) {
                            arrowSprites[0] = createSprite(blockStarts[currentLevel << 1], 0, false, false);
                            arrowSprites[0].setMode(1);
                        }

                        if (blockStarts[(currentLevel << 1) + 1] != -1) {
                            arrowSprites[1] = createSprite(blockStarts[(currentLevel << 1) + 1], 0, false, false);
                            arrowSprites[1].setMode(1);
                        }

                        System.gc();
                        releaseStream();
                        break;
                    case 2:
                        // Steps 2 and 3 both open the level archive, and step 3 reads the script
                        // and cinematics from it.
                        loadArchive(labels[currentLevel]);
                        break;
                    case 3:
                        loadArchive(labels[currentLevel]);
                        levelScript = decompressEntry(0);
                        byte[] cinematicData = decompressEntry(1);
                        loadCinematics(cinematicData);
                        break;
                    case 4:
                        spriteData = new byte[2][];
                        imageData = new byte[2][];
                        originX = new int[2];
                        originY = new int[2];
                        // Entries 2..4 describe the second block and entries 5..7 the first, and
                        // each is loaded only if its blockStarts entry is not -1. Each origin
                        // entry holds two shorts, X at byte 0 and Y at byte 2.
                        if (blockStarts[(currentLevel << 1) + 1] != -1) {
                            spriteData[1] = decompressEntry(2);
                            originData = decompressEntry(3);
                            originX[1] = readShortAt(originData, 0);
                            originY[1] = readShortAt(originData, 2);
                            imageData[1] = decompressEntry(4);
                        }
                        break;
                    case 5:
                        if (blockStarts[currentLevel << 1] != -1) {
                            spriteData[0] = decompressEntry(5);
                            originData = decompressEntry(6);
                            originX[0] = readShortAt(originData, 0);
                            originY[0] = readShortAt(originData, 2);
                            imageData[0] = decompressEntry(7);
                        }
                        break;
                    case 6:
                        // Scroll limits are the first block's origin times 16. An origin of 20
                        // gives 320.
                        scrollMaxX = originX[0] << 4;
                        scrollMaxY = originY[0] << 4;
                        break;
                    case 7:
                        releaseStream();
                        break;
                    case 8:
                        initLevel();
                        break;
                    case 9:
                        if (ids[currentLevel] != -1) {
                            buildShapes();
                        }
                        break;
                    case 10:
                        loadArchive("/6");
                        break;
                    // Steps 11..38 fall through to the default branch below, so this release runs
                    // only after all sprite sets are loaded.
                    case 39:
                        releaseStream();
                        System.gc();
                        break;
                    case 40:
                        backBuffer = Image.createImage(224, 208);
                        backGraphics = backBuffer.getGraphics();
                        resetPointers();
                        scrollTo(0, 0, 16, 16, 14, 13);
                        break;
                    case 41:
                        for (int slot = 0; slot < actorCount; ++slot) {
                            actorSlots[slot].init();
                            actorSlots[slot].refresh();
                        }

                        mapX = 0;
                        mapY = scrollMaxX - 208;
                        mapTargetX = 0;
                        mapTargetY = scrollMaxY - 178;
                        writeSave(0);
                        writeSaveRecord();
                        updateCamera();
                        layoutReady = true;
                        updateAi();
                        cameraDirty = true;
                        break;
                    default:
                        // steps 11..38 load the sprite sets flagged in the mask
                        if (loadStep >= 11 && loadStep < 39 && (loadStep - 11) < 27 && (cinematicMask & (1L << (loadStep - 11))) != 0L) {
                            new StringBuffer().append("SPRITES --").append(loadStep - 11);
                            if (frameSets[loadStep - 11] == null) {
                                loadSprite(loadStep - 11);
                            }
                        }

                        // Runs after every step in this range, including steps whose bit is clear,
                        // to limit peak memory between sprite loads.
                        System.gc();
                }
            } else if (loadPhase == 2) {
                int index;
                switch (loadStep) {
                    case 0:
                        // Unloading drops references first, then collects garbage and trims the
                        // sprite cache. Freeing memory depends on the references being gone before
                        // the trim.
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

                        for (index = 0; index < actorCount; ++index) {
                            if (actorSlots[index] != null) {
                                actorSlots[index] = null;
                            }
                        }

                        for (index = 0; index < 120; ++index) {
                            if (frameCache[index] != null) {
                                frameCache[index] = null;
                            }
                        }

                        Actor.clearAll();
                        actorCount = 0;
                        frameCount2 = 0;
                        gameMenu = null;
                        break;
                    case 2:
                        for (index = 0; index < 27; ++index) {
                            frameSets[index] = null;
                        }

                        gcAndPause(3);
                        Sprite.trimCache(3, 90);
                        break;
                    case 3:
                        arrowSprites[0] = null;
                        arrowSprites[1] = null;
                        gcAndPause(1);
                        Sprite.trimCache(1, 100);
                        backBuffer = null;
                        backGraphics = null;
                }
            }
        } catch (Exception e) {
            new StringBuffer().append("Exception during loading at step ").append(loadStep);
            e.printStackTrace();
        }

        // loadStep advances even after an exception, so a failing step is skipped rather than
        // retried. Once loadStep reaches progressMax, loadDone stays true and the counter stops.
        if (!loadDone && ++loadStep >= progressMax) {
            loadDone = true;
        }

    }

    /**
     * Entry layout: shape count, skip count, then for each shape that many shorts, a point count,
     * and the X,Y pairs. One actor is created per shape.
     */
    private static void buildShapes() {
        loadArchive("/3");
        byte[] data = decompressEntry(ids[currentLevel]);
        int offset = 0;
        short shapeCount = readShortAt(data, 0);
        offset += 2;
        short skipCount = readShortAt(data, 2);
        offset += 2;
        colorTable = new int[shapeCount][];
        levelSizes = new int[shapeCount];
        shapeAngles = new int[shapeCount][];

        for (int shape = 0; shape < shapeCount; ++shape) {
            for (int skip = 0; skip < skipCount; ++skip) {
                // Each of these shorts overwrites the last, so only the final one is kept as the
                // shape's size.
                levelSizes[shape] = readShortAt(data, offset);
                offset += 2;
            }

            short pointCount = readShortAt(data, offset);
            offset += 2;
            // A shape with N points has N-1 segments, one angle each.
            shapeAngles[shape] = new int[pointCount - 1];
            int coordCount = pointCount << 1;
            colorTable[shape] = new int[coordCount];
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
                // Points are stored relative to the shape's first point, in fixed point. The
                // subtraction happens before the shift.
                colorTable[shape][p] = x - firstX << FIXED_SHIFT;
                minY = Math.min(y, minY);
                maxY = Math.max(y, maxY);
                colorTable[shape][p + 1] = y - firstY << FIXED_SHIFT;
                // angle of the segment ending at this point
                int segment;
                if ((segment = p - 2 + p >> 2) >= 0) {
                    int angle = atan2Fixed(colorTable[shape][p] - colorTable[shape][p - 2], colorTable[shape][p + 1] - colorTable[shape][p - 1]);
                    shapeAngles[shape][segment] = angle;
                }
            }

            short[] params;
            (params = new short[12])[0] = 2;
            // The actor id is taken before actorCount is incremented below, so it matches the slot
            // the actor fills.
            params[1] = (short) (idOffset + actorCount);
            params[2] = firstX;
            params[3] = firstY;
            params[4] = 2048;
            params[5] = 2;
            params[7] = (short) shape;
            // The bounding box is padded by one unit on every side. For X from 10 to 30 with first
            // X 10, the offset is -1 and the width is 22.
            params[8] = (short) (minX - firstX - 1);
            params[9] = (short) (minY - firstY - 1);
            params[10] = (short) (maxX - minX + 2);
            params[11] = (short) (maxY - minY + 2);
            // Width and height never drop below 1.
            params[10] = (short) Math.max(params[10], 1);
            params[11] = (short) Math.max(params[11], 1);
            Actor actor = Actor.create(2, params);
            actorSlots[actorCount++] = actor;
        }

        releaseStream();
    }

    /**
     * A cache is built for each palette whose bit is set, so mask 3 caches palettes 0 and 1, and
     * mask 0 caches none. The source data is freed only when a cache was built and freeData is
     * set.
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
     * The "/0" table is read only once. currentStream is swapped temporarily so readByte and
     * readFully read this entry, then the previous stream is restored.
     */
    private static void loadTextTable() {
        try {
            String path = "/0";
            if (levelData == null) {
                InputStream previous = currentStream;
                currentStream = openEntry(path);
                int entryCount;
                levelData = new byte[entryCount = readByte()][];

                for (int i = 0; i < entryCount; ++i) {
                    // Each entry's length is a single byte read before its data.
                    int size = readByte();
                    levelData[i] = new byte[size];
                    readFully(levelData[i], 0, size);
                }

                try {
                    currentStream.close();
                } catch (Exception e) {
                }

                currentStream = previous;
            }

            // Any loading exception here is swallowed, leaving whatever slots already loaded.
            Cursor.initSlots(9);
            Cursor.setVolume(100);

            for (int i = 0; i < 9; ++i) {
                if (!Cursor.isLoaded(i)) {
                    Cursor.load("/4", i, false);
                }
            }

        } catch (Exception e) {
        }
    }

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
     * The font is created only once until it is disposed. With reloadArchive false, the caller
     * must already have archive "/5" open.
     */
    private static void setupMenu(boolean reloadArchive) {
        if (font == null) {
            if (reloadArchive) {
                loadArchive("/5");
            }

            // Difficulty 1 caches only palette 1 (mask 2). Other difficulties cache palettes 0 and
            // 1 (mask 3).
            if (difficulty == 1) {
                font = createSprite(1, 2, true, true);
            } else {
                font = createSprite(1, 3, true, true);
            }

            boardView = new Cursor();
            boardView.setSprite(font);
            boardView.setAnimation(0, -1);
            if (reloadArchive) {
                releaseStream();
            }
        }

        if (difficulty == 1) {
            font.selectFrame(0, -1);
        }

    }

    /**
     * Label ids: -1 draws nothing, -2 draws an arrow triangle, and any other value is a string id.
     */
    private static void setLabels(int rightId, int leftId, boolean dirty) {
        leftLabel = leftId;
        hoverIndex = rightId;
        dirty2 = dirty;
    }

    private static void drawSelectorLabels() {
        if (fonts[1] != null) {
            // States 16 and 17 draw labels with palette 1, and all others with palette 0.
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

            if (hoverIndex != -1) {
                if (hoverIndex == -2) {
                    graphics.setColor(16777215);
                    graphics.fillTriangle(198, 198, 206, 198, 203, 206);
                } else {
                    fonts[1].drawString(graphics, getString(hoverIndex), 207, 205, 40, true);
                }
            }

        }
    }

    /**
     * itemCodes must have room for source.length entries. The starting selection comes from
     * blockSizes[initialIdx], or 0 when initialIdx is negative.
     */
    private static void setList(int initialIdx, int[] source, int visibleCount) {
        listSource = source;
        itemCount = source.length;

        for (int i = 0; i < itemCount; ++i) {
            itemCodes[i] = source[i];
        }

        scrollOffset = 0;
        visibleCount2 = visibleCount;
        selectedIndex = initialIdx < 0 ? 0 : blockSizes[initialIdx];
        if (selectedIndex > itemCount) {
            selectedIndex = 0;
        }

        // Scrolls so the selection is the last visible row. With 5 visible rows and selection 7,
        // the offset is 3.
        if (selectedIndex > visibleCount2 - 1) {
            scrollOffset = selectedIndex - (visibleCount2 - 1);
        }

    }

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

        // After a removal, the selection is reset to 0 if it passed the end, and the scroll is
        // kept so the selection stays visible.
        if (removed) {
            --itemCount;
            if (selectedIndex > itemCount) {
                selectedIndex = 0;
            }

            if (selectedIndex > visibleCount2 - 1) {
                scrollOffset = selectedIndex - (visibleCount2 - 1);
            }
        }

    }

    /**
     * Only the first matching code is replaced.
     */
    private static void replaceListItem(int levelIdx, int lockCode) {
        for (int i = 0; i < itemCount; ++i) {
            if (itemCodes[i] == levelIdx) {
                itemCodes[i] = lockCode;
                return;
            }
        }

    }

    private void handleNavigation() {
        int action = getKeyAction();
        // Movement keys are ignored while a transition action is pending.
        if (actionType != 0) {
            action = 0;
        }

        // items with the top bit set are disabled and get skipped
        if (action == 1 || action == 8) {
            // Moving up past the top wraps to the last item and scrolls to show the final page.
            showEffect(5);

            do {
                --selectedIndex;
                if (selectedIndex < scrollOffset) {
                    --scrollOffset;
                }

                if (selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                    scrollOffset = Math.max(0, itemCount - visibleCount2);
                }
            } while ((itemCodes[selectedIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

            firstFrame = true;
        }

        if (action == 2 || action == 14) {
            showEffect(5);

            // Moving down past the end wraps to the first item with the scroll reset.
            do {
                ++selectedIndex;
                if (selectedIndex > scrollOffset + visibleCount2 - 1) {
                    ++scrollOffset;
                }

                if (selectedIndex == itemCount) {
                    selectedIndex = 0;
                    scrollOffset = 0;
                }
            } while ((itemCodes[selectedIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

            firstFrame = true;
        }
    }

    /**
     * lastTime runs between 0 and 300 in steps of frameDelta. Returns true on the frame a fade
     * finishes in either direction.
     */
    private static boolean updateTransition(boolean instant) {
        // A pending action starts a fade-out, unless one is already running.
        if (actionType != 0 && transitionDir == 0) {
            transitionDir = -1;
            if (!isKeyJustReleased(19)) {
                cursor2.setAnimation(1, -1);
            }
        }

        if (transitionDir > 0) {
            lastTime += frameDelta;
            firstFrame = true;
            if (lastTime > 300) {
                lastTime = 300;
                transitionDir = 0;
                return true;
            }
        } else if (transitionDir < 0) {
            lastTime -= frameDelta;
            firstFrame = true;
            if (lastTime <= 0) {
                lastTime = 0;
                transitionDir = 0;
                // When the fade-out ends, actionType decides what follows: 4 queues nextState2, 1
                // queues state 4, 2 and 3 open or close the dialog and fade back in, and 5 only
                // fades back in.
                if (actionType == 4) {
                    queueState(nextState2);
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

                cursor2.setAnimation(0, -1);
                // The action is cleared so the next action can start a new fade.
                actionType = 0;
                return true;
            }
        }

        return false;
    }

    private static void drawDialog(int leftX, int borderColor, int rightX, int topY, int btnH, int height) {
        clipRect(0, 0, 208, 208);
        graphics.setColor(-1);
        // The dialog is filled white, then outlined three times, each 1 pixel further in with a
        // slightly smaller radius.
        fillRoundRect(8, topY, 191, height, 17, 13);
        graphics.setColor(borderColor);
        drawRoundRect(8, topY, 191, height, 17, 13);
        drawRoundRect(9, topY + 1, 189, height - 2, 16, 12);
        drawRoundRect(10, topY + 2, 187, height - 4, 15, 11);
    }

}
