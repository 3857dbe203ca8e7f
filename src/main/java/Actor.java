import javax.microedition.lcdui.Display;

/**
 * Every object of a level: the player (DataBlock), the enemies (MonsterAi), the vehicle
 * (ActorSprite) and, as plain Actors, the collision shapes (type 2), triggers (5), pickups (12),
 * ledges (13), carriers (14), walkers (24), platforms (29), hooks (30), rocks (58) and effects
 * and shots (61).
 * Positions, speeds and boxes are fixed point with 8 fraction bits; speeds are per second.
 *
 * A frame: GameCanvas calls update() on the actors in view, whose behaviour starts with
 * tickTimers(), which puts the actor in list 0; then updateAll(0) moves every actor of list 0
 * that was updated this frame: gravity under flag 4096, updateVelocity(), the type-2 shapes
 * under flag 1024, the animation, and the state's follow-up when its animation ends.
 */
public class Actor {
    /**
     * The states with an animation of their own: actor type (0 for any MonsterAi), state,
     * animation, loops (-1 for ever), follow-up state at the animation's end (-1 none, -2 gone),
     * state on landing (-1 none). getAnimParam(i) reads column i of the current state's row.
     */
    static final short[][] STATES = {
        {1, 0, 0, -1, -1, -1},
        {1, 1, 1, -1, -1, -1},
        {1, 2, 2, -1, -1, 0},
        {1, 3, 3, -1, -1, 0},
        {1, 5, 4, 1, 0, -1},
        {1, 20, 8, 1, -1, -1},
        {1, 105, 3, 1, -1, 0},
        // swung round a hook, let go where the swing's body box ends
        {1, 106, 12, 1, 3, -1},
        {1, 108, 5, 1, 0, -1},
        {1, 111, 5, 1, 3, 0},
        {1, 113, 9, -1, 114, -1},
        {1, 114, 10, 1, 0, -1},
        {1, 115, 9, -1, 116, -1},
        {1, 116, 10, 1, 119, -1},
        {1, 117, 9, -1, 118, -1},
        {1, 118, 10, 1, 134, -1},
        // hanging: caught (120), a hand along (121), pulled up (123) and let down (124)
        {1, 120, 13, 1, 119, -1},
        {1, 121, 13, 1, 119, -1},
        {1, 123, 14, 1, 122, -1},
        {1, 124, 13, 1, 119, -1},
        // bitten while hanging (125), by a type 8 that holds on (170), it hangs on
        {1, 125, 13, 2, 119, -1},
        // held by the boss (32), then let go hurt; held by the trap (41) or the grabber (38),
        // then thrown (130, whose end gives the shapes back), falling
        {1, 127, 4, 4, 5, -1},
        {1, 128, 4, 2, 130, -1},
        {1, 129, 4, 2, 130, -1},
        {1, 130, 2, 1, 3, -1},
        // climbed up a ledge; hanging from a carrier, whose grab ends at once (the shapes back)
        {1, 131, 16, 1, 0, -1},
        {1, 134, 15, 1, -1, -1},
        {1, 135, 15, 1, -1, -1},
        {1, 136, 11, 1, -1, -1},
        // set 2's animations 0 and 1 are the HUD's
        {8, 0, 2, -1, -1, -1},
        {8, 1, 2, -1, -1, -1},
        {8, 172, 3, 1, 1, -1},
        {8, 170, 3, 3, 1, -1},
        {8, 5, 4, 1, 1, -1},
        {8, 20, 5, 1, -2, -1},
        // the patroller (4) attacks when near, then faces the player again
        {4, 152, 1, 1, 1, -1},
        // the big one (9): idles, turns to the player, throws rocks, walks; a hit while it idles
        // makes it roar (187, a rock falls at the end); touching the player (188) ends in idle
        {9, 12, 0, 4, 186, -1},
        {9, 186, 0, 1, 185, -1},
        {9, 185, 1, 1, 12, -1},
        {9, 1, 0, 4, 12, -1},
        {9, 187, 2, 1, 186, -1},
        {9, 188, 1, 1, 12, -1},
        // hit with a weapon, type 26 staggers, then is dazed: a hit then kills it
        {26, 3, 2, 3, 5, -1},
        {26, 5, 2, 6, 1, -1},
        // on the player's last life it throws (4) at the view's edge, then walks on
        {26, 4, 4, 3, 1, -1},
        // the boss (32) leaps at the player (4), falls until it lands (3, then 244) or gives up
        // (12), holds the player, leaps off (244) and goes (245 ends in 12)
        {32, 4, 0, 1, 3, -1},
        {32, 3, 0, 6, -1, -1},
        {32, 246, 1, 4, 244, -1},
        {32, 244, 0, 3, 245, -1},
        {32, 245, 0, 3, -1, -1},
        // the vehicle wrecked or out of time (146) kills the rider (147); let off at a pad (144),
        // it stays (145)
        {36, 145, 0, -1, -1, -1},
        {36, 146, 10, 6, 147, -1},
        {38, 18, 2, 6, 1, -1},
        {38, 249, 1, 8, 1, -1},
        // the trap (41) holds, lets go (8), and waits again (12)
        {41, 4, 1, 6, 8, -1},
        {41, 8, 0, 3, 12, -1},
        {41, 5, 2, 6, 12, -1},
        {0, 5, 2, 1, 1, -1},
        {0, 20, 3, 1, -2, -1},
    };

