import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Metrics, Tables, Runnable
{
    private static GameCanvas instance;
    static MIDlet midlet;
    private static Display display;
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
    private static boolean keyHeld;
    private static boolean loadDone;
    public static Sprite[] fonts;
    private static Sprite font;
    private static Cursor cursor2;
    private static Cursor boardView;
    static int[][] colorTable;
    static int[] levelSizes;
    private static int difficulty;
    private static boolean dirty2;
    private static int selectedIndex;
    private static int actionType;
    private static int[] scratchInts;
    private static int[] counters;
    private static boolean dialogOpen;
    private static int keyState;
    private static byte[] saveData;
    private static int fadeLevel;
    private static boolean fadeAfter;
    public static boolean mapChanged;
    private static byte[][][] cinematics;
    private static int mapX;
    private static int mapY;
    private static int mapTargetX;
    private static int mapTargetY;
    public static int targetX;
    public static int targetY;
    private static int centerOffsetX;
    private static int centerOffsetY;
    public static Actor cameraTarget;
    public static boolean lowMemory;
    private static boolean fadeOut;
    private static boolean fadeIn;
    private static boolean endGame;
    private static int maxLevel;
    private static boolean dirty3;
    public static Sprite[] frameSets;
    private static int transitionDir;
    private static long lastTime;
    public static short[] menuLayout;
    public static boolean firstFrame;
    public static DataBlock gameMenu;
    private static int camX;
    private static int camY;
    private static int lastTileX;
    private static int lastTileY;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    public static Graphics graphics = null;
    static boolean resumeNeeded;
    static int activeKey;
    private static long frameNow;
    private static boolean dirtyFlag;
    private static boolean active;
    private long lastFrameTime;
    static int frameDelta;
    private static long lastMillis;
    static int frameCounter;
    private static Hashtable keyCodeMap;
    private static Hashtable gameKeyMap;
    static int intersectX;
    static int intersectY;
    
    // Computes the camera target position from the followed actor and clamps it to the map bounds.
    static void centerView() {
        // The menu actor gets a wider centering margin and a framing offset; any other target is
        // centered on its position with a fixed 16 pixel margin.
        if (cameraTarget == gameMenu) {
            centerOffsetX = roundFixed(Actor.scale(Metrics.VIEW_MARGIN)) << 1;
            centerOffsetY = roundFixed(Actor.scale(Metrics.VIEW_MARGIN)) << 1;
            int centerX;
            if (((Actor)gameMenu).type == 106) {
                gameMenu.updateBounds();
                centerX = Actor.bounds[0] + Actor.bounds[2] >> 1;
            }
            else {
                centerX = ((Actor)gameMenu).x;
            }
            final int bottom = gameMenu.getFrameBox(gameMenu.currentFrame)[3];
            if (((Actor)gameMenu).type != 137) {
                // Looks 14 units ahead in the facing direction; shifting by 8 converts whole units
                // into the 8-bit fixed-point form the actor coordinates use before rounding.
                targetX = roundFixed(centerX + ((gameMenu.isFlipped() ? -14 : 14) << 8));
                // 11264 is 44 in 8-bit fixed point, so the view sits 44 pixels above the bottom of
                // the current frame box, then 7 lower.
                targetY = roundFixed(bottom - 11264) + 7;
            }
            else {
                targetX = roundFixed(((Actor)cameraTarget).x);
                targetY = roundFixed(cameraTarget.y) - 36;
            }
        }
        else {
            targetX = roundFixed(((Actor)cameraTarget).x);
            targetY = roundFixed(cameraTarget.y) + 7;
            centerOffsetX = 16;
            centerOffsetY = 16;
        }
        // Subtracting 104 and 89 turns the target from a view center into a top-left corner for
        // the 208 wide screen and the play area below the top bar.
        targetX -= 104;
        targetY -= 89;
        // mapX and mapY serve as the horizontal min and max and mapTargetX and mapTargetY as the
        // vertical ones, despite their names.
        targetX = clamp(targetX, mapX, mapY);
        targetY = clamp(targetY, mapTargetX, mapTargetY);
    }
    
    private void stepState(final int phase) {
        if (phase == 0) {
            selectedIndex = 0;
            // Entries after index 5 in the save appear one lower in the list, and low-memory
            // devices always show six entries.
            maxLevel = saveData[7];
            if (maxLevel >= 6) {
                --maxLevel;
            }
            if (lowMemory) {
                maxLevel = 5;
            }
            // The list holds maxLevel + 1 entries, so counters must have at least that many
            // elements.
            final int[] unlocked = new int[maxLevel + 1];
            for (int i = 0; i < maxLevel + 1; ++i) {
                unlocked[i] = counters[i];
            }
            openList(6, unlocked, 4);
            setLabels(2, 0, false);
            transitionDir = 1;
            lastTime = 0L;
            firstFrame = true;
        }
        if (phase == 1) {
            handleNavigation();
            final int justReleasedKey = findJustReleasedKey();
            if (justReleasedKey == 19) {
                queueState(6);
            }
            else if (justReleasedKey == 18 || justReleasedKey == 5 || justReleasedKey == 11) {
                actionType = 1;
                nextState2 = 14;
                loadPhase = 1;
                currentLevel = selectedIndex;
            }
            handleCommonInput(true);
        }
        // Redraws only on the first frame after entering or when a resume marked the screen dirty.
        if (phase == 2 && (firstFrame || dirtyFlag)) {
            graphics.setColor(16777215);
            fillArea(0, 0, 208, 208);
            drawBackground(true);
            font.setPalette(difficulty);
            boardView.update(frameDelta);
            boardView.x = 104;
            boardView.y = 104;
            boardView.draw();
            fonts[0].drawString(graphics, getText(75), 104, 10, 3, true);
            drawMenu(123);
            clipRect(0, 0, 208, 208);
        }
    }
    
    private static void drawMenu2(final int page) {
        fonts[1].setPalette(0);
        if (page == 0) {
            // Animations advance every second frame; the modulo keeps the frame index within each
            // animation's frame count.
            frameSets[13].drawFrame(graphics, 16, (frameCounter >> 1) % frameSets[13].getFrameCount(16), 21, 42, 0, 0, 0);
            frameSets[13].drawFrame(graphics, 17, (frameCounter >> 1) % frameSets[13].getFrameCount(17), 45, 42, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getText(119), 127), 71, 42, 6, true);
            frameSets[13].drawFrame(graphics, 15, (frameCounter >> 1) % frameSets[13].getFrameCount(15), 33, 68, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getText(120), 127), 71, 68, 6, true);
            frameSets[13].drawFrame(graphics, 22, (frameCounter >> 1) % frameSets[13].getFrameCount(22), 9, 94, 0, 0, 0);
            frameSets[13].drawFrame(graphics, 23, (frameCounter >> 1) % frameSets[13].getFrameCount(23), 57, 94, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getText(121), 108), 71, 94, 6, true);
            frameSets[13].drawFrame(graphics, 20, (frameCounter >> 1) % frameSets[13].getFrameCount(20), 33, 120, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getText(122), 127), 71, 120, 6, true);
            frameSets[13].drawFrame(graphics, 21, (frameCounter >> 1) % frameSets[13].getFrameCount(21), 33, 146, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getText(123), 108), 71, 146, 6, true);
            frameSets[13].drawFrame(graphics, 24, (frameCounter >> 1) % frameSets[13].getFrameCount(24), 33, 172, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getText(128), 108), 71, 172, 6, true);
        }
        if (page == 1) {
            frameSets[6].drawFrame(graphics, 3, (frameCounter >> 1) % frameSets[6].getFrameCount(3), 21, 104, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getText(135), 127), 52, 104, 6, true);
        }
        if (page == 2) {
            frameSets[6].drawFrame(graphics, 4, (frameCounter >> 1) % frameSets[6].getFrameCount(4), 21, 104, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getText(136), 127), 52, 104, 6, true);
        }
        if (page == 3) {
            frameSets[6].drawFrame(graphics, 1, (frameCounter >> 1) % frameSets[6].getFrameCount(1), 21, 52, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getText(137), 127), 52, 52, 6, true);
            frameSets[6].drawFrame(graphics, 2, (frameCounter >> 1) % frameSets[6].getFrameCount(2), 21, 110, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getText(138), 127), 52, 110, 6, true);
            frameSets[6].drawFrame(graphics, 0, (frameCounter >> 1) % frameSets[6].getFrameCount(0), 21, 156, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getText(139), 127), 52, 156, 6, true);
        }
        if (page == 4) {
            frameSets[19].drawFrame(graphics, 1, (frameCounter >> 1) % frameSets[19].getFrameCount(1), 21, 124, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getText(143), 127), 52, 104, 6, true);
        }
        if (page == 5) {
            frameSets[3].drawFrame(graphics, 0, (frameCounter >> 1) % frameSets[3].getFrameCount(0), 21, 104, 0, 0, 0);
            fonts[1].drawString(graphics, fonts[1].wrapText(getText(125), 127), 52, 104, 6, true);
        }
    }
    
    private static boolean isSoundDisabled() {
        // Sound is treated as disabled only when the property exists and its value ends in 0; a
        // missing property leaves sound on.
        return midlet.getAppProperty("HAS-SOUND-QUESTION") != null && midlet.getAppProperty("HAS-SOUND-QUESTION").toLowerCase().endsWith("0");
    }
    
    GameCanvas(final Object midletObject, final Object displayObject) {
        super();
        instance = this;
        activeKey = -1;
        active = true;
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
        gameKeyMap.put(new Integer(-5), new Integer(5));
        gameKeyMap.put(new Integer(-1), new Integer(1));
        gameKeyMap.put(new Integer(-2), new Integer(2));
        gameKeyMap.put(new Integer(-3), new Integer(3));
        gameKeyMap.put(new Integer(-4), new Integer(4));
        // lastFrameTime starts equal to lastMillis so the first frame delta is near zero instead
        // of the time since startup.
        lastMillis = System.currentTimeMillis();
        this.lastFrameTime = lastMillis;
        state = 1;
        nextState = 1;
        previousState = -1;
        lastPressed = -1;
        stateChanged = false;
        loaded = true;
        frameCount = 0;
        elapsedTotal = 0;
        Profiler.resetTimers();
        // Four sprite groups are allocated before sizing groups 1 to 3; group 0 keeps its default
        // size.
        Sprite.allocateGroups(4);
        Sprite.setGroupSize(1, 100);
        Sprite.setGroupSize(2, 50);
        Sprite.setGroupSize(3, 90);
    }
    
    /**
     * The argument is not used; the sleep gives the collector time to run before the next
     * allocation.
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
    
    public static int getTableValue(final int index, final int ignored) {
        return Tables.valueTable[index];
    }
    
    private static int clamp(final int value, final int min, final int max) {
        return Math.min(Math.max(value, min), max);
    }
    
    private static void drawTitle() {
        if (DataBlock.indicator > 0) {
            frameSets[2].drawFrame(graphics, 1, 0, 104, 0, 0, 0, 0);
        }
        else {
            frameSets[2].drawFrame(graphics, 0, 0, 104, 0, 0, 0, 0);
        }
    }
    
    public final void onHide() {
        // Pausing only applies in state 30, and must be mirrored by the unpause in onShow.
        if (state == 30) {
            Painter.setPaused(true);
        }
        try {
            this.handleState(5);
            Cursor.release();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // resumeNeeded guards against suspending twice when hide events repeat before a show.
        if (!resumeNeeded) {
            resumeNeeded = true;
            Cursor.suspend();
        }
    }
    
    public final void onShow() {
        if (state == 30) {
            Painter.setPaused(false);
        }
        try {
            this.handleState(4);
            if (state == 6 || state == 3) {
                if (state == 3) {
                    keyState = 0;
                }
                // A reopened dialog in state 3 keeps its current screen instead of restoring the
                // fade.
                if (state != 3 || !dialogOpen) {
                    setFade(fadeLevel, fadeAfter);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Resets all timers to now so the time spent hidden is not counted as one huge frame
        // delta.
        if (resumeNeeded) {
            frameNow = System.currentTimeMillis();
            lastMillis = frameNow;
            this.lastFrameTime = frameNow;
            resumeNeeded = false;
            this.resumeDisplay();
            dirtyFlag = true;
            // Keys held while hidden would otherwise stay stuck down after resuming.
            clearKeys();
        }
    }
    
    // Intersects segment (x1,y1)-(x2,y2) with segment (x3,y3)-(x4,y4).
    // Returns 1 and stores the rounded crossing point in intersectX/intersectY when they cross,
    // -1 when they are parallel and touch, 0 otherwise.
    static int intersectSegments(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4) {
        // The crossing parameter is numeratorA / denominator along the first segment and
        // numeratorB / denominator along the second; both must lie in [0, 1] for a hit, checked
        // without division by comparing numerators to the signed denominator.
        final long dx1 = x2 - x1;
        // dx2 and dy2 run from the end point back to the start of the second segment, so the sign
        // conventions in the denominator differ from the first segment.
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
        // Cheap bounding-box rejection on x before any multiplication; a box that misses means no
        // crossing.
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
        // When denominator is negative the valid range flips to [denominator, 0], hence the
        // mirrored comparisons in the else branch.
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
        // Reached only when both numerators passed with a zero denominator, that is, parallel
        // segments whose boxes overlap; no single point is stored.
        if (denominator == 0L) {
            return -1;
        }
        final long stepX = numeratorA * dx1;
        // Adds half the denominator with the sign of the quotient so the division rounds to
        // nearest instead of toward zero; for example 7 / 2 gives 4 and -7 / 2 gives -4.
        final long roundX = sameSignLong(stepX, denominator) ? denominator >> 1 : -denominator >> 1;
        intersectX = (int)(x1 + (stepX + roundX) / denominator);
        final long stepY = numeratorA * dy1;
        final long roundY = sameSignLong(stepY, denominator) ? denominator >> 1 : -denominator >> 1;
        intersectY = (int)(y1 + (stepY + roundY) / denominator);
        return 1;
    }
    
    public static boolean isBetween(final int bound1, final int bound2, final int value) {
        // Accepts the bounds in either order, inclusive at both ends; for example isBetween(5, 2,
        // 5) and isBetween(2, 5, 5) are both true.
        return bound1 > bound2 && value <= bound1 && value >= bound2 || bound1 <= bound2 && value >= bound1 && value <= bound2;
    }
    
    static void resetPointers() {
        lastTileX = -1;
        lastTileY = -1;
        camX = -1;
        camY = -1;
        resetClip();
    }
    
    private static void resetClip() {
        clipX = 0;
        // The default clip starts at y 30, leaving the top bar out of the play area of 208 by 178.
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
        // Each edge is trimmed against the play area; a rectangle fully outside ends with zero or
        // negative size and nothing is drawn.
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
            // Anchor 20 is top-left, so imageX and imageY place the image corner while the clip
            // limits what shows.
            g.drawImage(image, imageX, imageY, 20);
        }
    }
}
