import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One section of a larger class. The other sections hold its remaining members, so a field
// or method that looks unused or undeclared here may be used or declared elsewhere.
// This section covers menu and text drawing, sound effects, save data, cinematics and the
// per-frame rendering.
// Members used here and declared in other sections:
//   static String getString(int id)
//   public static Actor findObjectById(int id)
//   public static int getTableValue(int i, int j)
//   private static void drawTitle()
//   private static void resetClip()
//   private static void clearKeys()
//   private static void clipRect(int x, int y, int w, int h)
//   private static void fillRect(int x, int y, int w, int h)
//   private static void drawLine(int x1, int y1, int x2, int y2)
//   short readShortAt(byte[], int)
//   writeShort(byte[], int, short)
//   writeByte(byte[], int, byte)
//   writeRecord(String, byte[], int, int)
//   boolean isVisible(...)
//   drawClippedImage(int, int, int, int, int, int, Image)
public final class GameCanvas extends FullCanvas implements Metrics, Tables, Runnable
{

    private static int state;
    public static int currentLevel;
    public static boolean dirty;
    private static boolean started;
    private static String[] texts;
    public static Sprite[] fonts;
    private static Cursor backgroundCursor;
    static int[][] valueTables;
    private static int[] menuStack;
    private static boolean menuDirty;
    private static int[] menuIds;
    private static int[] menuItems;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int itemCount;
    private static int maxVisible;
    private static int[] scratchInts;
    private static boolean inputLocked;
    private static boolean skipFrame;
    private static int keyHold;
    private static int keyCode;
    private static String lastMessage;
    private static int keyState;
    private static boolean hasSave;
    private static int lastValue;
    private static byte[] saveData;
    private static boolean soundOn;
    private static boolean musicOn;
    private static int fadeLevel;
    private static boolean fadeOut;
    public static boolean mapChanged;
    private static byte[][][] cinematics;
    private static short[] cinematicIds;
    private static short[] cinematicSpan;
    private static short[] cinematicState;
    private static byte[] cinematicFlags;
    private static int mapX;
    private static int mapY;
    private static int mapTargetX;
    private static int mapTargetY;
    public static int cameraX;
    public static int cameraY;
    public static int cameraMode;
    public static Actor effect;
    private static boolean running;
    private static boolean loading;
    static int[] bestTimes;
    private static boolean resumed;
    public static int saveSlot;
    private static Image[] images;
    public static Sprite[] frameSets;
    public static String currentText;
    public static boolean firstFrame;
    private static boolean iconDrawn;
    static Actor[] actorSlots;
    static int actorCount;
    static long cinematicMask;
    public static Player gameMenu;
    private static int lastLives;
    private static int lastPercent;
    private static int lastBonusCount;
    private static int lastScoreCount;
    private static Image backBuffer;
    public static Graphics g = null;
    static int frameDelta;
    static int frameCounter;

