import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Metrics, Tables, Runnable
{
    private static boolean loaded;
    public static int currentLevel;
    public static boolean dirty;
    public static int scrollMaxX, scrollMaxY;
    private static Sprite font;
    private static Cursor cursor;
    static int[] levelSizes;
    private static int[] ids;
    private static int[] timeStamps;
    private static boolean dialogOpen;
    private static boolean confirmed;
    private static byte[] saveData;
    private static boolean novideo;
    private static boolean sound;
    public static boolean mapChanged;
    private static byte[][][] cinematics;
    private static short[] cinematicIds;
    private static short[] cinematicState;
    private static byte[] cinematicFlags;
    private static int idOffset;
    public static int visibleCount;
    private static Actor[] frameCache;
    private static int frameCount2;
    public static boolean layoutReady;
    private static int viewCenterX, viewCenterY, shakeDx, shakeDy, mapX, mapY, mapTargetX, mapTargetY;
    public static boolean cameraDirty;
    public static int cameraX, cameraY, targetX, targetY;
    private static int velocityX, velocityY;
    public static int cameraMode;
    private static int centerOffsetX, centerOffsetY;
    public static Actor effect, cameraTarget;
    public static int[] viewRect;
    private static int[] viewRectPadded;
    private static int shaking, shakeCooldown, pendingA, pendingB;
    public static int scrollX;
    static int[] bestTimes;
    public static Sprite[] frameSets;
    public static short[] menuLayout;
    public static boolean firstFrame;
    private static boolean gameOver;
    static Actor[] actorSlots;
    private static byte[] levelScript;
    static int actorCount;
    static long cinematicMask;
    private static long[] flagMasks;
    public static DataBlock gameMenu;
    public static ActorSprite activeNpc;
    private static byte[][] imageData;
    private static int[] originX, originY;
    private static int dragX, dragY;
    private static boolean dirtyFlag;
    static int frameDelta, frameCounter;

    /**
     * Rebuilds the actor table from levelScript. Every record creates one actor, so a script with
     * more than 250 records overruns actorSlots.
     */
    private static void loadLevel()
    {
        cinematicMask = 6149L;
        // Base cinematic bits are OR'd with the per-level mask. The preceding assignment is
        // overwritten at once.
        cinematicMask = 0x1805L | flagMasks[currentLevel];
        actorSlots = new Actor[250];
        actorCount = 0;
        Actor.reset();
        // Each record: a signed count followed by that many little-endian shorts
        for(int pos = 0; pos < levelScript.length; )
        {
            // The count is a signed byte. A negative or zero count makes param empty, and param[0]
            // below then throws.
            final byte count = levelScript[pos++];
            final short[] param = new short[count];
            for(int i = 0; i < count; ++i)
            {
                // Low byte is masked to 0..255 and the high byte keeps its sign. For example,
                // bytes 0x34 0x12 give 0x1234, and 0xFF 0xFF give -1.
                param[i] = (short)((levelScript[pos++] & 0xFF) + (levelScript[pos++] << 8));
            }
            Actor object = null;
            // param[0] selects the concrete class. Type 1 also becomes the gameMenu that the
            // camera and save code depend on.
            switch(param[0])
            {
                case 1:
                {
                    object = gameMenu = (DataBlock)DataBlock.create(param[0], param);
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
                    object = (MonsterAi)MonsterAi.create(param[0], param);
                    break;
                }
                case 36:
                {
                    object = (ActorSprite)ActorSprite.create(param[0], param);
                    break;
                }
                default:
                {
                    object = Actor.create(param[0], param);
                    break;
                }
            }
            // Slots are filled in script order. sortObjects(0) afterwards reorders them by id so
            // findObjectById can bisect.
            actorSlots[actorCount++] = object;
        }
        // Also recomputes idOffset, which createObject uses to hand out new ids.
        sortObjects(0);
    }

    /**
     * Spawns a runtime actor at fixed-point x,y and appends it to actorSlots. Ids continue from
     * idOffset + actorCount, so the slots stay sorted without a re-sort.
     */
    public static Actor createObject(final int type, final int sprite, int x, int y)
    {
        Actor object2 = null;
        switch(type)
        {
            case 5:
            {
                object2 = new Actor();
                object2.params = new short[11];
                // Taken before the id is assigned below, so this holds the id default of a fresh
                // Actor, not the final id.
                object2.params[1] = (short)object2.id;
                object2.params[8] = 14;
                object2.params[9] = 2;
                break;
            }
            default:
            {
                object2 = new Actor();
                break;
            }
        }
        // Relies on idOffset being current. For example, with ids up to 40 in 30 slots, idOffset
        // is 11 and the next id is 41.
        object2.id = idOffset + actorCount;
        actorSlots[actorCount++] = object2;
        object2.type = type;
        if(sprite != -1)
        {
            // The sprite index -1 means the actor has no cursor. Callers that touch object.cursor
            // must pass a real sprite.
            object2.cursor = new Cursor(frameSets[sprite], roundFixed(x), roundFixed(y));
        }
        Actor primObj = object2;
        // Sets the top bit, which loadMap later uses to remove spawned actors when restoring a
        // save, plus bit 0x20.
        primObj.flags |= 0x80000020;
        primObj = object2;
        primObj.posX = x;
        primObj = object2;
        primObj.posY = y;
        // Order matters here: init, then refresh, then update, then state 0, all after position
        // and flags are set.
        object2.init();
        object2.refresh();
        object2.update();
        object2.setState(0);
        object2.setFlag(128);
        return object2;
    }

    /**
     * Spawns type 12 using sprite set 6 at animation 3, flagged 1024 and 4096.
     */
    public static Actor createTree(final int x, final int y, int extra)
    {
        final Actor object = createObject(12, 6, x, y);
        object.cursor.setAnimation(3, -1);
        object.refresh();
        object.setFlag(1024);
        object.setFlag(4096);
        return object;
    }

    public static Actor createBuilding(final int x, final int y, final int link, int n4, int n5, int n6, int n7)
    {
        final Actor object;
        (object = createObject(24, 15, x, y)).params = new short[12];
        object.params[1] = (short)object.id;
        object.params[6] = 0;
        object.params[7] = (short)link;
        object.params[8] = 0;
        object.params[9] = 3;
        object.params[10] = 200;
        object.params[11] = 0;
        object.init();
        object.setPosition(x, y);
        object.cursor.setAnimation(0, -1);
        object.refresh();
        object.setFlag(1024);
        object.setFlag(4096);
        return object;
    }

    /**
     * Runs one AI tick: visible actors, then cinematics, then camera, then the meter.
     */
    private static void updateAi()
    {
        // bestTimes[0] accumulates elapsed frame time across ticks.
        bestTimes[0] += frameDelta;
        Profiler.startTimer(4, "AI:");
        refreshVisible();
        Actor.updateAll(0);
        Profiler.stopTimer(4);
        int active = 0;
        // Advance every running cinematic by one frame
        for(int i = 0; i < cinematicIds.length; ++i)
        {
            // A state of -1 means the cinematic is idle. Otherwise the state is the frame index,
            // read and then incremented.
            if(cinematicState[i] >= 0)
            {
                // Cinematics with bit 2 set, which loop, are not counted in visibleCount.
                if((cinematicFlags[i] & 0x2) == 0)
                {
                    active++;
                }
                // Stays true only if no track has a keyframe still ahead. In that case the
                // cinematic ends below.
                boolean finished = true;
                final byte[][] tracks = cinematics[i];
                final short state = cinematicState[i]++;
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
                            // Actor tracks (kinds 2 and 3) hold the target id at byte 2. If the
                            // actor no longer exists, the track is skipped with continue.
                            final short objectId = readShortAt(track, 2);
                            if((obj = findObjectById(objectId)) != null)
                            {
                                // Marks the actor as cinematic-driven. Unless bit 0x2000000 is
                                // set, its own movement is stopped each frame.
                                obj.flags |= 0x40000000;
                                if(state == 0)
                                {
                                    obj.flags &= ~8;
                                }
                                if((obj.flags & 0x2000000) == 0)
                                {
                                    obj.stop();
                                }
                                break;
                            }
                            // Skips the whole track when its actor is missing. Later ops
                            // dereference obj and would throw.
                            continue;
                        }
                        default:
                        {
                            break;
                        }
                    }
                    // The last two bytes of a track hold the offset of its current keyframe
                    int pos = readShortAt(track, track.length - 2);
                    // The scan stops before the trailing two-byte cursor.
                    final int end = track.length - 2;
                    int destX = 0;
                    int destY = 0;
                    short destTime = -1;
                    while(pos < end)
                    {
                        final short keyTime = readShortAt(track, pos);
                        if(state < keyTime)
                        {
                            finished = false;
                            // The cursor is advanced only one frame early, so the next tick starts
                            // at the keyframe that will be current.
                            if(state + 1 == keyTime)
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
                                    final short short3 = readShortAt(track, pos);
                                    pos += 2;
                                    final short short4 = readShortAt(track, pos);
                                    pos += 2;
                                    // A move op from the current or a future keyframe becomes the
                                    // destination. Older moves are ignored.
                                    if(keyTime >= state)
                                    {
                                        destX = short3;
                                        destY = short4;
                                        if(op == 12)
                                        {
                                            // Op 12 gives a view centre, and subtracting half of
                                            // the 208x178 view turns it into a top-left position.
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
                                    final int n = track[pos++] & 0xFF;
                                    // Animation ops fire only on their exact frame. They assume
                                    // obj is set, which holds only for actor tracks.
                                    if(keyTime == state && n != obj.cursor.animation)
                                    {
                                        obj.cursor.setAnimation(n, -1);
                                    }
                                    break;
                                }
                                case 23:
                                case 43:
                                {
                                    int int2 = readIntAt(track, pos);
                                    pos += 4;
                                    if(keyTime == state)
                                    {
                                        // Bit 0x800000 in the script stands for flag bit 8 on the
                                        // actor, for example 0x800001 becomes 0x9.
                                        if((int2 & 0x800000) != 0)
                                        {
                                            int2 = (int2 & ~0x800000) | 8;
                                        }
                                        obj.flags |= int2;
                                    }
                                    break;
                                }
                                case 24:
                                case 44:
                                {
                                    int int3 = readIntAt(track, pos);
                                    pos += 4;
                                    if(keyTime == state)
                                    {
                                        if((int3 & 0x800000) != 0)
                                        {
                                            int3 = (int3 & ~0x800000) | 8;
                                        }
                                        obj.flags &= ~int3;
                                    }
                                    break;
                                }
                                case 32:
                                {
                                    // Operands of ops that have no effect here are still skipped
                                    // so the byte stream stays aligned.
                                    pos += 2;
                                    break;
                                }
                                case 34:
                                {
                                    final short short5 = readShortAt(track, pos);
                                    pos += 2;
                                    final short short6 = readShortAt(track, pos);
                                    pos += 2;
                                    if(keyTime == state)
                                    {
                                        switch(short6)
                                        {
                                            case 0:
                                            {
                                                if((obj = findObjectById(short5)) != null)
                                                {
                                                    obj.update();
                                                }
                                                break;
                                            }
                                            case 1:
                                            {
                                                if((obj = findObjectById(short5)) != null)
                                                {
                                                    obj.setActive(false);
                                                    obj.setFlag(32);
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
                                    if(keyTime == state)
                                    {
                                        // Any running effect is cleared before the new one is
                                        // shown.
                                        stopEffects(0);
                                        showEffect(effectId);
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
                        // Keyframes without a move keep scanning. The first moving keyframe ends
                        // the scan.
                        if(!moved)
                        {
                            continue;
                        }
                        if(state == keyTime && pos < end)
                        {
                            finished = false;
                            if(state + 1 == readShortAt(track, pos))
                            {
                                writeShort(track, track.length - 2, (short)pos);
                            }
                        }
                        break;
                    }
                    // Kind 1 drives the camera. It switches to scripted mode, so updateCamera
                    // stops following.
                    if(kind == 1)
                    {
                        cameraMode = 1;
                        if(destTime >= 0)
                        {
                            // Covers the remaining distance in equal steps. For example, 30 px
                            // left with 3 frames to go (destTime - state + 1 = 3) gives 10 per
                            // frame. The divisor is at least 1 because destTime >= state.
                            final int stepX = (destX - cameraX) / (destTime - state + 1);
                            final int stepY = (destY - cameraY) / (destTime - state + 1);
                            cameraX += stepX;
                            cameraY += stepY;
                        }
                    }
                    else if(obj != null && destTime >= 0)
                    {
                        // Script coordinates are whole pixels, while actor positions are
                        // fixed-point, so they are shifted before interpolating.
                        final int n3 = destX << Tables.FIXED_SHIFT;
                        final int n4 = destY << Tables.FIXED_SHIFT;
                        obj.posX += (n3 - obj.posX) / (destTime - state + 1);
                        obj.posY += (n4 - obj.posY) / (destTime - state + 1);
                    }
                }
                if(finished)
                {
                    // Looping cinematics (bit 2) restart immediately after ending.
                    endCinematic(i);
                    if((cinematicFlags[i] & 0x2) != 0x0)
                    {
                        startCinematic(i);
                    }
                }
            }
        }
        visibleCount = active;
        updateCamera();
        // Refills the meter by one every 6 frames while it is between 1 and 99. At 0 it steps up
        // only every 12 frames. Any bonus is added in one go, with no cap.
        if(DataBlock.meter > 0 && DataBlock.meter < 100 && frameCounter % 6 == 0)
        {
            ++DataBlock.meter;
        }
        if(DataBlock.meter == 0 && frameCounter % 12 == 0)
        {
            ++DataBlock.meter;
        }
        if(DataBlock.meterBonus > 0)
        {
            DataBlock.meter += DataBlock.meterBonus;
            DataBlock.meterBonus = 0;
        }
    }

    /**
     * Clears camera, selection and view state. When b is false, the map bounds are derived from
     * the first origin entry.
     */
    private static void resetState(final boolean b)
    {
        cameraTarget = null;
        effect = null;
        Actor.selected = null;
        Actor.lastSelected = null;
        DataBlock.target = null;
        DataBlock.lastTarget = null;
        DataBlock.carried = null;
        DataBlock.lastCarried = null;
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
        mapX = 0;
        mapTargetX = 0;
        cameraMode = 0;
        DataBlock.enabled = false;
        dirty = false;
        activeNpc = null;
        bestTimes = new int[6];
        if(b)
        {
            mapY = 0;
            mapTargetY = 0;
        }
        else
        {
            // The origin is scaled by 16. The max scroll is the size minus the 208x178 view, so
            // the camera never shows past the edge.
            scrollMaxX = originX[0] << 4;
            scrollMaxY = originY[0] << 4;
            mapY = scrollMaxX - 208;
            mapTargetY = scrollMaxY - 178;
        }
        visibleCount = 0;
        firstFrame = true;
    }

    /**
     * Rebuilds the current level. With restore set and a non-empty save, it replays the saved
     * state over the fresh level.
     */
    private static void loadMap(final boolean restore)
    {
        mapChanged = false;
        resetState(false);
        cinematicState = new short[cinematics.length];
        for(int i = 0; i < cinematicState.length; ++i)
        {
            // Every cinematic starts idle at state -1.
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
        gameMenu = null;
        loadLevel();
        if(ids[currentLevel] != -1)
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
        // The short at offset 11 is the save's content marker, and the restore payload starts at
        // offset 13.
        if(restore && readShortAt(saveData, 11) > 0)
        {
            if(readShortAt(saveData, 11) > 0)
            {
                int pos = 13;
                if(cinematicFlags != null)
                {
                    for(int n2 = 0; n2 < cinematicState.length; ++n2)
                    {
                        // Loops are cleared before ending each cinematic, otherwise endCinematic's
                        // caller path could restart them.
                        cinematicFlags[n2] &= ~2;
                        endCinematic(n2);
                    }
                }
                resetState(false);
                Actor.clear(0);
                frameCache = null;
                frameCount2 = 0;
                if(cinematicFlags != null)
                {
                    for(int n4 = 0; n4 < cinematicFlags.length; ++n4)
                    {
                        cinematicFlags[n4] = saveData[pos++];
                        // The loop bit is never restored from the save.
                        cinematicFlags[n4] &= ~2;
                    }
                }
                for(int n5 = 0; n5 < actorCount; ++n5)
                {
                    // Runtime-spawned actors (top flag bit) are dropped. The index is stepped back
                    // because removeObject swaps the last slot into k.
                    if((actorSlots[n5].flags & 0x80000000) != 0x0)
                    {
                        removeObject(actorSlots[n5]);
                        --n5;
                    }
                }
                // Field order must match the writer exactly: enabled, meter, gauge, effect id,
                // four map bounds, then per-actor blocks.
                DataBlock.enabled = saveData[pos] == 1;
                ++pos;
                gameMenu.setEnabled(DataBlock.enabled);
                gameMenu.setState(0);
                DataBlock.meter = readShortAt(saveData, pos);
                pos += 2;
                gameMenu.gauge = saveData[pos];
                ++pos;
                effect = null;
                final Actor object = findObjectById(readShortAt(saveData, pos));
                pos += 2;
                mapX = readShortAt(saveData, pos);
                pos += 2;
                mapY = readShortAt(saveData, pos);
                pos += 2;
                mapTargetX = readShortAt(saveData, pos);
                pos += 2;
                mapTargetY = readShortAt(saveData, pos);
                pos += 2;
                for(int n7 = 0; n7 < actorCount; ++n7)
                {
                    // Each actor consumes its own bytes and returns the next offset, so actor
                    // order must match the save.
                    pos = actorSlots[n7].load(saveData, pos);
                }
                setCameraTarget(gameMenu, true);
                cameraTarget.setState(0);
                updateCamera();
                effect = object;
                if(object != null)
                {
                    // Re-arms the saved effect only after the camera has snapped, so focusCamera
                    // takes over on the next update.
                    effect.timer = 194;
                }
                cameraDirty = true;
                cameraMode = 0;
                updateCamera();
            }
            readSaveData();
            gameMenu.gauge = 100;
        }
        else
        {
            readSaveData();
            writeSave(0);
            updateCamera();
            layoutReady = true;
        }
        updateAi();
        cameraDirty = true;
    }

    /**
     * When the layout is marked ready, this rebuilds the cache of visible actors. It then updates
     * the cached actors every tick.
     */
    static void refreshVisible()
    {
        if(layoutReady)
        {
            if(frameCache == null)
            {
                // Holds at most 120 actors, so more than 120 visible actors at once would overflow
                // it.
                frameCache = new Actor[120];
            }
            for(int i = 0; i < frameCount2; ++i)
            {
                frameCache[i] = null;
            }
            frameCount2 = 0;
            // The view centre in fixed point: the half-view offset of 104,89, shifted by 8.
            viewCenterX = (cameraX + 104) << 8;
            viewCenterY = (cameraY + 89) << 8;
            for(int k = 0; k < actorCount; ++k)
            {
                Actor actor;
                // Actors with bit 0x80 always update and are never culled.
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
                        frameCache[frameCount2++] = actor;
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
            dragX = 0;
            dragY = 0;
            layoutReady = false;
        }
        for(int l = 0; l < frameCount2; ++l)
        {
            // Skips actors that are frozen, held (flag 0x4000000), or type 43 with a timer of -2.
            if((frameCache[l].flags & 0x2000000) == 0x0 && (frameCache[l].type != 43 || frameCache[l].timer != -2) && (frameCache[l].flags & 0x4000000) == 0x0)
            {
                frameCache[l].update();
            }
        }
    }

    /**
     * Tests whether inclusive boxes overlap. Touching edges count as overlap.
     */
    static final boolean overlaps(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8)
    {
        if(n3 < n5 || n > n7 || n4 < n6 || n2 > n8)
        {
            return false;
        }
        return true;
    }

    public static boolean overlapsView(final int[] array)
    {
        return overlaps(array[0], array[1], array[2], array[3], GameCanvas.viewRect[0], GameCanvas.viewRect[1], GameCanvas.viewRect[2], GameCanvas.viewRect[3]);
    }

    private static boolean isVisible(final Actor actor)
    {
        if(actor.type == 2)
        {
            final int[] array;
            // Type 2 is tested by bounding box against the view padded by 112640 (440 px at 8
            // fractional bits).
            return overlaps((array = actor.getBounds(actor.frame))[0], array[1], array[2], array[3], GameCanvas.viewRectPadded[0], GameCanvas.viewRectPadded[1], GameCanvas.viewRectPadded[2], GameCanvas.viewRectPadded[3]);
        }
        // Other types use a Manhattan distance from the view centre under 440 px.
        if(Math.abs(viewCenterX - actor.posX) + Math.abs(viewCenterY - actor.posY) < 112640)
        {
            return true;
        }
        return false;
    }

    /**
     * A null target keeps the current one, or falls back to gameMenu if there is none. Either way
     * the camera snaps.
     */
    static void setCameraTarget(final Actor cameraTarget, final boolean b)
    {
        if(cameraTarget == null)
        {
            cameraDirty = true;
            if(GameCanvas.cameraTarget == null)
            {
                GameCanvas.cameraTarget = gameMenu;
                return;
            }
        }
        else if(cameraTarget != GameCanvas.cameraTarget)
        {
            GameCanvas.cameraTarget = cameraTarget;
            cameraDirty = true;
        }
    }

    public static void removeObject(final Actor object)
    {
        // Scans down to index 1 only, so the actor in slot 0 is never unlinked but is still
        // destroyed.
        for(int k = actorCount; --k > 0;)
        {
            if(actorSlots[k] == object)
            {
                --actorCount;
                // Moves the last actor into the hole, then re-sorts from k-1 to restore id order.
                actorSlots[k] = actorSlots[actorCount];
                actorSlots[actorCount] = null;
                sortObjects(k - 1);
                break;
            }
        }
        object.destroy();
    }

    // Keeps the slots ordered by id from the given index on
    private static void sortObjects(final int n)
    {
        // Selection-style sort, O(n^2) over the tail. It is fine for the 250 slot limit.
        for(int i = n; i < actorCount - 1; ++i)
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
        // Assumes the last slot has the highest id. For example, with 30 actors ending at id 40,
        // idOffset is 11. It throws if actorCount is 0.
        idOffset = actorSlots[actorCount - 1].id - actorCount + 1;
    }

    // Binary search over the id-sorted slots
    public static Actor findObjectById(int n)
    {
        if(n <= 0)
        {
            return null;
        }
        // Ids are at least their slot index plus one, which bounds the search window. Ids of 0 or
        // below are never found.
        int high = Math.min(actorCount - 1, n);
        int low = Math.max(0, n - idOffset - 1);
        int n4 = high;
        while(low <= high)
        {
            final int id = actorSlots[n4].id;
            if(id > n)
            {
                high = n4;
            }
            else
            {
                if(id >= n)
                {
                    return actorSlots[n4];
                }
                low = n4;
            }
            final int n5 = (low + high) / 2;
            if(n4 == n5)
            {
                // Stops when the midpoint stops moving, so an absent id returns null instead of
                // looping.
                break;
            }
            n4 = n5;
        }
        return null;
    }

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
                centerOffsetX = 8;
                centerOffsetY = 8;
                if(effect != null && effect.timer != 0)
                {
                    effect.focusCamera();
                }
                else
                {
                    centerView();
                }
                if(cameraDirty)
                {
                    // A dirty camera jumps straight to the target. velocityY keeps the jump
                    // distance for the next frame.
                    velocityX = 0;
                    velocityY = targetY - cameraY;
                    cameraX = targetX;
                    cameraY = targetY;
                    cameraDirty = false;
                    break;
                }
                final int targetDiffX = targetX - cameraX;
                final int targetDiffY = targetY - cameraY;
                // Near the target the speed cap halves, which eases the camera in rather than
                // letting it overshoot.
                if(Math.abs(targetDiffX) <= centerOffsetX << 1)
                {
                    if(Math.abs(targetDiffX) > 1)
                    {
                        centerOffsetX = Math.abs(targetDiffX) / 2;
                    }
                    else
                    {
                        centerOffsetX = Math.abs(targetDiffX);
                    }
                }
                velocityX += roundFixed(Actor.scaleStep((targetDiffX > 0) ? Metrics.ScaledPos45B : (-Metrics.ScaledPos45B)));
                velocityX = RAND_MAX(velocityX, -centerOffsetX, centerOffsetX);
                if(Math.abs(targetDiffY) <= centerOffsetY << 1)
                {
                    if(Math.abs(targetDiffY) > 1)
                    {
                        centerOffsetY = Math.abs(targetDiffY) / 2;
                    }
                    else
                    {
                        centerOffsetY = Math.abs(targetDiffY);
                    }
                }
                velocityY += roundFixed(Actor.scaleStep((targetDiffY > 0) ? Metrics.ScaledPos180 : (-Metrics.ScaledPos180)));
                // When following gameMenu upward and it is near the top margin, the camera moves
                // up at full capped speed.
                if(cameraTarget == gameMenu && targetDiffY < 0 && roundFixed(gameMenu.posY - Metrics.ScaledPos60) - 32 < cameraY)
                {
                    velocityY = -centerOffsetY;
                }
                velocityY = RAND_MAX(velocityY, -centerOffsetY, centerOffsetY);
                cameraX += velocityX;
                cameraY += velocityY;
                break;
            }
        }
        // Screen shake alternates direction each frame while fading out
        if(shaking != 0)
        {
            // The sign flips every frame. Magnitudes decay by 1 on positive frames, so 3 reaches 0
            // after about six frames.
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
        // RAND_MAX is used as a clamp here: x to mapX..mapY and y to mapTargetX..mapTargetY.
        cameraX = RAND_MAX(cameraX, mapX, mapY);
        cameraY = RAND_MAX(cameraY, mapTargetX, mapTargetY);
        GameCanvas.viewRect[0] = cameraX << 8;
        GameCanvas.viewRect[1] = cameraY << 8;
        // The view spans 208x178 pixels inclusive, stored in fixed point.
        GameCanvas.viewRect[2] = (cameraX + 207) << 8;
        GameCanvas.viewRect[3] = (cameraY + 177) << 8;
        GameCanvas.viewRectPadded[0] = GameCanvas.viewRect[0] - 112640;
        GameCanvas.viewRectPadded[1] = GameCanvas.viewRect[1] - 112640;
        GameCanvas.viewRectPadded[2] = GameCanvas.viewRect[2] + 112640;
        GameCanvas.viewRectPadded[3] = GameCanvas.viewRect[3] + 112640;
        Profiler.startTimer(5, "UpdateMapBuffer:");
        scrollTo(cameraX, cameraY, 16, 16, 14, 13);
        Profiler.stopTimer(5);
    }

    static void startShake(final int n, final int n2)
    {
        // Ignored while a shake is running or the cooldown is positive. The arguments are unused.
        if(shaking != 0 || shakeCooldown > 0)
        {
            return;
        }
        shaking = 1;
        shakeDy = 3;
        shakeDx = 3;
        shakeCooldown = 0;
    }

}