    /**
     * state -2 marks the actor gone: updateAll then removes it or switches it off. Flag bits as
     * read here: 0x80000000 runtime actor, 0x40000000 in a cinematic, 0x8000000 off, 0x6000000
     * held still, 4096 gravity, 1024 stopped by shapes, 0x80 updated by updateAll.
     */
    int id, type, state, previousState, timer, flags, lifetime;
    /** The level-script record: [0] type, [1] id, [2], [3] position in pixels, [4] flags. */
    short[] params;
    short[] counters;
    /** A platform's speed in data[0]; a hook's support in data[0], data[1]. */
    int[] data;
    int x, y, speedX, speedY, accelX, accelY, speed, angle, groundAngle;
    /** This frame's displacement, as the collisions leave it. */
    int velocityX, velocityY;
    /** The box relative to x, y, and the world box it makes after this frame's displacement. */
    int[] bounds = new int[4], hitBox = new int[4];
    int[] lastPos = new int[2];
    /** The support: actor id, segment, shape mask; prevSupportId is the one before this step. */
    int supportId, supportSegment, supportMask, prevSupportId;
    /** Walls met this step (1 on the left, 2 on the right), solids near, the last that pushed. */
    int wallSides, nearCount, lastPusherId;
    /** Types searched by the queries: bit n is type n, targetTypeMaskHigh bit n type 64 + n. */
    long targetTypeMask, targetTypeMaskHigh;
    Actor owner, target;
    Cursor cursor;
    Sprite animSet;
    Actor[] links = new Actor[1];
    private boolean facingLeft, listed, playing;
    /**
     * stamp is the tick of the last update; passes counts this step's collision passes.
     */
    private int stamp, passes;
    private Actor[] near;

    static Actor[] lists = new Actor[1];
    static int[] queryBox, tempBox = new int[4], playerBounds = new int[4];
    static Actor tempActor, lastSpawned, spawnedEffect, quickAttackVictim, struckPlayer, selected, lastSelected;
    static int collisionPass, waveAmplitude;
    static int[] waveTable = new int[64];
    /** Counts updateAll calls; an actor updated since the last one carries it in stamp. */
    private static int tick;
    private static boolean seen;
    /** The events of the places, by shape info bit from 0x200 up (see tryMove). */
    private static final int[] PLACES = {0, 31, 33, 38};
    /** A bouncy (not landable) shape met this step: 1 its floor, 2 its ceiling; the segment. */
    private static int bounce, bounceX, bounceY;

    static Actor create(int type, short[] p) {
        Actor a = new Actor();
        a.init(type, p);
        return a;
    }

    // ---- lifecycle

    void init(int type, short[] p) {
        this.type = type;
        params = p;
        id = p[1];
        flags = p[4];
        x = p[2] << 8;
        y = p[3] << 8;
        if (type == 2) {
            refresh();
        }
        if (Tables.SPRITE_SET_OF_TYPE.length > type && Tables.SPRITE_SET_OF_TYPE[type] >= 0) {
            GameCanvas.spriteSetMask |= 1L << Tables.SPRITE_SET_OF_TYPE[type];
        }
        // the sets of what an enemy leaves behind: debris (4), rocks (5, 7), pickups (6),
        // walkers (15), shots (17)
        if (type == 8) {
            GameCanvas.spriteSetMask |= 0x50L;
        } else if (type == 9) {
            GameCanvas.spriteSetMask |= 0xE0L;
        } else if (type == 26) {
            GameCanvas.spriteSetMask |= 0x20040L;
        } else if (type == 32) {
            GameCanvas.spriteSetMask |= 0x8000L;
        }
    }

    /** Back to the start: a level actor from its record; fires kind 3, then enters state 0. */
    void init() {
        // Level actors (flag 0x80000000 clear) go back to their recorded place; runtime ones keep
        // theirs.
        boolean script = params != null && (flags & 0x80000000) == 0;
        if (script) {
            x = params[2] << 8;
            y = params[3] << 8;
        }
        counters = new short[4];
        data = new int[2];
        // A platform's speed comes back from its record, so a platform that had turned starts the
        // way the record says.
        if (type == 29) {
            data[0] = params[6] << 8;
        }
        lifetime = 1000;
        timer = 0;
        supportId = 0;
        clearMotion();
        // Kind 3 loads animSet, which the cursor below is built from; setState(0) comes last so
        // state 0's animation plays on that cursor.
        onAnimEvent(3, 1);
        if (script && animSet != null) {
            cursor = new Cursor(animSet, GameCanvas.roundFixed(x), GameCanvas.roundFixed(y));
            if (type == 12) {
                // a level's pickup is of the kind params[7] names (see case 12)
                cursor.setAnimation(params[7], -1);
            }
        }
        setState(0);
    }

    /** The box again from the current frame, and the world box. */
    void refresh() {
        initBounds();
        refreshBox();
    }

    public void update() {
        think();
    }

    /** Into list 0 and on the frame's clock; every behaviour starts here. */
    void tickTimers() {
        timer += GameCanvas.frameDelta;
        stamp = tick;
        if (!listed) {
            setActive(true);
        }
    }