    /**
     * Item flags: bit 31 draws with palette 0 and no cursor, bit 30 adds an icon and palette 1,
     * and the low 28 bits hold the string id. Without menuIds, the string id is the item index.
     */
    private static void drawMenu(int baseY)
    {
        int count = itemCount;
        int visible = maxVisible;
        int count1 = count;
        // Centers the visible block on baseY with a 20-pixel pitch. With 3 items at baseY 100,
        // drawing starts at y 80 and ends at 120.
        int y = baseY - (Math.min(count, visible) - 1) * 10;
        int state1 = state;
        g.setColor(-1);
        // Scroll arrows are drawn only when items exceed the visible count.
        if(itemCount > maxVisible)
            drawWipe(104, y - 16, 0, 5);
        for(int i = 0; i < Math.min(itemCount, maxVisible); i++)
        {
            int index;
            // The modulo wraps the window, so scrolling past the end shows items from the start.
            if((index = (scrollOffset + i) % itemCount) >= 0)
            {
                int id;
                int position;
                String label = menuIds != null ? getString(id = menuItems[index] & 0xfffffff) : getString(position = index + 0);
                Sprite font = fonts[0];
                String s = label.toUpperCase();
                Sprite sprite = font;
                Sprite font1 = font;
                font1.measure(s, null);
                if((menuItems[index] & 0x80000000) == 0x80000000)
                {
                    font1.setPalette(0);
                } else
                if(i + scrollOffset == selectedIndex)
                {
                    font1.setPalette(0);
                    if((menuItems[index] & 0x40000000) == 0x40000000)
                        font1.setPalette(1);
                    Cursor cursor;
                    (cursor = backgroundCursor).update(frameDelta);
                    Sprite font2 = fonts[0];
                    String s1 = label;
                    Sprite sprite2 = font2;
                    Sprite font3 = font2;
                    font3.measure(s1, null);
                    int width = Sprite.textWidth;
                    Cursor cursor1 = backgroundCursor;
                    int y1 = y;
                    // Centers the cursor on a 174-pixel width. A 60-pixel label gives x = 57.
                    int x = 174 - width >> 1;
                    Cursor cursor2 = cursor1;
                    cursor1.x = x;
                    cursor2.y = y1;
                    backgroundCursor.draw();
                } else
                {
                    font1.setPalette(0);
                    if((menuItems[index] & 0x40000000) == 0x40000000)
                        font1.setPalette(1);
                }
                if((menuItems[index] & 0x40000000) == 0x40000000)
                    iconDrawn = Painter.drawIcon(g, images[0], 206, y - 2, 24);
                drawWavyText(label.toUpperCase(), 0, 104, y, i + scrollOffset == selectedIndex ? 3 : 0);
            }
            y += 20;
            // State 26 uses double spacing, so each row advances 40 pixels.
            if(state == 26)
                y += 20;
        }

        // Undoes the last step so the lower arrow sits just below the final row.
        y -= 20;
        if(state == 26)
            y -= 20;
        int state2 = state;
        g.setColor(-1);
        if(itemCount > maxVisible)
            drawWipe(104, y + 16, 1, 5);

    }

    /**
     * Wraps the message to 162 pixels and stores its height in lastValue. Setting firstFrame
     * forces a full HUD redraw on the next frame.
     */
    static private void showTitle(int textId, int mode, boolean saved)
    {
        keyHold = 1;
        hasSave = saved;
        keyCode = textId;
        lastMessage = getString(textId);
        keyState = 0;
        currentText = fonts[1].wrapText(lastMessage, 162);
        Sprite font = fonts[1];
        String text = currentText;
        Sprite font1 = font;
        font.measure(text, null);
        lastValue = Sprite.textHeight;
        firstFrame = true;
    }

    private static void updateScores()
    {
        // bestTimes[0] arrives in milliseconds. The bonus is 10000 minus 10 per second over
        // bestTimes[5], floored at 0. For 125000 ms with bestTimes[5] at 100, the bonus is 10000 -
        // 250 = 9750.
        bestTimes[1] = 10000 - (bestTimes[0] / 1000 - bestTimes[5]) * 10;
        if(bestTimes[1] < 0)
            bestTimes[1] = 0;
        // After this line, bestTimes[0] holds whole seconds, so this method must run only once per
        // result.
        bestTimes[0] = bestTimes[0] / 1000;

        if(bestTimes[1] < 0)
            bestTimes[1] = 0;
        // Adds three component scores to the running total in bestTimes[4].
        bestTimes[4] = bestTimes[4] + (bestTimes[2] + bestTimes[3] + bestTimes[1]);
    }

