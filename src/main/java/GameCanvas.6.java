import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Metrics, Tables, Runnable {
   
    public static Graphics graphics = null;                         //Graphics to draw in frame
    private static Graphics activeGraphics = null;
    private static DirectGraphics directGraphics = null;
    private static Graphics lastScreen = null;
    public static int previousState;
    
    static boolean resumeNeeded;
    
    static int activeKey;

    private static long frameNow;

    private static boolean dirty_;
    private static int screenWidth = 208,
                              screenHeight = 208;
    private static Display display;
    private static boolean active;
    static MIDlet midlet;
    private static int state,
                                lastPressed;
    private static boolean stateChanged;
    private static boolean loaded;
    
    private static int frameDelay = 83;
    private static int frameCount,
                                elapsedTotal;
    public static boolean dirty;
    private static String[] labels;
    public static Sprite[] fonts;
    private static Sprite menu;
    private static Cursor cursor1,
                                     cursor2;
    private long lastFrameTime;
    static int frameDelta;
    private static long lastMillis;
    private static int totalMillis;
    static int frameCounter;
    static int[][] shapeAngles;
    private static int leftLabel, hoverIndex;
    private static boolean dirty2;
    private static int actionType;
    private static int[] scratchInts;
    private static boolean dialogOpen;
    private static boolean confirmed;
    private static int keyHold;
    private static String lastMessage;
    
    private static byte[] keyState2,
                                   keyStatePrev;
    private static int keyState;
    private static boolean hasSave;
    private static int messageTimer;
    private static int lastValue;
    public static boolean mapChanged;
    private static short[] cinematicIds;
    private static short[] cinematicSpan;
    private static Hashtable keyCodeMap;
    private static Hashtable gameKeyMap;
    public static boolean layoutReady;
    private static Random random;
    public static Actor effect;
    private static boolean endGame;
    private static boolean dirty3;
    private static Image[] images;
    private static Sprite[] arrowSprites;
    public static String currentText;
    public static short[] menuLayout;
    public static boolean firstFrame;
    public static int phase;
    static Actor[] actorSlots;
    static long cinematicMask;
    public static DataBlock gameMenu;
    private static byte[][] imageData;
    private static byte[][] spriteData;
    private static int[] originX,
                               originY;
    private static int camX,
                               camY;
    private static int lastTileX,
                               lastTileY;
    private static Graphics backGraphics;                                //Back buffer graphics
    private static int dragX,
                               dragY;
    private static int listHeight,
                               listBottom;
    private static Image backBuffer2;
    private static Graphics bufferGraphics;
    
    private static int trigSteps = 256;
    
    private static int[] sinTable;                          //Fixed-point sin() values
    private static int[] atanTable;
    static final int quarterTurn = 64;
    static final int halfTurn = 128;
    static final int threeQuarterTurn = 192;
    static final int fullTurn = 256;
    private static byte[][] levelData;
    private static boolean muted;
    private static int soundMode;
    
    private static void scrollTo(int x, int y, int viewX, int viewY, int viewWidth, int viewHeight) {
        int tileX = x / 16;
        int tileY = y / 16;
        int oldTileX = camX / 16;
        int oldTileY = camY / 16;
        dragX += tileX - oldTileX;
        dragY += tileY - oldTileY;
        // When the tile under the camera has not changed, only the pixel position moves and no
        // tiles need redrawing.
        if (tileX == lastTileX && tileY == lastTileY) {
            camX = x;
            camY = y;
            return;
        }
        // A drift of more than one tile since the last reset sets layoutReady. This flag is only
        // set here, never cleared.
        if (Math.abs(dragX) > 1 || Math.abs(dragY) > 1) {
            layoutReady = true;
        }
        // lastTileX and lastTileY are both -1 before the first scroll, which forces a full redraw.
        // A jump of a whole screen (14 columns or 13 rows) also invalidates the entire ring
        // buffer.
        if (lastTileX == -1 && lastTileY == -1 || (tileX - oldTileX > 0 ? tileX - oldTileX : -(tileX - oldTileX)) >= 14
                || (tileY - oldTileY > 0 ? tileY - oldTileY : -(tileY - oldTileY)) >= 13) {
            // Moved too far: redraw the whole visible area
            redrawRegion(tileX, tileY, tileX + 14, tileY + 13);
        } else {
            // Redraw only the newly exposed column strip and row strip
            int minX = x >= camX ? oldTileX : tileX;
            int minY = y >= camY ? oldTileY : tileY;
            int maxX = tileX + oldTileX - minX;
            int maxY = tileY + oldTileY - minY;
            int colStart;
            // Scrolling right exposes the column 14 tiles past the old left edge. Scrolling left
            // exposes the new left column.
            int colEnd = (colStart = camX < x ? minX + 14 : minX) - minX + maxX;
            // When the column strip is zero wide, it is widened by one tile on the side the camera
            // moved toward, so a one-tile step still redraws a column.
            if (colStart == colEnd) {
                if (x > camX) {
                    colStart--;
                } else if (x < camX) {
                    colEnd++;
                }
            }
            int colTop;
            int colBottom = colTop = camY <= y ? maxY : minY;
            redrawRegion(colStart, colTop, colEnd, colBottom + 13);
            int rowLeft = maxX;
            int rowRight = minX + 14;
            int rowStart = camY < y ? minY + 13 : minY;
            int rowEnd = camY < y ? maxY + 13 : maxY;
            // The same widening as the column strip, applied vertically to the row strip.
            if (rowStart == rowEnd) {
                if (y > camY) {
                    rowStart--;
                } else if (y < camY) {
                    rowEnd++;
                }
            }
            redrawRegion(rowLeft, rowStart, rowRight, rowEnd);
        }
        lastTileX = tileX;
        lastTileY = tileY;
        camX = x;
        camY = y;
    }
    
    private static void drawTile(Graphics graphics, int index, int x, int y, int layer) {
        if (spriteData[layer] != null && index < spriteData[layer].length && index >= 0) {
            int frame;
            // A frame byte of 255 marks an empty cell and nothing is drawn. Indices outside the
            // layer's array are skipped as well.
            if ((frame = spriteData[layer][index] & 0xff) != 255) {
                int flip = 0;
                int drawX = x;
                int drawY = y;
                byte flags = 0;
                // Each tile has two flip bits, four tiles per byte
                if (layer < imageData.length && imageData[layer] != null)
                    flags = imageData[layer][index >> 2];
                // Tile index 0 uses bits 7 and 6, index 1 bits 5 and 4, and so on. For example,
                // index 5 gives (5 & 3) << 1 = 2, so mask = 0x20 and the second flag is 0x10.
                int mask = 0x1 << 7 - ((index & 0x3) << 1);
                if ((flags & mask) != 0) {
                    flip = 2;
                    drawY += 16;
                }
                if ((flags & mask >> 1) != 0) {
                    flip |= 0x1;
                    // Bit 2k+1 of the byte (counting from the high end) flips the tile vertically,
                    // the bit below it horizontally. The 16-pixel offset moves the anchor to the
                    // opposite edge so a mirrored tile still fills the same 16x16 cell.
                    drawX += 16;
                }
                Sprite sprite;
                (sprite = arrowSprites[layer]).drawFrame(graphics, frame, drawX, drawY, flip, 0, 0);
            }
        }
    }

    private static void redrawRegion(int left, int top, int right, int bottom) {
        // Clamp to the map size so tiles past the right or bottom edge are never drawn. An empty
        // range (left == right or top == bottom) draws nothing.
        if (right > originX[0])
            right = originX[0];
        if (bottom > originY[0])
            bottom = originY[0];
        if (left != right && top != bottom) {
            for (int column = left; column < right; column++) {
                for (int row = top; row < bottom; row++) {
                    // The back buffer is a ring of 14x13 tiles (224x208 pixels), so tile
                    // coordinates wrap. For example, column 15 lands at pixel 240 % 224 = 16.
                    int pixelX = (column << 4) % 224;
                    int pixelY = (row << 4) % 208;
                    if (mapChanged) {
                        backGraphics.setColor(0);
                        backGraphics.fillRect(pixelX, pixelY, 16, 16);
                    } else
                        drawTile(backGraphics,
                                 column % originX[1] + row * originX[1],
                                 pixelX, pixelY, 1);
                    drawTile(backGraphics,
                             column + row * originX[0],
                             pixelX, pixelY, 0);
                }
            }
        }
    }
    
    private static boolean drawScrollList(Graphics graphics, int camPixelY, int worldCamY, int viewHeight) {
        int lineHeight = fonts[1].getLineHeight() + 3;
        // The buffer height is rounded up to a whole number of lines. For example, with listHeight
        // 190 and lineHeight 12, it holds (15 + 1) * 12 = 192 pixels. Each line then sits at a
        // fixed slot.
        int bufferHeight = (listHeight / lineHeight + 1) * lineHeight;
        if (backBuffer2 == null) {
            bufferGraphics = (backBuffer2 = Image.createImage(208, bufferHeight)).getGraphics();
        }
        short lineCount = menuLayout[0];
        int line;
        // Lines scrolled past the end of the text (plus one screen of leading space) are not
        // drawn, and the method returns true so the caller knows the list has finished.
        if ((line = (listBottom - camPixelY) / lineHeight) >= lineCount + listBottom / lineHeight)
            return true;
        int bufferY = line * lineHeight % bufferHeight;
        bufferGraphics.setColor(0);
        bufferGraphics.setClip(0, bufferY, 208, lineHeight);
        bufferGraphics.fillRect(0, bufferY, 208, lineHeight);
        Sprite sprite = fonts[1];
        sprite.drawWrappedLine(bufferGraphics, currentText, menuLayout, 104, bufferY + 2, line, 1, 17, -1);
        // The line buffer wraps around vertically
        int wrapY = (camPixelY - 18) % bufferHeight;
        graphics.drawImage(backBuffer2, 0, wrapY + 18, 20);
        if (wrapY + bufferHeight < viewHeight)
            graphics.drawImage(backBuffer2, 0, wrapY + 18 + bufferHeight, 20);
        return false;
    }
    
    protected final void start() {
        // activeKey is negative until started and after the loop ends. The check stops a second
        // call from starting another game thread.
        if (activeKey >= 0)
            return;
        screenWidth = 208;
        screenHeight = 208;
        keyState2 = new byte[20];
        keyStatePrev = new byte[20];
        
        long now = System.currentTimeMillis();
        if (random == null)
            random = new Random(now);
        else
            random.setSeed(now);
        activeKey = 0;
        new Thread(this).start();
    }
    
    public final void hideNotify() {
        onHide();
    }
    
    public final void showNotify() {
        onShow();
    }
    
    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }
    
    private void resumeDisplay() {
        if (display != null)
            display.setCurrent(this);
    }
    
    public final void run() {
        try {
            resumeDisplay();
            active = false;
            while (activeKey >= 0) {
                // While resumeNeeded is set, painting pauses but the loop keeps running.
                if (!resumeNeeded) {
                    repaint();
                    serviceRepaints();

                    long now = System.currentTimeMillis();
                    // Clamping lastFrameTime protects against the clock going backwards. The sleep
                    // is at least 1 ms, so the thread still yields when a frame overruns
                    // frameDelay (83 ms, about 12 fps).
                    lastFrameTime = Math.min(lastFrameTime, now);
                    Thread.sleep(Math.max(1L, frameDelay - (now - lastFrameTime)));
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
            }
        } catch (Exception exception) {
            // Any exception ends the loop, and the game then shuts the MIDlet down.
            activeKey = -1;
        }
        keyState2 = null;
        keyStatePrev = null;
        levelData = null;
        System.gc();
        midlet.notifyDestroyed();
    }
    
    public final void paint(Graphics screen) {
        // The active flag guards against painting again while a frame is still in progress.
        if (!resumeNeeded && !active) {
            active = true;
            // Latch key states for this frame: 1 = just pressed, negative = just released
            for (int key = 0; key < 20; key++) {
                keyState2[key] = keyStatePrev[key];
                if (keyStatePrev[key] != 0) {
                    if (keyStatePrev[key] < 0)
                        keyStatePrev[key] = 0;
                    else if (keyStatePrev[key] < 126) {
                        keyStatePrev[key]++;
                        if (key >= 18) {
                            byte[] states = keyStatePrev;
                            states[key] = (byte) -states[key];
                        }
                    }
                }
            }
            if (messageTimer > 0) {
                // 2147483647 means the message stays until dismissed. While any message timer
                // runs, all key input is discarded.
                if (messageTimer != 2147483647)
                    messageTimer -= frameDelta;
                clearKeys();
            }
            // frameDelta is clamped to 0..1000 ms to ride out clock jumps and long pauses. It is
            // then fixed at 50 below, so game logic advances at a constant step.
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
                // The DirectGraphics wrapper is recreated only when the target Graphics changes.
                if (directGraphics == null || lastScreen != graphics) {
                    directGraphics = DirectUtils.getDirectGraphics(graphics);
                    lastScreen = graphics;
                }
                DirectUtils.getDirectGraphics(graphics);
                frameDelta = 50;
                phase = 12;
                if (loaded) {
                    loaded = false;
                    frameCount = 0;
                    elapsedTotal = 0;
                    handleState(0);
                }
                if (dialogOpen) {
                    int released = findJustReleasedKey();
                    if (keyHold == 1 && !confirmed
                        && (released == 2 || released == 14 || released == 1
                            || released == 8)) {
                        if (state != 3)
                            showEffect(5);
                        // Up, down, left or right toggles between the two options (keyState 0 and
                        // 1).
                        keyState = (keyState + 1) % 2;
                        firstFrame = true;
                    }
                    if (released == 18 || released == 5 || released == 11) {
                        showEffect(-1);
                        actionType = 3;
                        confirmed = true;
                    }
                    // Key 19 takes the save shortcut, which closes the dialog with keyState 2.
                    if (keyHold == 1 && hasSave && released == 19) {
                        confirmed = true;
                        actionType = 3;
                        keyState = 2;
                        dialogOpen = false;
                    }
                    updateTransition(true);
                    if (firstFrame || dirty_) {
                        handleState(2);
                        if (dialogOpen) {
                            clipRect(0, 0, 208, 208);
                            int boxHeight = lastValue + 20;
                            if (keyHold == 0) {
                                graphics.setColor(-1);
                                fillRoundRect(15, 104 - (boxHeight >> 1), 178, boxHeight, 17, 13);
                                graphics.setColor(-16777216);
                                drawRoundRect(15, 104 - (boxHeight >> 1), 178, boxHeight, 17, 13);
                                drawRoundRect(16, 104 - (boxHeight >> 1) + 1, 176, boxHeight - 2, 16, 12);
                                drawRoundRect(17, 104 - (boxHeight >> 1) + 2, 174, boxHeight - 4, 15, 11);
                                fonts[1].setStyle(1);
                                fonts[1].drawString(graphics, currentText, 104, 104, 3);
                            } else if (keyHold == 1) {
                                boxHeight += 68;
                                graphics.setColor(-1);
                                fillRoundRect(15, 104 - (boxHeight >> 1), 178, boxHeight, 17, 13);
                                graphics.setColor(-16777216);
                                drawRoundRect(15, 104 - (boxHeight >> 1), 178, boxHeight, 17, 13);
                                drawRoundRect(16, 104 - (boxHeight >> 1) + 1, 176, boxHeight - 2, 16, 12);
                                drawRoundRect(17, 104 - (boxHeight >> 1) + 2, 174, boxHeight - 4, 15, 11);
                                int textY = 104 - (boxHeight >> 1) + 10 + (lastValue >> 1);
                                fonts[1].setStyle(1);
                                fonts[1].drawString(graphics, currentText, 104, textY, 3);
                                int optionY = textY + ((lastValue >> 1) + 16 + 18);
                                Sprite sprite = fonts[1];
                                sprite.measureString(getString(keyState == 1 ? 6 : 7), null);
                                int textWidth = Sprite.textWidth;
                                Cursor cursor;
                                (cursor = cursor1).update(frameDelta);
                                cursor1.x = 174 - textWidth >> 1;
                                cursor1.y = optionY + (keyState == 1 ? 0 : 18);
                                cursor1.draw();
                                fonts[1].setStyle(1);
                                fonts[1].drawMenuString(graphics, getString(6), 104, optionY, 3, true);
                                optionY += 18;
                                fonts[1].setStyle(1);
                                fonts[1].drawMenuString(graphics, getString(7), 104, optionY, 3, true);
                            }
                            // The soft-key labels are temporarily replaced for the dialog and then
                            // restored, so the underlying screen keeps its own labels.
                            int savedLeft = leftLabel;
                            int savedHover = hoverIndex;
                            boolean savedDirty = dirty2;
                            if (keyHold == 1) {
                                if (hasSave)
                                    setLabels(2, 0, true);
                                else
                                    setLabels(-1, 0, true);
                            } else
                                setLabels(-1, 1, true);
                            drawSelectorLabels();
                            setLabels(savedHover, savedLeft, savedDirty);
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
                // A state switch takes effect only at the end of a frame: the old state gets
                // handleState(3), and the new state is initialised on the next frame.
                if (stateChanged) {
                    handleState(3);
                    stateChanged = false;
                    loaded = true;
                    previousState = state;
                    state = lastPressed;
                    lastPressed = -1;
                }
                frameCount++;
                elapsedTotal += frameDelta;
                Cursor.endFrame();
            } catch (Exception exception) {
                activeKey = -1;
            }
            dirty_ = false;
            active = false;
        }
    }
    
    protected final void keyPressed(int keyCode) {
        byte index = keyToIndex(keyCode);
        if (keyStatePrev == null)
            return;
        {
            // Repeated key-down events while a key is held are ignored. A pending release
            // (negative value) is replaced by a fresh press.
            if (keyStatePrev[index] > 0)
                return;
            if (keyStatePrev[index] < 0)
                keyStatePrev[index] = 0;
            if (keyStatePrev[index] < 126)
                keyStatePrev[index]++;
        }
    }
    
    protected final void keyReleased(int keyCode) {
        byte index = keyToIndex(keyCode);
        if (keyStatePrev == null)
            return;
        // Release is recorded as the negated hold count, which paint reports for one frame and
        // then clears.
        if (keyStatePrev[index] > 0) {
            byte[] states = keyStatePrev;
            states[index] = (byte) -states[index];
        }
    }
    
    /**
     * Unknown key codes map to index 0. Raw key codes are looked up before game-action codes.
     */
    private static byte keyToIndex(int keyCode) {
        Integer code = new Integer(keyCode);
        if (keyCodeMap == null)
            return (byte) 0;
        Integer keyCodeMapping = (Integer) keyCodeMap.get(code);
        if (keyCodeMapping != null)
            return keyCodeMapping.byteValue();
        keyCodeMapping = (Integer) gameKeyMap.get(code);
        if (keyCodeMapping != null)
            return keyCodeMapping.byteValue();
        return (byte) 0;
    }
    
    private static void clearKeys() {
        if (keyState2 != null && keyStatePrev != null) {
            for (int i = 0; i < 20; i++) {
                keyState2[i] = (byte) 0;
                keyStatePrev[i] = (byte) 0;
            }
        }
    }
    
    public static boolean isKeyDown(int keyIndex) {
        if (keyState2[keyIndex] > 0)
            return true;
        return false;
    }
    
    public static boolean isKeyUp(int keyIndex) {
        if (keyState2[keyIndex] <= 0)
            return true;
        return false;
    }
    
    private static int findJustPressedKey() {
        int i = 20;
        while (--i >= 0) {
            if (keyState2[i] == 1)
                return i;
        }
        return -1;
    }
    
    private static int findJustReleasedKey() {
        int i = 20;
        while (--i >= 0) {
            if (keyState2[i] < 0)
                return i;
        }
        return -1;
    }
    
    public static boolean isKeyJustPressed(int keyIndex) {
        if (keyState2[keyIndex] == 1)
            return true;
        return false;
    }
    
    public static boolean isKeyJustReleased(int keyIndex) {
        if (keyState2[keyIndex] < 0)
            return true;
        return false;
    }
    
    private static void loadLevel(String resourceName, int offset, int length) {
        loadArchive(resourceName);
        sinTable = (int[]) readObject(0);
        readObject(1);
        closeArchive();
    }
    
    static final int roundFixed(int value) {
        // Rounds a value in 8.8 fixed point to the nearest integer. For example, 384 (1.5) gives
        // (384 + 128) >> 8 = 2.
        return (value + (trigSteps >> 1)) >> 8;
    }
    
    /**
     * The XOR of two ints is non-negative exactly when their sign bits match. Zero counts as
     * positive.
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
    
    static int randomRange(int min, int max) {
        if (max == min)
            return max;
        int i = random.nextInt();
        // Integer.MIN_VALUE stays negative after negation, so that one value can give a result
        // below min.
        if (i < 0)
            i = -i;
        return min + i % (max - min);
    }
    
    /**
     * Angles run 0..255 per turn, and sinTable covers only 0..64. The other quadrants are mirrored
     * from it, and negative angles are folded by symmetry.
     */
    static int sinFixed(int angle) {
        if (angle < 0)
            angle = -angle;
        int i = angle & fullTurn - 1;
        if (i <= quarterTurn)
            return sinTable[i];
        if (i < halfTurn) {
            int mirrored = halfTurn - i;
            return -sinTable[mirrored];
        }
        if (i <= threeQuarterTurn) {
            int shifted = i - halfTurn;
            return -sinTable[shifted];
        }
        i = fullTurn - i;
        return sinTable[i];
    }
    
    static int tanFixed(int angle) {
        int sin;
        // A zero sine returns Integer.MAX_VALUE instead of dividing by zero. The result is cos/sin
        // in 8.8 format.
        if ((sin = sinFixed(angle)) == 0)
            return 2147483647;
        return (sinFixed(quarterTurn - angle) << 8) / sin;
    }
    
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
    
    static int atan2Fixed(int y, int x) {
        if (atanTable == null) {
            atanTable = new int[trigSteps + 1];
            for (int i = 0; i < trigSteps + 1; i++) {
                atanTable[i]
                    = trigSteps > 0
                             ? i > 0
                                ? findAngleIndex(0, quarterTurn,
                                                 i * trigSteps / trigSteps)
                                : i == 0
                                      ? 0
                                      : findAngleIndex(threeQuarterTurn,
                                                       fullTurn,
                                                       i * trigSteps / trigSteps)
                             : trigSteps == 0
                                   ? i > 0 ? quarterTurn
                                           : i == 0 ? 0 : threeQuarterTurn
                                   : i > 0
                                         ? findAngleIndex(quarterTurn,
                                                          halfTurn,
                                                          i * trigSteps / trigSteps)
                                         : i == 0
                                               ? halfTurn
                                               : findAngleIndex
                                                     (halfTurn,
                                                      threeQuarterTurn,
                                                      i * trigSteps / trigSteps);
            }
        }
        // The zero convention is angle 0 along +y, growing toward +x. With that, (x > 0, y = 0)
        // gives a quarter turn.
        if (y == 0) {
            if (x > 0)
                return quarterTurn;
            if (x == 0)
                return 0;
            return threeQuarterTurn;
        }
        if (y > 0) {
            // Each octant divides the smaller component by the larger, so the atanTable index
            // stays within 0..256.
            if (x >= 0) {
                if (y >= x) {
                    int i = (x * trigSteps) / y;
                    return atanTable[i];
                }
                int i = (y * trigSteps) / x;
                return quarterTurn - atanTable[i];
            }
            int negX = -x;
            if (y >= negX) {
                int index = (negX * trigSteps) / y;
                return fullTurn - atanTable[index];
            }
            int index = (y * trigSteps) / negX;
            return threeQuarterTurn + atanTable[index];
        }
        int negY = -y;
        if (x >= 0) {
            if (negY >= x) {
                int index = (x * trigSteps) / negY;
                return halfTurn - atanTable[index];
            }
            int index = (negY * trigSteps) / x;
            return quarterTurn + atanTable[index];
        }
        int negX = -x;
        if (negY >= negX) {
            int index = (negX * trigSteps) / negY;
            return halfTurn + atanTable[index];
        }
        int index = (negY * trigSteps) / negX;
        return threeQuarterTurn - atanTable[index];
    }
    
    static int mulFixed(int a, int b) {
        // The multiply is done in long so it cannot overflow. Adding 128 rounds the 8.8 result to
        // the nearest value instead of truncating it.
        long prod = a * (long) b;
        prod += trigSteps >> 1;
        return (int) (prod >> 8);
    }
}