    /** In or out of list 0; out, it stops. */
    void setActive(boolean on) {
        if (on) {
            links[0] = lists[0];
            lists[0] = this;
            // Pushed at the head, so list 0 runs newest first; removal walks the list and needs
            // the actor in it while listed is set.
            listed = true;
        } else if (listed) {
            if (lists[0] == this) {
                lists[0] = links[0];
            } else {
                Actor a = lists[0];
                while (a.links[0] != this) {
                    a = a.links[0];
                }
                a.links[0] = links[0];
            }
            links[0] = null;
            listed = false;
            // Out of the list the actor keeps no speed or displacement.
            clearMotion();
        }
    }

    /** Off (flag 0x8000000) or on again; the canvas then rebuilds its view. */
    void activate(boolean on) {
        if (on) {
            flags &= ~0x8000000;
        } else {
            flags |= 0x8000000;
        }
        GameCanvas.visibleDirty = true;
    }

    /** A level actor that is off comes back as at the start. */
    void spawn() {
        if ((flags & 0x8000000) != 0) {
            // Only an actor switched off comes back; one still on keeps its state.
            flags &= ~0x8000000;
            init();
            refresh();
            GameCanvas.visibleDirty = true;
        }
    }

    void destroy() {
        setActive(false);
        // the boss's fuel drop, picked up, is no longer pending, nor a bomb's blast once gone
        if (DataBlock.fuelDrop == this) {
            DataBlock.fuelDrop = null;
        }
        if (DataBlock.bombBlast == this) {
            DataBlock.bombBlast = null;
        }
    }

    static void reset() {
        clear(0);
        queryBox = null;
        tempActor = lastSpawned = spawnedEffect = quickAttackVictim = struckPlayer = null;
    }

    /** Empties the list; its actors come back as they are updated. */
    static void clear(int list) {
        // setActive(false) unlinks the head each time, so the loop ends with the list empty.
        while (lists[list] != null) {
            lists[list].setActive(false);
        }
        GameCanvas.visibleDirty = true;
    }

    /** Moves every actor of the list that was updated this frame; runtime ones update here. */
    static void updateAll(int list) {
        for (Actor a = lists[list], next; a != null; a = next) {
            next = a.links[list];
            // next is read first because update, move or removal can unlink a; actors with flag
            // 0x80 are updated here when nothing else did so this tick.
            if ((a.flags & 0x80) != 0 && a.stamp != tick) {
                a.update();
            }
            // Only actors stamped this tick move; flags 0x6000000 hold an actor in place.
            if (a.stamp == tick && a.state != -2 && (a.flags & 0x6000000) == 0) {
                a.move();
            }
            if (a.state == -2) {
                // runtime actors go; level actors are switched off, as the save keeps them
                if ((a.flags & 0x80000000) != 0) {
                    GameCanvas.removeObject(a);
                } else {
                    a.activate(false);
                    a.setActive(false);
                }
            }
        }
        // tick advances after the pass, so an actor not updated next frame keeps an old stamp and
        // does not move.
        tick++;
    }

    private void move() {
        beforeMove();
        initBounds();
        // gravity while flag 4096 is set, none once it is cleared
        accelY = (flags & 4096) != 0 ? Metrics.GRAVITY : 0;
        updateVelocity();
        bounce = 0;
        tryMove();
        // bounce is static, reset just before tryMove and set inside it by resolveCollision.
        if (bounce == 1) {
            bounceOffFloor(bounceX, bounceY);
        } else if (bounce == 2) {
            bounceOffCeiling(bounceX, bounceY);
        }
        short[] row = row();
        // The landing state is entered on every step with support, as long as the state's row
        // names one.
        if (supportId != 0 && row != null && row[5] >= 0) {
            setState(row[5]);
        }
        if (cursor != null) {
            cursor.update(GameCanvas.frameDelta);
            cursor.x = GameCanvas.roundFixed(x);
            cursor.y = GameCanvas.roundFixed(y);
            // playing is true only while the animation runs, so its end fires event 18 once; the
            // follow-up is skipped when the handler already changed the state, and -1 means stay.
            if (playing && cursor.isDone()) {
                int s = state;
                onAnimEvent(18, s);
                row = row();
                if (state == s && row != null && row[4] != -1) {
                    setState(row[4]);
                }
            }
            playing = !cursor.isDone();
        }
    }

    /** Writes where the actor is, its state and flags; runtime actors and shapes keep nothing. */
    int save(byte[] d, int o) {
        // save and load must skip the same actors and agree on 14 bytes: x and y (4 each), state
        // (2), flags (4).
        if ((flags & 0x80000000) != 0 || type == 2) {
            return o;
        }
        o = GameCanvas.writeInt(d, o, x);
        o = GameCanvas.writeInt(d, o, y);
        o = GameCanvas.writeShort(d, o, (short) state);
        return GameCanvas.writeInt(d, o, flags);
    }

    int load(byte[] d, int o) {
        if ((flags & 0x80000000) != 0 || type == 2) {
            return o;
        }
        x = GameCanvas.readIntAt(d, o);
        y = GameCanvas.readIntAt(d, o + 4);
        // The state is set without setState: no animation change, no event, timer kept.
        state = GameCanvas.readShortAt(d, o + 8);
        flags = GameCanvas.readIntAt(d, o + 10);
        refresh();
        return o + 14;
    }

    /** Points the camera at the actor while timer runs down. */
    void focusCamera() {
        GameCanvas.targetX = GameCanvas.roundFixed(x) - 104;
        GameCanvas.targetY = GameCanvas.roundFixed(y) - 89;
        // timer runs down to 0 and stays there.
        timer = Math.max(0, timer - GameCanvas.frameDelta);
    }