    private static void drawWavyText(String text, int style, int x, int y, int amplitude)
    {
        int offsetY = 0;
        int offsetX = 0;
        Sprite font = fonts[0];
        String text1 = text;
        Sprite font1 = font;
        font.measure(text1, null);
        int width = Sprite.textWidth;
        for(int i = 0; i < text.length(); i++)
        {
            if(amplitude != 0)
            {
                // bounce each character on a triangle wave driven by the frame counter
                int wave;
                // The wave has period 2*amplitude and folds at amplitude. With amplitude 3, the
                // offset ranges from -1 to 2. Frame speed doubles per 6 units of amplitude, and
                // each character is phase-shifted by 2.
                if((wave = ((frameCounter << amplitude / 6) + (i << 1)) % (amplitude << 1)) > amplitude)
                    wave = (amplitude << 1) - wave;
                offsetY = wave - (amplitude >> 1);
            }
            Sprite font2 = fonts[0];
            Graphics g1 = g;
            String s1 = text.substring(i, i + 1);
            int py = y + offsetY;
            // The x argument is ignored. Text is always centered on column 104.
            int px = 104 - (width >> 1) + offsetX;
            String s2 = s1;
            Graphics g2 = g1;
            Sprite font3 = font2;
            font2.drawString(g2, s2, px, py, 6, true);
            offsetX = offsetX + (fonts[0].charWidth(text.charAt(i)) + fonts[0].charSpacing());
        }
    }

    /**
     * Mode 1 draws flat text, and mode 3 offsets each character by Actor.waveTable. Any other mode
     * draws nothing but still loops. The text must not be longer than waveTable.
     */
    static void drawCenteredText(String text, int style, int x, int y, int mode)
    {
        int offset = 0;
        Sprite font = fonts[0];
        String text1 = text;
        Sprite font1 = font;
        font.measure(text1, null);
        int width = Sprite.textWidth;
        for(int i = 0; i < text.length(); i++)
        {
            if(mode == 1)
            {
                Sprite font2 = fonts[0];
                Graphics g1 = g;
                String s1 = text.substring(i, i + 1);
                int py = y;
                int px = x - (width >> 1) + offset;
                String s2 = s1;
                Graphics g2 = g1;
                Sprite font3 = font2;
                font2.drawString(g2, s2, px, py, 6, true);
            } else
            if(mode == 3)
            {
                Sprite font4 = fonts[0];
                Graphics g3 = g;
                String s3 = text.substring(i, i + 1);
                // Indexes waveTable by character position.
                int py1 = y + Actor.waveAmplitude * Actor.waveTable[i];
                int px1 = x - (width >> 1) + offset;
                String s4 = s3;
                Graphics g4 = g3;
                Sprite font5 = font4;
                font4.drawString(g4, s4, px1, py1, 6, true);
            }
            offset = offset + (fonts[0].charWidth(text.charAt(i)) + fonts[0].charSpacing());
        }
    }

    private static void initSaveData()
    {
        // Byte 0 is a marker, byte 7 is the highest level reached, starting at -1, and bytes 2 and
        // 3 are the sound flags.
        saveData = new byte[5013];
        saveData[0] = 1;
        saveData[7] = -1;
        writeSaveRecord();
    }

    private static void writeSaveRecord()
    {
        // Only the first 11 bytes, 0 to 10, go into the record.
        byte abyte1[] = new byte[11];
        saveData[2] = (byte) (soundOn ? 1 : 0);
        saveData[3] = (byte) (musicOn ? 1 : 0);
        System.arraycopy(saveData, 0, abyte1, 0, abyte1.length);
        byte abyte0[] = abyte1;
        String s = "earthworm";
        writeRecord(s, abyte0, 0, abyte0.length);
    }

    private static void readSaveData()
    {
        saveSlot = saveData[10];
        soundOn = saveData[2] == 1;
        musicOn = saveData[3] == 1;
    }

