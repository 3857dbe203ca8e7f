public class Actor {
    // skeleton: every member the files call, plainest bodies
    int x, y, posX, posY, velocityX, velocityY, velX, velY, speedX, speedY, accelX, accelY, speed, angle, dx, targetAngle, life;
    int[] data;
    int id, type, state, previousState, subState, lastSub, stateTimer, timer, pose, flags, frame;
    short[] params, stats, attributes, shape, counters;
    int[] bounds = new int[4], hitBox = new int[4], offsets = new int[4], lastPos = new int[2];
    int pushX, pushY, spriteId, blockId, cachedTarget, lastTarget, savedBits, prevOccupant, packedFlags, occupantId;
    long hiddenMask, hiddenMask2, noLimit;
    Actor owner, target;
    Cursor cursor, anim, animCursor, sprite;
    Object animSet;
    Actor[] links = new Actor[1];

    static Actor[] lists = new Actor[1];
    static int[] queryBox, tempBox = new int[4], playerBounds = new int[4], scratch = new int[4];
    static Actor focusSprite, lastSpawned, spawnedEffect, pendingChild, nearby, selected, lastSelected, audio;
    static long frameStep;
    static int collisionPass, waveAmplitude;
    static int[] waveTable = new int[64];

    Actor() {}

    static Actor create(int type, short[] p) { Actor a = new Actor(); a.init(type, p); return a; }
    void init(int type, short[] p) { this.type = type; params = p; if (p != null) id = p[1]; }
    void init() {}
    void refresh() {}
    public void update() {}
    void setActive(boolean b) {}
    void activate() {}
    void activate(boolean b) {}
    void start() {}
    void spawn() {}
    void destroy() {}
    int save(byte[] d, int o) { return o; }
    int load(byte[] d, int o) { return o; }
    void saveState() {}
    void focusCamera() {}
    public void render() {}
    public void resetState() {}
    void stop() {}
    void clearMotion() {}
    void resetSpeed() {}
    void updateMotion() {}
    void beginFrame() {}
    void tickTimers() {}
    void tryMove() {}
    boolean tryBranch() { return false; }
    void pushAway() {}
    void capSpeed(int m) {}
    int facingValue(int v) { return v; }
    int randomSpeed(int v) { return v; }
    void setPosition(int x, int y) { this.x = x; this.y = y; }
    void setVelocity(int s, int a) {}
    void setStep(int s, int a) {}
    void setSpeedX(int v) { speedX = v; }
    void setSpeedY(int v) { speedY = v; }
    void applyAccelX(int a) {}
    void applyAccelY(int a) {}
    void alignTo(Actor a, boolean b, boolean c) {}
    void moveToward(Actor a, boolean b, boolean c) {}
    void attachTo(int a, int b) {}
    static int step(int v) { return v; }
    static int stepWithAccel(int v, int a) { return v; }
    static int scaleStep(int v) { return v; }
    static int scale(int v) { return v; }
    static int magnitude(int a, int b) { return 0; }
    void setFacing(boolean left) {}
    boolean isFacingLeft() { return false; }
    void setDirection(boolean left) {}
    boolean getDirection() { return false; }
    void updateFacing() {}
    void faceTarget() {}
    void faceTowards(Actor a) {}
    void setState(int s) { state = s; }
    void setSubState(int s) { subState = s; }
    int getAnimParam(int i) { return 0; }
    boolean isAttacking() { return false; }
    void setFlags(int m) { flags |= m; }
    void addFlags(int m) { flags |= m; }
    void clearFlags(int m) { flags &= ~m; }
    boolean hasFlag(int m) { return (flags & m) != 0; }
    int[] getBounds(int[] out) { return out; }
    int[] worldBox(int[] rel) { return new int[4]; }
    int[] boxFrom(int[] rel) { return new int[4]; }
    void getBoxInto(int i, int[] out) {}
    void fillBounds(int i, int[] out) {}
    void toWorld(int[] box) {}
    void updateBounds() {}
    void initBounds() {}
    void prepareQuery() {}
    void refreshBox() {}
    void checkBounds(int n) {}
    boolean resolveCollision(Actor a, Actor b, int s) { return false; }
    boolean resolvePlatformHit(Actor a, Actor b, int s) { return false; }
    boolean resolveCollisions() { return false; }
    void updateNeighbors() {}
    int actOn(Actor a, int b, int c, int d, int e, boolean f) { return 0; }
    void setOccupant(int a, int b, int c) {}
    boolean hasBlock() { return false; }
    boolean overlapsRect(int[] b, int l, int t, int r, int bo) { return false; }
    boolean pointInBox(int x, int y, int[] b) { return false; }
    static boolean overlaps(int[] a, int[] b) { return false; }
    static boolean boxesOverlap(int[] a, int[] b) { return false; }
    static boolean inBounds(int x, int y, int[] b) { return false; }
    Actor findTarget(int r) { return null; }
    Actor attackNearby(int r) { return null; }
    Actor findNearestTarget() { return null; }
    Actor findNearestVisible() { return null; }
    boolean isPlayerInRange(int r) { return false; }
    boolean isNear() { return false; }
    boolean isArrived() { return false; }
    static boolean canSeePlayer() { return false; }
    boolean isAnimDone(int i) { return false; }
    static Cursor loadSprite(int n) { return null; }
    static Object loadAnimSet(int n) { return null; }
    void playEffect(int ms) {}
    static void playBuzz(int ms) {}
    public void onEvent(Actor src, int ev, int a, int b, int c) {}
    public void onAttacked(Actor src, int ev, int a, int b, int c) {}
    boolean isIdle() { return false; }
    boolean isStunned() { return false; }
    boolean hasWeapon() { return false; }
    static void reset() {}
    static void clear(int list) {}
    static void clearAll() {}
    static void updateAll(int list) {}
    static void beginLayer(int l) {}
    static void endLayer(int l) {}
    static void draw(Actor a, int l) {}
}