    // ---- drawing

    static void beginLayer(int layer) {}

    static void endLayer(int layer) {}

    static void draw(Actor a, int layer) {
        a.render();
    }

    /** The cursor at the actor's place on screen, below the 30-pixel HUD, mirrored facing left. */
    public void render() {
        if (cursor != null) {
            cursor.x = GameCanvas.roundFixed(x) - GameCanvas.cameraX;
            // The cursor holds screen coordinates only for the draw and gets its world place back
            // after, which the boxes read.
            cursor.y = GameCanvas.roundFixed(y) - GameCanvas.cameraY + 30;
            cursor.frames.draw(GameCanvas.graphics, cursor.animation, cursor.frame, cursor.x, cursor.y, facingLeft ? 1 : 0, 0, 0);
            cursor.x = GameCanvas.roundFixed(x);
            cursor.y = GameCanvas.roundFixed(y);
        }
    }

    // ---- the plain types

    /** The behaviour of a plain actor; DataBlock has its own. */
    public void think() {
        tickTimers();
        DataBlock player = GameCanvas.player;
        switch (type) {
            case 5:
                // the trigger: the player's state 136 ends the level when its animation ends; a
                // level's exit waits for the touch of the player afoot (not riding, 137), the one a
                // boss leaves fires at once
                if (player.state != 136 && player.state != 20 && ((flags & 0x80000000) != 0 || player.state != 137 && boxesOverlap(hitBox, player.hitBox))) {
                    player.setState(136);
                }
                break;
            case 12:
                // a pickup gives what its animation shows: 1 energy, 3 fuel, 4 a bomb
                if (boxesOverlap(hitBox, player.hitBox)) {
                    if (cursor.animation == 1) {
                        player.addEnergy(25);
                    } else if (cursor.animation == 3) {
                        DataBlock.fuelBonus += 50;
                    } else if (cursor.animation == 4) {
                        DataBlock.bombs++;
                    }
                    state = -2;
                }
                break;
            case 13:
                // a ledge's edge, standing on the ledge: the player who reaches its box, not
                // rising, hangs there and climbs up (event 30) to stand where it stands, on its
                // support (data)
                data[0] = supportId;
                data[1] = supportSegment;
                if (boxesOverlap(hitBox, player.hitBox)) {
                    player.onEvent(this, 30, x, y, 0);
                }
                break;
            case 14:
                // a carrier: the player who reaches it while it waits grabs it (event 34); held
                // (state 1, event 100) it carries him at params[6] px/s up to x params[7], let go
                // (2, event 101) it goes back to its place
                if (state == 0 && boxesOverlap(hitBox, player.hitBox)) {
                    player.onEvent(this, 34, 0, 0, 0);
                }
                // Held and short of x params[7] it moves right at params[6] px/s, let go it moves
                // left at that speed, otherwise it stands; the minus applies before the shift.
                speedX = state == 1 && x < params[7] << 8 ? params[6] << 8 : state == 2 ? -params[6] << 8 : 0;
                // Back at or left of its start, init() restores its place and state 0.
                if (state == 2 && x <= params[2] << 8) {
                    init();
                }
                break;
            case 24:
                // a walker crosses the view the way params[7] says and hurts by params[9];
                // createWalker gives it its params after createObject has updated it once
                if (params == null) {
                    break;
                }
                setFacing(params[7] < 0);
                // The way times speed params[10], then shifted: -1 and 60 give -15360.
                speedX = params[7] * params[10] << 8;
                // Bit 1: only type 1 is struck.
                targetTypeMask = 2L;
                strikeTarget(params[9]);
                // Gone once its x leaves the map on either side.
                if (x < 0 || x > GameCanvas.mapWidth << 8) {
                    state = -2;
                }
                break;
            case 43:
                // a checkpoint: the player's touch keeps the level as it is for a lost life; once
                // passed (timer -2) the canvas no longer updates it
                if (boxesOverlap(hitBox, player.hitBox)) {
                    timer = -2;
                    GameCanvas.writeSave(id);
                }
                break;
            case 29:
                // a platform goes to and fro, turning every params[7] ms
                speedX = data[0];
                // timer grows in tickTimers and restarts at each turn.
                if (timer >= params[7]) {
                    data[0] = -data[0];
                    timer = 0;
                }
                break;
            case 58:
            case 61:
                // rocks fall; rocks and thrown shots (those with a thrower) hurt the player once
                if (type == 58) {
                    setFlags(4096);
                }
                targetTypeMask = 2L;
                if (type == 58 || target != null) {
                    // A rock or shot goes at its first hit or once it stands on something.
                    if (strikeTarget(10) != null || hasSupport()) {
                        state = -2;
                    }
                } else if (this == DataBlock.bombBlast && data[0] == 0) {
                    // a bomb's blast strikes once, with a blow no grabber or trap survives: the
                    // enemy it is aimed at, else the first it meets
                    targetTypeMask = GameCanvas.player.targetTypeMask;
                    if (DataBlock.homingTarget != null) {
                        DataBlock.homingTarget.onEvent(this, 0, x, y, 300);
                        // data[0] marks the blast spent; init() clears it.
                        data[0] = 1;
                    } else if (strikeTarget(300) != null) {
                        data[0] = 1;
                    }
                }
                // effects live out their animation or their life
                if (type == 61 && (lifetime -= GameCanvas.frameDelta) <= 0 || y > GameCanvas.mapHeight + 64 << 8) {
                    state = -2;
                }
                break;
        }
    }