    /**
     * A positive slot also stores per-cinematic flags from offset 13, then player, camera and map
     * fields, then each actor's own data. Zero or less only raises the highest level reached.
     */
    public static void writeSave(int slot)
    {
        writeShort(saveData, 11, (short) slot);
        writeByte(saveData, 10, (byte) saveSlot);
        if(slot > 0)
        {
            int offset = 13;
            if(cinematicFlags != null)
            {
                for(int i = 0; i < cinematicFlags.length; i++)
                    saveData[offset++] = cinematicFlags[i];

            }
            writeShort(saveData, offset, (short) (Player.powerUp ? 1 : 0));
            offset++;
            writeShort(saveData, offset, (short) Player.scoreCount);
            offset += 2;
            writeByte(saveData, offset, (byte) gameMenu.health);
            offset++;
            writeShort(saveData, offset, effect == null ? (short) 0 : (short) effect.id);
            offset += 2;
            writeShort(saveData, offset, (short) mapX);
            offset += 2;
            writeShort(saveData, offset, (short) mapY);
            offset += 2;
            writeShort(saveData, offset, (short) mapTargetX);
            offset += 2;
            writeShort(saveData, offset, (short) mapTargetY);
            offset += 2;
            for(int i = 0; i < actorCount; i++)
                offset = actorSlots[i].save(saveData, offset);

        } else
        {
            int level = currentLevel;
            byte abyte0[] = saveData;
            int offset = 7;
            byte abyte1[] = abyte0;
            // Keeps the maximum, so replaying an earlier level never lowers the stored progress.
            if(level > saveData[offset])
                writeByte(saveData, 7, (byte) currentLevel);
        }
    }

    /**
     * Modes 0 and 1 draw up and down arrows: six horizontal lines narrowing from 11 pixels to 1
     * around column 104. Other modes draw left and right arrows the same way.
     */
    static private void drawWipe(int x, int y, int mode, int size)
    {
        if(mode == 0 || mode == 1)
        {
            int left = 99;
            int right = 109;
            int lineY = y;
            while(left <= right)
            {
                drawLine(left, lineY, right, lineY);
                left++;
                right--;
                lineY += mode == 0 ? -1 : 1;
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
                lineX += mode == 2 ? -1 : 1;
            }

        }
    }

    public static void showEffect(int sound)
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
     * Stores the fade parameters after starting that sound.
     */
    static private void setFade(int level, boolean fade)
    {
        playEffect(0, level);
        fadeLevel = level;
        fadeOut = fade;
    }

    /**
     * Sounds 0 to 2 are effects gated by soundOn, and 3 and above are music gated by musicOn, on
     * track 1. Music does not interrupt playback already running, except sound 6 in state 19.
     */
    static public void playEffect(int channel, int sound)
    {
        if(sound < 0)
            return;
        if(!soundOn && sound < 3)
            return;
        if(!musicOn && sound >= 3)
            return;
        boolean flag;
        try
        {
            // If the player query throws, it is treated as not playing, so the sound is still
            // attempted.
            flag = Cursor.isPlaying(0);
        }
        catch(Exception ex)
        {
            Exception e1 = ex;
            e1.printStackTrace();
            flag = false;
        }
        if(sound >= 3 && flag && (state != 19 || sound != 6))
            return;
        if(soundOn || musicOn)
        {
            int track = 0;
            if(sound >= 3)
                track = 1;
            Cursor.play(0, sound, 1, 100, track);
        }
    }

    static private void stopEffects(int channel)
    {
        if(soundOn || musicOn)
            Cursor.stop(0);
    }

    public static void stopAllEffects()
    {
        stopEffects(0);
        stopEffects(0);
    }

    static private void resumeEffects(int channel)
    {
        if(soundOn || musicOn)
            Cursor.resume(0);
    }

    static private void resumeAllEffects()
    {
        resumeEffects(0);
        resumeEffects(0);
    }

    private static void renderFrame()
    {
        // The play area sits below a 30-pixel HUD band.
        clipRect(0, 30, 208, 208);
        Profiler.startTimer(0, "tileset:");
        if(mapChanged)
        {
            g.setColor(0);
            fillRect(0, 0, 208, 208);
        }
        resetClip();
        int camX = cameraX;
        int camY = cameraY;
        Image layer = backBuffer;
        int y = camY;
        int x = camX;
        // The back buffer is a 224x208 wrapping map layer drawn as four quadrants. With cameraX
        // 300, offX is 76 and the first column is 148 wide.
        int offX = camX % 224;
        int offY = y % 208;
        int w1 = 224 - offX;
        int h1 = 208 - offY;
        drawClippedImage(0, 30, w1, h1, 0 - offX, 30 - offY, layer);
        drawClippedImage(w1 + 0, 30, offX, h1, w1 + 0, 30 - offY, layer);
        drawClippedImage(0, h1 + 30, w1, offY, 0 - offX, h1 + 30, layer);
        drawClippedImage(w1 + 0, h1 + 30, offX, offY, w1 + 0, h1 + 30, layer);
        clipRect(0, 30, 208, 178);
        Profiler.stopTimer(0);
        Profiler.startTimer(2, "actor:");
        Actor.beginLayer(1);
        for(Actor actor = Actor.lists[0]; actor != null;)
        {
            Actor next = actor.links[0];
            // Actors with any of flag bits 0xc000008 are never drawn.
            if((actor.flags & 0xc000008) != 0)
            {
                actor = next;
                continue;
            }
            // Type 5 actors with param 12 or 14 are drawn even without an animation or visibility.
            if((actor.animation != null && isVisible(actor.bounds(actor.locate(Actor.scratch)))) || (actor.type == 5 && (actor.params[8] == 12 || actor.params[8] == 14)))
                Actor.draw(actor, 1);
            actor = next;
        }
        Actor.endLayer(1);
        Profiler.stopTimer(2);
        Profiler.startTimer(3, "interfce:");
        clipRect(0, 0, 208, 30);
        if(firstFrame)
            drawTitle();
        fonts[1].setPalette(0);
        // HUD fields redraw only on change or on the first frame. drawTitle repaints the
        // background under a tight clip first, so old digits are erased.
        if(Player.lives != lastLives || firstFrame)
        {
            if(!firstFrame)
            {
                clipRect(42, 11, 16, 18);
                drawTitle();
            }
            lastLives = Player.lives;
            Sprite font = fonts[1];
            Graphics g1 = g;
            String s = (new StringBuffer()).append("x").append(Player.lives).toString();
            Graphics g2 = g1;
            Sprite sprite = font;
            Sprite font2 = font;
            font2.drawString(g2, s, 46, 21, 36, true);
        }
        if(gameMenu.health != lastPercent || firstFrame)
        {
            if(!firstFrame)
            {
                clipRect(164, 3, 32, 9);
                drawTitle();
            }
            lastPercent = gameMenu.health;
            Sprite font3 = fonts[1];
            Graphics g3 = g;
            String s1 = (new StringBuffer()).append(gameMenu.health).append("%").toString();
            Graphics g4 = g3;
            Sprite sprite1 = font3;
            Sprite font4 = font3;
            font4.drawString(g4, s1, 165, 13, 36, true);
        }
        // The bonus count replaces the score in the same slot while positive.
        if(Player.bonusCount > 0)
        {
            if(Player.bonusCount != lastBonusCount || firstFrame)
            {
                if(!firstFrame)
                {
                    clipRect(140, 15, 56, 9);
                    drawTitle();
                }
                lastBonusCount = Player.bonusCount;
                Sprite font5 = fonts[1];
                Graphics g5 = g;
                String s2 = (new StringBuffer()).append("x").append(Player.bonusCount).toString();
                Graphics g6 = g5;
                Sprite sprite2 = font5;
                Sprite font6 = font5;
                font6.drawString(g6, s2, 165, 25, 36, true);
            }
        } else
        if(Player.scoreCount != lastScoreCount || firstFrame)
        {
            if(!firstFrame)
            {
                clipRect(140, 15, 56, 9);
                drawTitle();
            }
            lastScoreCount = Player.scoreCount;
            Sprite font7 = fonts[1];
            Graphics g7 = g;
            String s3 = (new StringBuffer()).append("x").append(Player.scoreCount).toString();
            Graphics g8 = g7;
            Sprite sprite3 = font7;
            Sprite font8 = font7;
            font8.drawString(g8, s3, 165, 25, 36, true);
        }
        clipRect(0, 0, 208, 208);
        // Below 20000 ms left, the timer blinks: visible for 150 of every 300 ms. Adding 999
        // rounds up, so 1500 ms shows 2.
        if(dirty && (Clock.remaining >= 20000 || Clock.remaining % 300 >= 150))
        {
            fonts[0].setPalette(0);
            Sprite font9 = fonts[0];
            Graphics g9 = g;
            String s4 = (new StringBuffer()).append("").append((Clock.remaining + 999) / 1000).toString();
            Graphics g10 = g9;
            Sprite sprite4 = font9;
            Sprite font10 = font9;
            font10.drawString(g10, s4, 200, 32, 24, true);
        }
        // Cleared last so every HUD field gets its full draw on the first frame.
        firstFrame = false;
        Profiler.stopTimer(3);
    }