    /**
     * A pad (40) that the flying vehicle touches serves it once: fuel (143), or, where params[7]
     * is set, the rider gets off (144). A hook (30) that the player's quick attack strikes swings
     * him (event 36); a carrier (14) held (event 100) carries him (state 1), let go (101) goes
     * back (2).
     */
    public void onEvent(Actor src, int event, int posX, int posY, int amount) {
        if (type == 40 && src.type == 36 && src.state == 142) {
            src.setState(params[7] == 0 ? 143 : 144);
            state = -2;
        } else if (type == 30 && event == 0) {
            src.onEvent(this, 36, posX, posY, 0);
        } else if (type == 14 && (event == 100 || event == 101)) {
            // 100 gives state 1, 101 state 2.
            state = event - 99;
        }
    }

    /** Kind 3: (re)initialised; 10: state value entered; 18: state value's animation ended. */
    public void onAnimEvent(int kind, int value) {
        if (kind == 3 && params != null && (flags & 0x80000000) == 0 && Tables.SPRITE_SET_OF_TYPE.length > type && Tables.SPRITE_SET_OF_TYPE[type] >= 0) {
            animSet = loadAnimSet(Tables.SPRITE_SET_OF_TYPE[type]);
        } else if (kind == 18 && type == 61) {
            state = -2;
        }
    }

    static Sprite loadAnimSet(int set) {
        return GameCanvas.frameSets[set];
    }

    // ---- state and animation

    /** Keeps previousState, restarts timer, plays the state's animation, fires kind 10. */
    void setState(int n) {
        // previousState is overwritten even when n is the current state, and the animation
        // restarts.
        previousState = state;
        state = n;
        timer = 0;
        short[] row = row();
        if (row != null && cursor != null) {
            cursor.setAnimation(row[2], row[3]);
        }
        onAnimEvent(10, n);
    }

    private short[] row() {
        short[] any = null;
        for (int i = 0; i < STATES.length; i++) {
            if (STATES[i][1] == state) {
                // A row of the actor's own type wins at once; a type-0 row serves any type without
                // its own, and of several the last found is kept.
                if (STATES[i][0] == type) {
                    return STATES[i];
                }
                if (STATES[i][0] == 0) {
                    any = STATES[i];
                }
            }
        }
        return any;
    }

    int getAnimParam(int i) {
        short[] row = row();
        return row == null ? -1 : row[i];
    }

    /** Driven by a cinematic, whose ops show and hide it (flag 8). */
    boolean isInCinematic() {
        return (flags & 0x40000000) != 0;
    }