    /**
     * Does nothing once the player's health is at or below zero. That check is skipped while
     * gameMenu is null.
     */
    static void startCinematic(int index)
    {
        if(gameMenu != null && gameMenu.health <= 0)
            return;
        byte abyte0[][] = cinematics[index];
        cinematicState[index] = 0;
        cinematicFlags[index] |= 1;
        for(int i = 0; i < abyte0.length; i++)
        {
            byte abyte1[];
            byte op = (abyte1 = abyte0[i])[0];
            int length = 4;
            switch(op)
            {
            case 2:
                short id;
                Actor actor = findObjectById(id = readShortAt(abyte1, 2));
                Actor actor1 = actor;
                // Bit 0x40000000 is set for the cinematic's duration and cleared again in
                // endCinematic.
                actor.flags |= 0x40000000;
                actor1.sendEvent((Actor)null, 28, 0, 0, 0);
                length = 6;
                break;

            case 3:
                short id1 = readShortAt(abyte1, 2);
                if((cinematicFlags[index] & 2) == 0)
                {
                    if(id1 >= frameSets.length || frameSets[id1] == null)
                        new StringBuffer().append("Error, can not find sprite id: ").append(id1);
                    writeShort(abyte1, 2, (short)((Actor)null).id);
                }
                length = 6;
                break;

            case 1:
                cameraMode = 1;
                break;
            }
            // The last two bytes of each track hold the length chosen above: 6 for types 2 and 3,
            // 4 otherwise.
            writeShort(abyte1, abyte1.length - 2, (short)length);
        }

    }

    static void endCinematic(int index)
    {
        // Prevents a second end, or ending a cinematic that never ran.
        if(cinematicState[index] < 0)
            return;
        if(gameMenu != null && gameMenu.health <= 0)
            cinematicFlags[index] &= -3;
        byte abyte0[][] = cinematics[index];
        cinematicState[index] = -2;
        cinematicFlags[index] |= 4;
        cinematicFlags[index] &= -2;
        for(int i = 0; i < abyte0.length; i++)
        {
            byte abyte1[];
            switch((abyte1 = abyte0[i])[0])
            {
            case 2:
                short id;
                Actor actor = findObjectById(id = readShortAt(abyte1, 2));
                Actor actor1 = actor;
                actor.flags &= 0xbfffffff;
                actor1.sendEvent(actor1, 25, 0, 0, 0);
                break;

            case 3:
                short id1 = readShortAt(abyte1, 2);
                Actor actor2;
                if((cinematicFlags[index] & 2) == 0 && (actor2 = findObjectById(id1)) != null)
                {
                    if(actor2.animation != null)
                        writeShort(abyte1, 2, (short)getTableValue(actor2.type, 0));
                    actor2.activate(true);
                }
                break;

            case 1:
                if(cameraMode == 1)
                    cameraMode = 2;
                break;
            }
        }

        // Drops keys pressed during the cinematic so they do not act on return to play.
        clearKeys();
    }

    /**
     * Returns the index in cinematicIds, or -1 when the id is absent.
     */
    static private int findSpriteIndex(int id)
    {
        for(int i = 0; i < cinematicIds.length; i++)
            if(cinematicIds[i] == id)
                return i;

        return -1;
    }

    /**
     * For a positive id, an actor without the 0x80000000 flag is activated and returned. Otherwise
     * only the matching cinematic's bit 2 is cleared, and null is returned.
     */
    static public Actor acquireActor(int id, boolean flag)
    {
        if(id > 0)
        {
            Actor actor;
            if((actor = findObjectById(id)) != null && (actor.flags & 0x80000000) == 0)
            {
                actor.activate(flag);
                return actor;
            }
            int index;
            if((index = findSpriteIndex(id)) >= 0)
                cinematicFlags[index] &= -3;
            else
                return null;
        }
        return null;
    }

    /**
     * Like acquireActor, except type 2 actors are excluded. A non-running cinematic with that id
     * is started instead, and the result is still null.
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
            if((index = findSpriteIndex(id)) >= 0 && cinematicState[index] < 0)
                startCinematic(index);
            else
                return null;
        }
        return null;
    }

    /**
     * Parses the packed cinematic data. Layout: a byte count of cinematics; then for each one a
     * short id, a byte track count and two skipped bytes; then for each track a type byte, one
     * skipped byte, a type-specific header, a short command count and the commands. Every read
     * advances i, so a size mismatch anywhere shifts every later field.
     */
    static private void loadCinematics(byte abyte0[])
    {
        new StringBuffer().append("data.length = ").append(abyte0.length);
        int i = 0;
        short number_of_cinematics = (short)abyte0[i++];
        cinematics = new byte[number_of_cinematics][][];
        cinematicIds = new short[number_of_cinematics];
        cinematicSpan = new short[number_of_cinematics];
        new StringBuffer().append("number_of_cinematics = ").append(number_of_cinematics);
        for(int j = 0; j < number_of_cinematics; j++)
        {
            short max_data_size = 0;
            short id = readShortAt(abyte0, i);
            i += 2;
            cinematicIds[j] = id;
            byte number_of_tracks = abyte0[i++];
            i += 2;
            cinematics[j] = new byte[number_of_tracks][];
            new StringBuffer().append("number_of_tracks = ").append(number_of_tracks);
            for(int k = 0; k < number_of_tracks; k++)
            {
                int l;
                byte value = abyte0[l = i++];
                i++;
                switch(value)
                {
                default:
                    break;

                case 3:
                    short actor_id = readShortAt(abyte0, i);
                    i += 2;
                    // The shift uses only the low six bits of a long shift count. An actor id of
                    // 64 sets the same bit as id 0.
                    cinematicMask |= 1L << actor_id;
                    break;

                case 1:
                    break;

                case 2:
                    i += 2;
                    break;
                }
                short number_of_commands = readShortAt(abyte0, i);
                i += 2;
                for(int m = 0; m < number_of_commands; m++)
                {
                    short start_frame = readShortAt(abyte0, i);
                    i += 2;
                    // The largest start frame among all commands becomes the cinematic's span.
                    if(start_frame > max_data_size)
                        max_data_size = start_frame;
                    byte number_of_args = abyte0[i++];
                    for(int n = 0; n < number_of_args; n++)
                    {
                        byte arg_type = abyte0[i++];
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

                        // The fall-through is deliberate. 36 totals 2+2+2+2 = 8 bytes, 35 and 39
                        // total 6, and 34 and 38 total 4.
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

                int track_len = i - l;
                // Two extra bytes at the end of each track copy are reserved. startCinematic
                // writes a track length there.
                cinematics[j][k] = new byte[track_len + 2];
                System.arraycopy(abyte0, l, cinematics[j][k], 0, track_len);
            }

            cinematicSpan[j] = max_data_size;
        }

        // State -1 means never started, 0 means running and -2 means ended. endCinematic ignores
        // any negative state, and spawnActor restarts any negative state.
        cinematicState = new short[number_of_cinematics];
        for(int x = 0; x < cinematicState.length; x++)
            cinematicState[x] = -1;

        // Flag bit 1 marks running and bit 4 marks ended. acquireActor clears bit 2, and
        // endCinematic clears it when health has run out.
        cinematicFlags = new byte[number_of_cinematics];
    }

}