    /**
     * Catches, falling, a shape whose info has 0x2000 (a bar) that its top has just reached, from
     * up to 8 pixels above, unless it has just let go of a hang (DataBlock's 119-124); hangs from
     * it (120, whose start puts y at the top).
     */
    boolean tryBranch() {
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            Actor a = GameCanvas.actorSlots[i];
            if (a.type == 2 && (GameCanvas.shapeInfo[a.params[7]] & 0x2000) != 0 && x >= a.hitBox[0] && x <= a.hitBox[2]
                    && hitBox[1] >= a.y && hitBox[1] - velocityY < a.y + 2048 && (previousState < 119 || previousState > 124)) {
                owner = a;
                clearFlags(4096);
                // The box's top is moved onto the bar's y; with flag 4096 cleared no gravity pulls
                // while hanging.
                y += a.y - hitBox[1];
                setState(120);
                return true;
            }
        }
        return false;
    }

    /** A hand along what it hangs from, the way it faces (DataBlock's 121 under flag 256). */
    void moveHandOverHand() {
        if (state == 121 && (flags & 256) != 0) {
            speedX = facingValue(Metrics.PLAYER_HANG_SWIM_SPEED);
        }
    }

    void setFlags(int m) {
        flags |= m;
    }

    void clearFlags(int m) {
        flags &= ~m;
    }

    boolean hasFlag(int m) {
        return (flags & m) != 0;
    }

    void setFacing(boolean left) {
        facingLeft = left;
    }

    boolean isFacingLeft() {
        return facingLeft;
    }

    /** v signed by the facing: negative facing left. */
    int facingValue(int v) {
        return facingLeft ? -v : v;
    }

    void faceTowards(Actor a) {
        setFacing(a.x < x);
    }

    // ---- motion

    /** Per second to per frame. */
    static int step(int v) {
        // A speed of 25600 (100 pixels a second) at frameDelta 40 gives 1024, four pixels.
        return v * GameCanvas.frameDelta / 1000;
    }

    static int stepWithAccel(int v, int a) {
        // Half a times t squared, with a * dt / 1000 first to keep the product small: a = 2560 and
        // dt = 50 give 128 * 50 / 2000 = 3.
        return step(v) + a * GameCanvas.frameDelta / 1000 * GameCanvas.frameDelta / 2000;
    }

    static int magnitude(int a, int b) {
        // The squares are taken in double, as in int they overflow past about 181 pixels in fixed
        // point.
        return (int) Math.sqrt((double) a * a + (double) b * b);
    }

    public void updateVelocity() {
        velocityX = stepWithAccel(speedX, accelX);
        applyAccelX(accelX);
        velocityY = stepWithAccel(speedY, accelY);
        applyAccelY(accelY);
    }

    void applyAccelX(int a) {
        speedX += a * GameCanvas.frameDelta / 1000;
    }

    void applyAccelY(int a) {
        speedY += a * GameCanvas.frameDelta / 1000;
    }

    void setSpeedX(int v) {
        speedX = v;
        accelX = 0;
    }

    void setSpeedY(int v) {
        speedY = v;
        accelY = 0;
    }

    void capSpeed(int max) {
        speedX = Math.max(-max, Math.min(max, speedX));
    }

    /** speed along angle (256 to a turn, 0 to the right, 64 down). */
    void setSpeedAtAngle(int speed, int angle) {
        speedX = speed * GameCanvas.cosFixed(angle) >> 8;
        // The sine, as the cosine of a quarter turn minus the angle.
        speedY = speed * GameCanvas.cosFixed(GameCanvas.quarterTurn - angle) >> 8;
    }

    public void clearMotion() {
        speedX = speedY = accelX = accelY = velocityX = velocityY = 0;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        refreshBox();
    }

    void alignTo(Actor a, boolean b, boolean c) {
        setPosition(a.x, a.y);
    }

    /** Sees the player, as seen; playerBounds is the player's box. */
    void lookForPlayer() {
        DataBlock p = GameCanvas.player;
        System.arraycopy(p.hitBox, 0, playerBounds, 0, 4);
        // == binds after <, so the player is seen only on the side faced, and with its box in
        // view.
        seen = GameCanvas.overlapsView(p.hitBox) && p.x < x == facingLeft;
    }

    static boolean canSeePlayer() {
        return seen;
    }

    boolean isPlayerInRange(int r) {
        return Math.abs(GameCanvas.player.x - x) <= r;
    }

    /** A wall stopped the last move. */
    boolean isBlockedByWall() {
        return (wallSides & 3) != 0;
    }

    void vibrate(int ms) {
        Display.getDisplay(GameCanvas.midlet).vibrate(ms);
    }

    // ---- boxes

    /** Box i of the current frame, relative to x, y and mirrored facing left; box 0 the body. */
    void getBoxInto(int i, int[] out) {
        out[0] = out[1] = out[2] = out[3] = 0;
        if (cursor != null) {
            cursor.frames.frameBox(cursor.animation, cursor.frame, i, out);
            // Facing left the box is mirrored about x: l and r swap and change sign, so out[0]
            // stays the smaller; a frame box -4..10 becomes -10..4, then each edge gets 8 fraction
            // bits.
            int l = out[0] << 8, r = out[2] << 8;
            out[0] = facingLeft ? -r : l;
            out[2] = facingLeft ? -l : r;
            out[1] <<= 8;
            out[3] <<= 8;
        }
    }

    /** The body box: from the frame, or params[8..11] in pixels where there is no sprite. */
    void initBounds() {
        if (cursor != null) {
            getBoxInto(0, bounds);
        } else if (params != null && params.length >= 12) {
            bounds[0] = params[8] << 8;
            bounds[1] = params[9] << 8;
            // + binds before <<: left 4 and width 12 give 16 << 8 = 4096 for the right edge.
            bounds[2] = params[8] + params[10] << 8;
            bounds[3] = params[9] + params[11] << 8;
        }
    }

    /** The per-frame hook before the move; DataBlock clears its one-frame flags there. */
    void beforeMove() {}

    void refreshBox() {
        // The box includes this frame's displacement, so before the move it is where the move
        // would end.
        hitBox[0] = x + velocityX + bounds[0];
        hitBox[1] = y + velocityY + bounds[1];
        hitBox[2] = x + velocityX + bounds[2];
        hitBox[3] = y + velocityY + bounds[3];
    }

    int[] worldBox(int[] rel) {
        int[] box = {rel[0], rel[1], rel[2], rel[3]};
        toWorld(box);
        return box;
    }

    void toWorld(int[] box) {
        box[0] += x;
        box[1] += y;
        box[2] += x;
        box[3] += y;
    }

    static boolean boxesOverlap(int[] a, int[] b) {
        return GameCanvas.overlaps(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
    }

    static boolean pointInBox(int px, int py, int[] b) {
        return px >= b[0] && px <= b[2] && py >= b[1] && py <= b[3];
    }

    boolean overlapsRect(int[] box, int l, int t, int r, int b) {
        return GameCanvas.overlaps(box[0], box[1], box[2], box[3], l, t, r, b);
    }

    // ---- collision

    void savePosition() {
        lastPos[0] = x;
        lastPos[1] = y;
        passes = 0;
    }

    /** Moves by this frame's displacement, first stopped by the shapes under flag 1024. */
    void tryMove() {
        refreshBox();
        savePosition();
        prevSupportId = supportId;
        supportId = wallSides = 0;
        if ((flags & 1024) != 0) {
            boolean blocked;
            do {
                updateNeighbors();
                // Each pass collects the neighbours again from the move as the last pass shortened
                // it.
                blocked = resolveCollisions();
                ++collisionPass;
            } while (blocked);
            // the places among the shapes that the player's box meets: info 0x200 hurts him by its
            // low four bits (event 0), 0x400 pushes him (31), 0x800 is water up to the shape's top
            // (33), 0x1000 lifts him (38)
            for (int i = 0; i < GameCanvas.actorCount && this == GameCanvas.player; i++) {
                Actor a = GameCanvas.actorSlots[i];
                int info = a.type == 2 ? GameCanvas.shapeInfo[a.params[7]] : 0;
                for (int k = 0; k < PLACES.length; k++) {
                    // 0x200 << k binds before &, so k picks 0x200, 0x400, 0x800 and 0x1000 in
                    // turn, matching PLACES.
                    if ((info & 0x200 << k) != 0 && boxesOverlap(hitBox, a.hitBox)) {
                        onEvent(a, PLACES[k], x, a.hitBox[1], info & 15);
                    }
                }
            }
        }
        x += velocityX;
        y += velocityY;
        // the box where the actor now is; the displacement stays for those who read it
        hitBox[0] = x + bounds[0];
        hitBox[1] = y + bounds[1];
        hitBox[2] = x + bounds[2];
        hitBox[3] = y + bounds[3];
    }

    /** The shapes and platforms near the box from here to where the move ends. */
    void updateNeighbors() {
        if (near == null) {
            near = new Actor[16];
        }
        // hitBox already holds this frame's displacement (refreshBox), so subtracting it gives the
        // start; the box covers both ends of the move.
        int l = Math.min(hitBox[0] - velocityX, hitBox[0]), r = Math.max(hitBox[2] - velocityX, hitBox[2]);
        int t = Math.min(hitBox[1] - velocityY, hitBox[1]), b = Math.max(hitBox[3] - velocityY, hitBox[3]);
        nearCount = 0;
        // At most 16 neighbours are kept; any found after that are not tested this pass.
        for (int i = 0; i < GameCanvas.actorCount && nearCount < near.length; i++) {
            Actor a = GameCanvas.actorSlots[i];
            if ((a.type == 2 || a.type == 29) && a != this && GameCanvas.overlaps(l, t, r, b, a.hitBox[0], a.hitBox[1], a.hitBox[2], a.hitBox[3])) {
                near[nearCount++] = a;
            }
        }
    }

    /** One pass over the neighbours; true while something pushed, three passes at most. */
    boolean resolveCollisions() {
        boolean pushed = false;
        for (int i = 0; i < nearCount; i++) {
            Actor a = near[i];
            if (a.type == 2) {
                for (int s = 0; s < GameCanvas.shapeAngles[a.params[7]].length; s++) {
                    int vx = velocityX, vy = velocityY;
                    resolveCollision(this, a, s);
                    if (vx != velocityX || vy != velocityY) {
                        pushed = true;
                        lastPusherId = a.id;
                    }
                }
            } else {
                // a platform's top carries; its sides stop whoever checkHitBox says
                int top = a.hitBox[1], feet = y + bounds[3];
                // A landing needs the feet at or above the top now and at or below it after the
                // move, with the end x within the platform; velocityY then stops the feet exactly
                // on the top.
                if (velocityY >= 0 && feet <= top && feet + velocityY >= top && x + velocityX >= a.hitBox[0] && x + velocityX <= a.hitBox[2]) {
                    velocityY = top - feet;
                    speedY = 0;
                    // A platform is a support with mask 0x8000 and segment 0.
                    setSupport(a.id, 0x8000, 0);
                    refreshBox();
                } else if (velocityX != 0 && checkHitBox(a.hitBox, velocityX > 0, hasSupport())) {
                    velocityX = 0;
                    refreshBox();
                    pushed = true;
                }
            }
        }
        // passes restarts at 0 in savePosition, so a step makes at most three passes; after the
        // third push the loop ends even though that pass still moved the actor.
        return pushed && ++passes < 3;
    }

    /**
     * Segment seg of the shape against mover's move: floors (angle within 50 of 0) stop a fall and
     * carry, ceilings (within 50 of 128) stop a rise, walls (within 14 of 64 or 192) stop the
     * way into the solid, which lies left of a segment going down and right of one going up.
     * A shape whose info has 0x100 is not landed on: its floors and ceilings bounce.
     */
    boolean resolveCollision(Actor mover, Actor shape, int seg) {
        int[] points = GameCanvas.shapePoints[shape.params[7]];
        int info = GameCanvas.shapeInfo[shape.params[7]];
        int x1 = shape.x + points[seg << 1], y1 = shape.y + points[(seg << 1) + 1];
        // Segment seg runs from point seg to point seg + 1, each point two ints.
        int x2 = shape.x + points[(seg << 1) + 2], y2 = shape.y + points[(seg << 1) + 3];
        int segAngle = GameCanvas.shapeAngles[shape.params[7]][seg] & 255;
        int cx = x + velocityX;
        boolean over = cx >= Math.min(x1, x2) && cx <= Math.max(x1, x2) && x1 != x2;
        // The product runs in long because two fixed-point lengths overflow an int: a 100-pixel
        // rise over 200 pixels is 25600 * 51200, about 1.3 billion, and longer segments pass the
        // int limit. A vertical segment (x1 == x2) is never "over", which keeps the division off
        // zero.
        int sy = over ? y1 + (int) ((long) (y2 - y1) * (cx - x1) / (x2 - x1)) : 0;
        // Floor angles wrap round 0: below 50 or above 206.
        if (over && (segAngle < 50 || segAngle > 206)) {
            int feet = y + bounds[3];
            // standing, the feet follow the ground up and down by 8 pixels
            int reach = prevSupportId != 0 ? 2048 : 256;
            if (velocityY >= 0 && feet <= sy + reach && feet + velocityY + reach >= sy && (prevSupportId != 0 || feet + velocityY >= sy)) {
                // The mask keeps the shape's info bits but drops the low four, a hurting place's
                // damage; actOn answers 5 only when info has 0x100, so a bouncy shape stops the
                // feet on it without becoming the support.
                if (actOn(shape, 5, 0x8000 | info & ~0xf, x2 - x1, y2 - y1, true) != 5) {
                    velocityY = sy - feet;
                    speedY = 0;
                    setSupport(shape.id, 0x8000 | info & ~0xf, seg);
                } else {
                    velocityY = sy - feet;
                    bounce = 1;
                    bounceX = x2 - x1;
                    bounceY = y2 - y1;
                }
                refreshBox();
                return true;
            }
        } else if (over && segAngle > 78 && segAngle < 178) {
            int head = y + bounds[1];
            if (velocityY < 0 && head >= sy && head + velocityY < sy) {
                velocityY = sy - head;
                speedY = 0;
                if ((info & 0x100) != 0) {
                    bounce = 2;
                    bounceX = x2 - x1;
                    bounceY = y2 - y1;
                }
                refreshBox();
                return true;
            }
        } else if (segAngle >= 50 && segAngle <= 78 || segAngle >= 178 && segAngle <= 206) {
            // bottom is one pixel above the feet, so a wall segment that only reaches the floor
            // line does not stop a walker; the wall is then tested as a vertical line at the
            // segment's middle x.
            int top = y + bounds[1], bottom = y + bounds[3] - 256;
            if (Math.max(y1, y2) > top && Math.min(y1, y2) < bottom) {
                int wx = x1 + x2 >> 1;
                int left = x + bounds[0], right = x + bounds[2];
                // Below 128 the segment goes down with the solid to its left, so it stops only a
                // move to the left that would cross wx; above 128 the mirror case stops a move to
                // the right.
                if (segAngle < 128 && velocityX < 0 && left >= wx && left + velocityX < wx) {
                    velocityX = wx - left;
                    wallSides |= 1;
                    refreshBox();
                    return true;
                }
                if (segAngle > 128 && velocityX > 0 && right <= wx && right + velocityX > wx) {
                    velocityX = wx - right;
                    wallSides |= 2;
                    refreshBox();
                    return true;
                }
            }
        }
        return false;
    }

    /** A contact with other under mask: ev back when the contact is refused (mask 0x100). */
    int actOn(Actor other, int ev, int mask, int dx, int dy, boolean landing) {
        return (mask & 0x100) != 0 ? ev : 0;
    }

    /** Records the support: actor id, shape mask, segment; the ground's angle follows. */
    void setSupport(int actorId, int mask, int seg) {
        supportId = actorId;
        supportMask = mask;
        supportSegment = seg;
        Actor s = GameCanvas.findObjectById(actorId);
        // Only shapes give a ground angle; a platform or an id not found leaves 0.
        groundAngle = s != null && s.type == 2 ? GameCanvas.shapeAngles[s.params[7]][seg] : 0;
    }

    /** Stands on segment seg of actor id, where it has just been put: its box follows. */
    void attachTo(int actorId, int seg) {
        supportId = actorId;
        supportSegment = seg;
        refreshBox();
    }

    boolean hasSupport() {
        return supportId != 0;
    }

    /** Whether box stops a side move; the default: it overlaps. */
    public boolean checkHitBox(int[] box, boolean movingRight, boolean standing) {
        return boxesOverlap(hitBox, box);
    }

    /** Bounce off a segment (dx, dy) landed on; plain actors do not bounce. */
    public void bounceOffFloor(int dx, int dy) {}

    /** Knocked by a segment (dx, dy) hit from below. */
    public void bounceOffCeiling(int dx, int dy) {}

    // ---- queries and combat

    /** The search box; the body in the world by default. */
    void prepareQuery() {
        queryBox = worldBox(bounds);
    }

    private boolean wanted(Actor a) {
        // Off (0x8000000) and gone actors are never found; types 64 and up are bit type - 64 of
        // the high mask.
        return a != this && a.state != -2 && (a.flags & 0x8000000) == 0
                && (a.type < 64 ? (targetTypeMask >> a.type & 1) != 0 : (targetTypeMaskHigh >> a.type - 64 & 1) != 0);
    }

    /** The first wanted actor in the search box, hurt by damage (event 0). */
    Actor strikeTarget(int damage) {
        prepareQuery();
        // The first match in list order wins, so of several in reach the most recently listed is
        // struck.
        for (Actor a = lists[0]; a != null; a = a.links[0]) {
            if (wanted(a) && boxesOverlap(queryBox, a.hitBox)) {
                a.onEvent(this, 0, x, y, damage);
                return a;
            }
        }
        return null;
    }

    Actor findNearestTarget() {
        prepareQuery();
        return nearest(queryBox);
    }

    Actor findNearestVisible() {
        return nearest(GameCanvas.viewRect);
    }

    private Actor nearest(int[] box) {
        Actor best = null;
        int d = Integer.MAX_VALUE;
        for (Actor a = lists[0]; a != null; a = a.links[0]) {
            // Manhattan distance; on a tie the earlier in list order is kept.
            if (wanted(a) && boxesOverlap(box, a.hitBox) && Math.abs(a.x - x) + Math.abs(a.y - y) < d) {
                d = Math.abs(a.x - x) + Math.abs(a.y - y);
                best = a;
            }
        }
        return best;
    }
}
