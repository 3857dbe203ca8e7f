/**
 * Runs the player character: think() reads the keys once per frame and drives a state machine
 * keyed by numeric state values, while onEvent and onAnimEvent react to other actors and to
 * animation markers. beforeMove clears the three flags that events 31, 33 and 38 set, so those
 * effects last only while the events keep arriving each frame. updateVelocity turns the speeds
 * that think() leaves into per-frame velocities, and initBounds resizes the collision box to match
 * the state, trying upward growth in a trial collision pass first. Most bookkeeping fields are
 * static, so fuel, bombs, the attack and jump counters, stunTimer and the targeting actors are
 * shared by every instance of this class.
 */
public final class DataBlock extends Actor implements Tables {

    /**
     * energy is kept within 0..maxEnergy by addEnergy; think() moves to state 20 once it reaches
     * 0.
     */
    int energy, maxEnergy = 100;
    /**
     * Shared across instances; each charging frame with no bombs burns some of it, and the charged
     * attacks need fuel or bombs.
     */
    public static int fuel = 1000;
    /**
     * Lowered by one for each bomb fired in onAnimEvent.
     */
    public static int bombs;
    public static int score;
    public static int lives = 3;
    /**
     * Copy of energy taken at the start of each think(); animation event kind 3 value 1 copies it
     * back.
     */
    public static int lastEnergy = 100;
    /**
     * savedX/savedY hold the position that event 30 records and that animation event 18/131
     * restores. savedY also holds the rise cap that beforeMove and event 33 maintain, so the two
     * uses overwrite each other.
     */
    private int savedX;
    private int savedY;
    /**
     * Extra horizontal speed on top of speedX; updateVelocity adds its step to velocityX, and
     * think() accelerates or brakes it through pushAccelX.
     */
    private int pushSpeedX;
    private int pushAccelX;
    /**
     * Set on this instance, but think() applies it to GameCanvas.player's pushSpeedX and then
     * zeroes it.
     */
    public int pendingBoost;
    /**
     * While paused is set the actor walks slowly, cannot start a glide or a long jump, and think()
     * skips the flag-65536, push and attack input blocks. inputLocked is read once in think() and
     * cleared right after.
     */
    public static boolean paused, inputLocked;
    /**
     * Updated only while in state 105.
     */
    public static boolean downHeld = false;
    /**
     * Set when a bomb is fired; while non-null, starting a charge turns comboReady off.
     */
    public static Actor bombBlast = null;
    /**
     * Created only while null, from the quick-attack box or the homing target's centre.
     */
    public static Actor marker = null;
    /**
     * Goes false after a charge starts with a bomb in flight and back to true only when key 5 is
     * released, so holding the key cannot start a second charge.
     */
    private static boolean comboReady = true;
    public static Actor homingTarget = null;
    /**
     * aimAngle is in degrees with -1 meaning no direction chosen; aimSector is the 0..4 vertical
     * band derived from it in onAnimEvent.
     */
    public static int aimAngle, reloadTimer, aimSector;
    /**
     * Invulnerability countdown in the units of GameCanvas.frameDelta; -1 means none. A hit sets
     * it to 1000.
     */
    public int hitTimer = -1;

    /**
     * Must run before the frame's events: it resets the rise cap so event 33 can only lower it,
     * and clears flags 32768, 65536 and 1048576 (which together make 1146880).
     */
    final void beforeMove() {
        if (hasFlag(65536)) {
            // Integer.MAX_VALUE so the first event 33 of the frame always replaces it.
            savedY = 2147483647;
        }
        clearFlags(1146880);
    }

    /**
     * The push step is computed from the values before applyAccelX runs and is added only after
     * the own-speed step, so pushSpeedX is never passed through applyAccelX.
     */
    public final void updateVelocity() {
        // pushSpeedX/pushAccelX only add to the horizontal velocity. pushAccelX is the rate that changes
        // pushSpeedX in think().
        int pushStep = Actor.stepWithAccel(pushSpeedX, pushAccelX);
        if (accelX != 0) {
            applyAccelX(accelX);
            velocityX = Actor.stepWithAccel(speedX, accelX);
        } else {
            velocityX = Actor.step(speedX);
        }
        velocityX += pushStep;
        if (accelY != 0) {
            applyAccelY(accelY);
            velocityY = Actor.stepWithAccel(speedY, accelY);
        } else {
            velocityY = Actor.step(speedY);
        }
        // move along with a type-29 object under the actor
        if (hasSupport() && (Actor.tempActor = GameCanvas.findObjectById(supportId)) != null && Actor.tempActor.type == 29) {
            // The support's data[0] is stepped like a speed, while its vertical part is taken as
            // the velocityY it holds at this moment.
            velocityX += Actor.step(Actor.tempActor.data[0]);
            velocityY += Actor.tempActor.velocityY;
        }
    }

    /**
     * bounds holds offsets from (x, y) in the order left, top, right, bottom. A negative top means
     * the box rises above y; the hanging boxes start at 0 and hang below y.
     */
    final void initBounds() {
        // Old top, needed to tell whether this state's box grows upward.
        int prevTop = bounds[1];
        bounds[0] = -Metrics.PLAYER_HALF_WIDTH;
        bounds[2] = Metrics.PLAYER_HALF_WIDTH;
        if (isHanging()) {
            if (state != 122 && state != 123 && state != 124) {
                bounds[1] = 0;
                bounds[3] = Metrics.PLAYER_TALL_HEIGHT;
            } else {
                bounds[1] = 0;
                bounds[3] = Metrics.PLAYER_PULLUP_HEIGHT;
            }
        } else if (state == 102 || state == 103 || state == 104) {
            bounds[1] = -Metrics.PLAYER_CROUCH_HEIGHT;
            bounds[3] = 0;
        } else if (state == 2 || state == 3 || state == 105) {
            bounds[1] = -Metrics.PLAYER_TALL_HEIGHT;
            bounds[3] = 0;
        } else if (state == 106 && (cursor.frame == 40)) {
            getBoxInto(0, bounds);
        } else {
            bounds[1] = -Metrics.PLAYER_STAND_HEIGHT;
            bounds[3] = 0;
        }
        int newTop = bounds[1];
        int savedVx = velocityX, savedVy = velocityY;
        // growing upwards: test whether the taller box still fits
        if (state != 106 && newTop < prevTop) {
            // When the box grows upward, the taller box is tried first without committing it. The
            // old top is kept and the growth is fed in as a one-frame vertical move, so collision
            // resolution can see whether the extra height hits anything. For example, growing from
            // a top of -PLAYER_STAND_HEIGHT to -PLAYER_TALL_HEIGHT gives velocityY =
            // -(PLAYER_TALL_HEIGHT - PLAYER_STAND_HEIGHT).
            bounds[1] = prevTop;
            velocityY = newTop - prevTop;
            boolean growthBlocked = false;
            refreshBox();
            System.arraycopy(hitBox, 0, Actor.tempBox, 0, hitBox.length);
            // resolveCollisions overwrites these contact fields during the trial pass, so they are
            // copied to be put back when the growth is accepted.
            int savedPusherId = lastPusherId, savedNearCount = nearCount;
            int savedWallSides = wallSides, savedPrevSupportId = prevSupportId, savedSupportMask = supportMask, savedSupportSegment = supportSegment, savedSupportId = supportId;
            savePosition();
            boolean blocked;
            // Passes repeat until resolveCollisions reports no further blocking, and each pass
            // bumps the shared collisionPass counter.
            do {
                updateNeighbors();
                blocked = resolveCollisions();
                ++Actor.collisionPass;
            }
            while (blocked);
            // Any change to the trial velocityY means something above cut the growth short.
            if (velocityY != (newTop - prevTop)) {
                growthBlocked = true;
            }
            // A blocked growth is refused only when the old top was not 0. A top of 0 comes from a
            // hanging box, so leaving a hang always takes the new box even when blocked. A refused
            // growth returns before velocities and contact fields are restored.
            if (growthBlocked && (bounds[1] != 0)) {
                bounds[1] = prevTop;
                return;
            }
            // The taller box is accepted, and the trial's effects on velocity and contacts are
            // undone so this frame's real move starts from the saved values.
            bounds[1] = newTop;
            velocityX = savedVx;
            velocityY = savedVy;
            lastPusherId = savedPusherId;
            nearCount = savedNearCount;
            wallSides = savedWallSides;
            prevSupportId = savedPrevSupportId;
            supportMask = savedSupportMask;
            supportSegment = savedSupportSegment;
            supportId = savedSupportId;
        }
    }

    /**
     * Steps each frame in a fixed order: debug toggles, per-state input, the flag-65536 rise
     * handling and push speed, choosing the airborne state, the fall-speed cap, attack input, jump
     * input, charging effects, the out-of-map check, invulnerability blinking and the energy
     * check. Several states return early and skip every step after the switch.
     */
    public final void think() {
        // Both cheat toggles work only when GameCanvas.cheatsAllowed is set.
        if (GameCanvas.isKeyJustPressed(16) && GameCanvas.cheatsAllowed) {
            cheatInvincible = !cheatInvincible;
        } else if (GameCanvas.isKeyJustReleased(17)) {
        }

        // Key 17 is read on release. Turning the free-move mode on while outside a vehicle resets
        // to state 0 and clears flag 4096.
        if (GameCanvas.isKeyJustReleased(17) && GameCanvas.cheatsAllowed) {
            cheatMode = !cheatMode;
            System.out.println("cheat");

            if (cheatMode) {
                if (GameCanvas.vehicle == null) {
                    setState(0);
                    clearFlags(4096);
                }
            }
        } else if (GameCanvas.isKeyJustReleased(17)) {
        }
        // free movement while the cheat is active
        if (cheatMode) {
            clearMotion();

            // Only one key counts per frame, checked in the order 3, 4, 1, 2. It moves the actor
            // 4095 units by writing x or y directly, with motion cleared first, so no speed is
            // involved.
            if (GameCanvas.isKeyDown(3)) {
                x = x - 4095;
            } else if (GameCanvas.isKeyDown(4)) {
                x = x + 4095;
            } else if (GameCanvas.isKeyDown(1)) {
                y = y - 4095;
            } else if (GameCanvas.isKeyDown(2)) {
                y = y + 4095;
            }
            if (GameCanvas.vehicle != null) {
                GameCanvas.vehicle.setPosition(x, y);
            }
            // Skips all normal processing while free movement is on.
            return;
        }
        // Flag 4096 is set at the start of every normal frame; the states and flags handled below
        // clear it again in the same call.
        setFlags(4096);
        // Snapshot used by key 3 / value 1 to undo energy changes made since this point.
        lastEnergy = energy;
        tickTimers();
        // Per-state input. The cases that return skip every shared step after this switch,
        // including the energy check.
        switch (state) {
            case 0:
            case 101:
                handleMoveInput();
                break;
            case 1:
                // Speed is set from the current facing before handleMoveInput can turn the actor;
                // capSpeed then limits it to the same walk speed.
                speedX = facingValue(paused ? Metrics.PLAYER_SLOW_WALK_SPEED : Metrics.PLAYER_WALK_SPEED);
                handleMoveInput();
                capSpeed(paused ? Metrics.PLAYER_SLOW_WALK_SPEED : Metrics.PLAYER_WALK_SPEED);
                break;
            case 2:
                // speedY is negative while rising, so once it stops rising the jump state 2
                // becomes the falling state 3.
                if (speedY >= 0) {
                    setState(3);
                }
                handleHorizontalKeys(true, false);
                updateAirControl();
                break;
            case 3:
                handleHorizontalKeys(true, false);
                updateAirControl();
                // gliding only takes effect in the airborne selection below, which switches an
                // unsupported actor into state 105.
                if (!paused && (GameCanvas.isKeyJustPressed(1)
                        || GameCanvas.isKeyJustPressed(7) || GameCanvas.isKeyJustPressed(9))) {
                    gliding = true;
                }
                break;
            case 5:
                // In state 5 the actor keeps air control until it has support again, and then it
                // stops horizontally.
                if (!hasSupport()) {
                    handleHorizontalKeys(true, false);
                    updateAirControl();
                } else {
                    setSpeedX(0);
                }
                break;
            case 20:
                // Queues game state 15 on every frame the actor stays in state 20.
                GameCanvas.queueState(15);
                break;
            case 21:
                // addEnergy(-energy) brings energy to exactly 0 before the switch to state 20.
                if (timer >= 2000) {
                    addEnergy(-energy);
                    setState(20);
                }
                break;
            case 102:
            case 104:
                // Crouch states turn on left/right or the down diagonals (13, 15), but not on the
                // up diagonals.
                handleHorizontalKeys(false, true);
                handleMoveInput();
                break;
            case 105:
                // In state 105 a side key gives air speed in the new facing; with no side key
                // horizontal speed stops.
                if (handleHorizontalKeys(true, false)) {
                    setSpeedX(facingValue(Metrics.PLAYER_AIR_SPEED));
                } else {
                    setSpeedX(0);
                }
                if (GameCanvas.isKeyDown(2)) {
                    downHeld = true;
                }
                if (GameCanvas.isKeyUp(2)) {
                    downHeld = false;
                }
                break;
            case 106:
                // The box is recomputed every frame because it follows the animation frame.
                initBounds();
                break;
            case 108:
            case 111:
                // Quick-attack states strike within 50 using this target mask and store the victim
                // in the shared Actor.quickAttackVictim.
                targetTypeMask = 1441243008262505232L;
                Actor.quickAttackVictim = strikeTarget(50);
                if (marker == null) {
                    getBoxInto(1, Actor.tempBox);
                    // Equal left and right edges mean box 1 is empty on this frame, so no marker
                    // is made.
                    if (Actor.tempBox[0] != Actor.tempBox[2]) {
                        marker = GameCanvas.createObject(61, 11, Actor.tempBox[0] + x, Actor.tempBox[1] + y);
                        marker.cursor.setAnimation(1, 1);
                    }
                }
                break;
            case 117:
            case 134:
            case 135:
                // While carried, the actor is lined up with the owner and shifted by offsets that
                // depend on both facings.
                if (owner != null) {
                    alignTo(owner, false, false);
                    x += (isFacingLeft() ? Metrics.PLAYER_CARRY_DX_LEFT : Metrics.PLAYER_CARRY_DX_RIGHT);
                    x += (owner.isFacingLeft() ? Metrics.PLAYER_CARRY_DX_FLIPPED : 0);
                }
                handleHorizontalKeys(true, false);
                // Up or an up diagonal tells the owner event 101 and leaves through event 35 with
                // amount 2, which onEvent turns into state 2 with the carrier jump speed; a
                // diagonal also adds air speed first.
                if (isUpKeyHeld()) {
                    if (GameCanvas.isKeyDown(7) || GameCanvas.isKeyDown(9)) {
                        setSpeedX(facingValue(Metrics.PLAYER_AIR_SPEED));
                    }
                    owner.onEvent(this, 101, 0, 0, 0);
                    onEvent(this, 35, 0, 0, 2);
                } else if (GameCanvas.isKeyDown(2)) {
                    owner.onEvent(this, 101, 0, 0, 0);
                    onEvent(this, 35, 0, 0, 3);
                    y += 256;
                } else if (state == 117) {
                    owner.onEvent(this, 102, 0, 0, 0);
                }
                break;
            case 118:
                if (owner != null) {
                    alignTo(owner, false, false);
                }
                break;
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
                // Leaving the owner's box sideways drops the actor PLAYER_HALF_WIDTH past that
                // edge. Pressing a side key turns first and only enters 121 when already facing
                // that way.
                if (worldBox(bounds)[2] < owner.worldBox(owner.bounds)[0]) {
                    x = owner.worldBox(owner.bounds)[0] - Metrics.PLAYER_HALF_WIDTH;
                    setState(3);
                } else if (worldBox(bounds)[0] > owner.worldBox(owner.bounds)[2]) {
                    x = owner.worldBox(owner.bounds)[2] + Metrics.PLAYER_HALF_WIDTH;
                    setState(3);
                } else if (GameCanvas.isKeyDown(3)) {
                    if (isFacingLeft()) {
                        if (state != 121) {
                            setState(121);
                        }
                    } else {
                        setFacing(true);
                    }
                } else if (GameCanvas.isKeyDown(4)) {
                    if (!isFacingLeft()) {
                        if (state != 121) {
                            setState(121);
                        }
                    } else {
                        setFacing(false);
                    }
                } else if (GameCanvas.isKeyDown(2)) {
                    setState(3);
                } else if (GameCanvas.isKeyDown(1)) {
                    if (state != 122) {
                        setState(123);
                    }
                } else if (state != 120 && state != 123 && state != 124) {
                    if (state == 122) {
                        setState(124);
                    } else {
                        setState(119);
                    }
                }
                break;
            case 125:
            case 126:
            case 127:
            case 128:
            case 129:
                // stunTimer is the same static counter that locks air control. While it is 0 or
                // more, each frame lowers it by frameDelta and returns, so the fall cap, attack
                // input and energy check wait until it runs out. For example, 200 with a
                // frameDelta of 50 returns on five frames (150, 100, 50, 0, -50).
                if (stunTimer >= 0) {
                    stunTimer -= GameCanvas.frameDelta;
                    return;
                }
                setSpeedX(0);
                break;
            case 133:
                // Facing follows the sign of speedX; a speed of 0 leaves the facing as it is.
                if (handleHorizontalKeys(true, false)) {
                    setSpeedX(facingValue(Metrics.PLAYER_WALK_SPEED));
                }
                if (speedX != 0) {
                    setFacing(speedX <= 0);
                }
                break;
            case 137:
                // Returns before any shared processing.
                clearFlags(4096);
                handleHorizontalKeys(false, false);
                return;
            case 138:
                // Key 5 forces the owner into state 279.
                if (owner != null && GameCanvas.isKeyDown(5)) {
                    owner.setState(279);
                    GameCanvas.playSound(-1);
                }
                break;
            default:
                break;
        }
        // States 20 to 22 skip the rest of the frame.
        if (state >= 20 && state <= 22) {
            return;
        }
        if (!paused) {
            // Without flag 65536, states 132 and 133 fall back to 0.
            if (!hasFlag(65536)) {
                if (state == 132 || state == 133) {
                    setState(0);
                }
            } else if (!(!isUpKeyHeld() && (!inputLocked || (!GameCanvas.isKeyDown(3) && !GameCanvas.isKeyDown(4))))) {
                // State 132 is re-entered unless the actor is already in it with hitTimer above 0
                // and sameSign(speedY, accelY) false.
                if (state != 132 || this.hitTimer <= 0 || this.hitTimer >= 0 && GameCanvas.sameSign(speedY, accelY)) {
                    setState(132);
                }
                clearFlags(4096);
                if (handleHorizontalKeys(true, false)) {
                    setSpeedX(facingValue(Metrics.PLAYER_HANG_SWIM_SPEED));
                } else {
                    setSpeedX(0);
                }
                // Caps how high the actor can rise while flag 65536 is set. Event 33 keeps savedY
                // at or below posY + PLAYER_STAND_HEIGHT, so y stops at posY or lower.
                if (y + Metrics.PLAYER_STAND_HEIGHT <= savedY) {
                    velocityY = 0;
                    accelY = 0;
                    speedY = 0;
                    y = savedY - Metrics.PLAYER_STAND_HEIGHT;
                }
            } else if ((state == 0 || state == 3 || state == 132 || state == 133) && speedY >= 0) {
                setState(133);
                if (handleHorizontalKeys(true, false)) {
                    setSpeedX(facingValue(Metrics.PLAYER_AIR_SPEED));
                } else {
                    setSpeedX(0);
                }
                if (hasSupport()) {
                    // Adding fullTurn keeps the modulo non-negative for groundAngle >= -fullTurn.
                    // Facing is taken from the slope, and moving on a block turns this into
                    // walking.
                    setFacing((groundAngle + GameCanvas.fullTurn) % GameCanvas.halfTurn > GameCanvas.quarterTurn);
                    if (handleHorizontalKeys(true, false)) {
                        setState(1);
                    }
                }
            }
            // The boost lands on GameCanvas.player, not necessarily on this instance. It gets
            // 3/4 of the value, so 400 becomes 300, signed by the slope-based facing. Because >>2
            // rounds toward negative infinity, small negative values round away from zero.
            if (pendingBoost != 0) {
                DataBlock player = GameCanvas.player;
                player.pushSpeedX = player.signBySlope(pendingBoost * 3 >> 2);
                pendingBoost = 0;
            }
            // Under flag 32768 the push only builds in standing, 133 and attack states (107-109,
            // 113, 114), with its direction taken from the slope through signBySlope; any other
            // state drops it at once.
            if (hasFlag(32768)) {
                if (state == 0 || state == 133 || state == 107 || state == 108 || state == 109 || state == 113 || state == 114) {
                    pushAccelX = signBySlope(Metrics.PLAYER_PUSH_ACCEL);
                    // pushAccelX acts as an acceleration in units per second: pushAccelX * frameDelta /
                    // 1000. For example, pushAccelX = 400 with frameDelta = 50 adds 20 per frame. The
                    // integer division drops the remainder, so 400 with frameDelta = 2 adds 0.
                    pushSpeedX += (pushAccelX * GameCanvas.frameDelta) / 1000;
                } else {
                    pushSpeedX = 0;
                    pushAccelX = 0;
                }
            } else {
                // Without flag 32768 the extra speed brakes toward zero at PLAYER_PUSH_BRAKE per
                // second. Once the braking carries pushSpeedX past zero to the same sign as pushAccelX,
                // both are cleared so it cannot reverse.
                if (pushSpeedX > 0) {
                    pushAccelX = -Metrics.PLAYER_PUSH_BRAKE;
                } else if (pushSpeedX < 0) {
                    pushAccelX = Metrics.PLAYER_PUSH_BRAKE;
                }
                pushSpeedX += (pushAccelX * GameCanvas.frameDelta) / 1000;
                // Example: pushSpeedX 30 with a brake of -400 and frameDelta 100 becomes -10,
                // which matches the sign of pushAccelX, so both are cleared.
                if (GameCanvas.sameSign(pushSpeedX, pushAccelX)) {
                    pushAccelX = 0;
                    pushSpeedX = 0;
                }
            }
        }
        // Cleared after its only read, so it holds for a single think() call.
        inputLocked = false;
        // Flag 1048576 sets a fixed lift speed each frame and pulls the actor out of state 106.
        if (hasFlag(1048576)) {
            clearFlags(4096);
            setSpeedY(Metrics.PLAYER_LIFT_SPEED);
            if (state == 106) {
                setState(3);
            }
        }
        // These states hold the actor still vertically: gravity is switched off through flag 4096
        // and vertical speed and acceleration are zeroed.
        if (isHanging() || state == 131 || state == 106 || state == 138 || state == 129 || state == 128 || state == 130 || state == 8) {
            clearFlags(4096);
            accelY = 0;
            speedY = 0;
        } else if (hasSupport()
                || state == 133 || state == 132 || state == 2 || state == 110 || state == 111 || state == 112
                || (state == 5 && speedY < 0)
                || state == 127 || state == 129 || state == 128) {
        } else if (gliding) {
            if (state != 105) {
                setState(105);
            }
        } else {
            // In states 2 and 132 tryBranch is not called and the actor goes straight to state 3;
            // in other states a successful tryBranch keeps the current state.
            if (!((state != 2 && state != 132 && tryBranch()))) {
                if (state != 3) {
                    setState(3);
                }
                if (state == 3 && longJump) {
                    cursor.setAnimation(7, -1);
                }
            }
        }
        // State 105 falls at most PLAYER_SLOW_FALL_SPEED. Other states except 5 are capped at
        // PLAYER_MAX_FALL_SPEED.
        if (state == 105) {
            if (speedY > Metrics.PLAYER_SLOW_FALL_SPEED) {
                speedY = Metrics.PLAYER_SLOW_FALL_SPEED;
            }
        } else if (speedY > Metrics.PLAYER_MAX_FALL_SPEED && state != 5) {
            speedY = Metrics.PLAYER_MAX_FALL_SPEED;
        }

        // Attack input on key 5 is read only when not paused and outside flag 65536, and it is
        // ignored in the listed locked states.
        if (!(paused) && !(hasFlag(65536))) {
            if (state == 106 || state == 138 || (state == 125) || (state == 127) || (state == 128) || (state == 129) || state == 8 || state == 130) {
            } else if ((hasSupport())) {
                if ((GameCanvas.isKeyDown(5))) {
                    // holdTimer adds up how long key 5 is held. With frameDelta 50 it passes 200
                    // on the fifth frame (250), which starts the charge state 113 when fuel or
                    // bombs remain.
                    holdTimer += GameCanvas.frameDelta;
                    if ((comboReady) && (!((state >= 107) && (state <= 112))) && ((holdTimer > 200) && ((fuel > 0) || (bombs > 0)))) {
                        setState(113);
                        handleHorizontalKeys(true, true);
                        if (bombs >= 0) {
                            if (bombBlast != null) {
                                comboReady = false;
                            }
                        }
                    }
                } else {
                    // Releasing key 5 ends a charge (113 to 114). A shorter press that never
                    // charged starts the quick attack 108, unless a ground attack is already
                    // running.
                    if ((state == 113)) {
                        setState(114);
                    } else if ((holdTimer > 0) && (comboReady) && (state != 107) && (state != 108) && (state != 109)) {
                        setState(108);
                    }
                    holdTimer = 0;
                    comboReady = true;
                }
            } else if (isBarHangState(state)) {
                if (comboReady) {
                    if ((GameCanvas.isKeyDown(5)) && ((fuel > 0) || (bombs > 0))) {
                        setState(115);
                        handleHorizontalKeys(true, true);
                        if (bombs >= 0) {
                            if (bombBlast != null) {
                                comboReady = false;
                            }
                        }
                    } else if (state == 115) {
                        setState(116);
                    }
                }
                if (!GameCanvas.isKeyDown(5)) {
                    comboReady = true;
                }
            } else if (isCarrierHangState(state)) {
                if (comboReady) {
                    if (GameCanvas.isKeyDown(5) && (fuel > 0 || bombs > 0)) {
                        setState(117);
                        if (bombs >= 0) {
                            if (bombBlast != null) {
                                comboReady = false;
                            }
                        }
                    } else if (state == 117) {
                        setState(118);
                    }
                }
                if (!GameCanvas.isKeyDown(5)) {
                    comboReady = true;
                }
            } else if ((!((GameCanvas.isKeyDown(5)))) || ((state == 110) || (state == 111))) {
            } else {
                setState(111);
            }
        }
        // Jump input is read only in standing, walking, crouch-walk and ground-attack states. Any
        // other state resets jumpHoldFrames to -1.
        if ((state == 0) || (state == 1) || (state == 101) || (state == 102) || (state == 103) || (state == 104) || (state == 107) || (state == 108) || (state == 109)) {
            // -1 means no jump key this frame. When several are held, key 1 wins over 7 and 7 over
            // 9, and the held key is kept in jumpKey for the tap test on later frames.
            int dir = -1;
            if (GameCanvas.isKeyJustPressed(1) || GameCanvas.isKeyDown(1)) {
                dir = 1;
                jumpKey = 1;
            } else if (GameCanvas.isKeyJustPressed(7) || GameCanvas.isKeyDown(7)) {
                dir = 7;
                jumpKey = 7;
            } else if (GameCanvas.isKeyJustPressed(9) || GameCanvas.isKeyDown(9)) {
                dir = 9;
                jumpKey = 9;
            }
            // jumpHoldFrames counts frames with 1, 7 or 9 held, starting from -1. Holding the key goes
            // -1 → 0 → 1 → 2, and on the fourth held frame the full jump (PLAYER_JUMP_SPEED) fires.
            // Releasing while the count is 0 or 1 fires the smaller PLAYER_TAP_JUMP_SPEED jump in
            // the direction first pressed. Entering state 2 then leaves this branch and resets the
            // count.
            if (jumpHoldFrames >= 2) {
                if (dir != -1) {
                    startJump(dir);
                    speedY = Metrics.PLAYER_JUMP_SPEED;
                }
            } else if (jumpHoldFrames >= 0 && (GameCanvas.isKeyUp(jumpKey))) {
                startJump(jumpKey);
                speedY = Metrics.PLAYER_TAP_JUMP_SPEED;
            }
            if (dir != -1) {
                jumpHoldFrames++;
            }
        } else {
            jumpHoldFrames = -1;
        }
        // Slope speed is added after every state change of this frame, so it sees the final state.
        applySlopeSpeed();
        if (isCharging()) {
            // The bomb's blast follows box 0 during the first animation loop. After more than one
            // loop, the state switches to animation parameter 4.
            if (bombBlast != null) {
                if (cursor.loopsDone == 0) {
                    getBoxInto(0, Actor.tempBox);
                    bombBlast.setPosition(Actor.tempBox[0] + x, Actor.tempBox[1] + y);
                } else if (cursor.loopsDone > 1) {
                    setState(getAnimParam(4));
                }
            }
            // Fuel is burned only by charges without bombs, and only while comboReady is on.
            if ((bombs <= 0) && (comboReady)) {
                // Between 1 and 3 fuel per frame, clamped so fuel never goes below 0.
                int burned = GameCanvas.randomRange(1, 3);
                fuel -= burned;
                if (fuel < 0) {
                    fuel = 0;
                }
                // The homing target receives event 0 with amount 30 on every charging frame, and a
                // marker is placed once at its hit-box centre.
                if (homingTarget != null) {
                    homingTarget.onEvent(this, 0, x, y, 30);
                    if (marker == null) {
                        marker = GameCanvas.createObject(61, 11, (homingTarget.hitBox[0] + homingTarget.hitBox[2]) >> 1, (homingTarget.hitBox[1] + homingTarget.hitBox[3]) >> 1);
                        marker.cursor.setAnimation(0, 1);
                    }
                }
                // Every tenth frame a small effect object appears near the feet, drifting upward
                // and backward from the facing with a random extra in the horizontal speed.
                if ((GameCanvas.frameCounter % 10) == 0) {
                    Actor.tempActor = GameCanvas.createObject(61, 11, x, hitBox[3] - Metrics.PLAYER_EFFECT_HEIGHT);
                    Actor.tempActor.cursor.setAnimation(7, -1);
                    Actor.tempActor.speedX = -facingValue(Metrics.CHARGE_EFFECT_SPEED + GameCanvas.randomRange(-Metrics.CHARGE_EFFECT_SPEED, Metrics.CHARGE_EFFECT_SPEED));
                    Actor.tempActor.speedY = -Metrics.CHARGE_EFFECT_SPEED;
                    Actor.tempActor.initBounds();
                    Actor.tempActor.setFlags(4096);
                    Actor.tempActor.setFlags(1024);
                    Actor.tempActor.setFacing(isFacingLeft());
                }
            }
        }
        // In levels 2 and 3, flag 65536 spawns an effect near the feet every eighth frame, with an
        // animation picked at random between 9 and 12.
        if (hasFlag(65536) && ((GameCanvas.frameCounter % 8) == 0) && ((GameCanvas.currentLevel == 2) || (GameCanvas.currentLevel == 3))) {
            Actor.tempActor = GameCanvas.createObject(61, 11, x, hitBox[3] - Metrics.PLAYER_EFFECT_HEIGHT);
            Actor.tempActor.cursor.setAnimation(GameCanvas.randomRange(9, 12), -1);
            Actor.tempActor.initBounds();
            Actor.tempActor.setFlags(4096);
            Actor.tempActor.setFacing(isFacingLeft());
        }
        moveHandOverHand();
        // Falling below the level's bottom triggers death unless a camera focus is set. mapHeight
        // is shifted left by 8 to compare it with hitBox[1].
        if ((GameCanvas.cameraFocus == null) && (hitBox[1] > (((GameCanvas.mapHeight << 8) + 64)))) {
            setState(20);
        }
        // Outside the hurt states, hitTimer counts down by frameDelta and flag 8 toggles on even
        // frames while time is left, giving the blink; once time runs out, flag 8 is cleared.
        if ((this.hitTimer >= 0) && (!isHurtState(state))) {
            this.hitTimer -= GameCanvas.frameDelta;
            if (this.hitTimer > 0 && GameCanvas.frameCounter % 2 == 0) {
                this.flags |= 8;
            } else {
                this.flags &= ~8;
            }
        } else if (!isInCinematic()) {
            this.flags &= ~8;
        }
        // Checked last, so damage from any source during this frame leads to state 20.
        if (energy <= 0) {
            setState(20);
        }
    }

    /**
     * A side key against the facing only turns the actor; a side key along the facing starts a
     * walk through tryStartWalk. Returns true when the actor walks or stands on support, and false
     * when it has no support.
     */
    private boolean handleMoveInput() {
        if (GameCanvas.isKeyDown(3)) {
            if (isFacingLeft()) {
                return tryStartWalk();
            }
            setFacing(true);
        } else if (GameCanvas.isKeyDown(4)) {
            if (!isFacingLeft()) {
                return tryStartWalk();
            }
            setFacing(false);
        }
        if (hasSupport()) {
            // 102 turns into 103 once down is let go; down on support enters the crouch 104; any
            // other supported state returns to 0 unless it is 0 or 101.
            if (this.state == 102) {
                if (!GameCanvas.isKeyDown(2)) {
                    setState(103);
                }
            } else if (!paused && GameCanvas.isKeyDown(2)) {
                handleHorizontalKeys(false, true);
                setState(104);
            } else if (this.state != 0 && this.state != 101) {
                setState(0);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true even in the air, where it leaves the state alone.
     */
    private boolean tryStartWalk() {
        if (hasSupport() && this.state != 1) {
            setState(1);
        }
        return true;
    }

    /**
     * Clamps the result to 0..maxEnergy; for example, 90 plus 30 gives 100, and 10 minus 25 gives
     * 0.
     */
    public final void addEnergy(int amount) {
        energy += amount;

        if (energy < 0) {
            energy = 0;
        } else if (energy > maxEnergy) {
            energy = maxEnergy;
        }
    }

    /**
     * While stunTimer is 0 or more it only counts down, which keeps the horizontal speed a bounce
     * set. After that, any side or up-diagonal key gives air speed (faster after a long jump) and
     * no key stops horizontal motion.
     */
    private void updateAirControl() {
        if (stunTimer >= 0) {
            stunTimer -= GameCanvas.frameDelta;
        } else {
            if (GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(7) || GameCanvas.isKeyDown(9)) {
                setSpeedX(facingValue(longJump ? Metrics.PLAYER_FAST_AIR_SPEED : Metrics.PLAYER_AIR_SPEED));
            } else {
                setSpeedX(0);
            }
            if (state == 3) {
                if (longJump && !paused) {
                    cursor.setAnimation(7, -1);
                }
            }
        }
    }
    /**
     * Static, so longJump and stunTimer are shared by every instance.
     */
    private static boolean longJump;
    private static int stunTimer;

    /**
     * Any of keys 1, 7 and 9 enters state 2; other values do nothing. Key 1 keeps the current
     * horizontal speed. Key 7 turns left and key 9 turns right, with the fast air speed and the
     * long-jump animation, or the normal air speed while paused.
     */
    private void startJump(int dir) {
        if (dir == 1 || dir == 7 || dir == 9) {
            setState(2);
            longJump = false;
            if (dir == 7) {
                setFacing(true);

                if (!paused) {
                    speedX = facingValue(Metrics.PLAYER_FAST_AIR_SPEED);
                    cursor.setAnimation(6, 1);
                    longJump = true;
                } else {
                    speedX = facingValue(Metrics.PLAYER_AIR_SPEED);
                }
            } else if (dir == 9) {
                setFacing(false);

                if (!paused) {
                    speedX = facingValue(Metrics.PLAYER_FAST_AIR_SPEED);
                    cursor.setAnimation(6, 1);
                    longJump = true;
                } else {
                    speedX = facingValue(Metrics.PLAYER_AIR_SPEED);
                }
            }
        }
    }

    /**
     * Splits the half turn at quarterTurn and pushes the actor sideways, locking air control for
     * 200 through stunTimer.
     */
    public final void bounceOffCeiling(int dx, int dy) {
        int angle, q90, margin, ang;
        angle = GameCanvas.atan2Fixed(dx, dy);
        ang = angle % GameCanvas.halfTurn;
        q90 = GameCanvas.quarterTurn;
        // With margin at 0, every angle below quarterTurn counts as the first side and the rest of
        // the half turn as the second. The push direction is the reverse of bounceOffFloor.
        margin = 0;
        // 0 scaled stays 0, so this conversion has no effect here.
        margin = margin * GameCanvas.ANGLE_STEPS / 360;

        if (ang >= margin && ang < q90) {
            stunTimer = 200;
            setSpeedX(-Metrics.PLAYER_BOUNCE_PUSH_X);
        } else if (ang >= q90 && ang <= GameCanvas.halfTurn - margin) {
            stunTimer = 200;
            setSpeedX(Metrics.PLAYER_BOUNCE_PUSH_X);
        }
    }
    /**
     * Set by the glide input in state 3, acted on in think(), and cleared by animation event
     * 18/105.
     */
    private static boolean gliding;

    /**
     * Always starts a rebound jump in state 2. Contact angles within margin of 0 or of halfTurn
     * get no sideways push or control lock; the others are pushed to one side and lock air control
     * for 200.
     */
    public final void bounceOffFloor(int dx, int dy) {
        int angle, q90, margin, ang;
        angle = GameCanvas.atan2Fixed(dx, dy);
        ang = angle % GameCanvas.halfTurn;
        q90 = GameCanvas.quarterTurn;
        margin = 20;
        // Converts 20 degrees into angle steps; with ANGLE_STEPS of 256 that gives 5120 / 360 =
        // 14.
        margin = margin * GameCanvas.ANGLE_STEPS / 360;

        setState(2);

        if (ang >= margin && ang < q90) {
            stunTimer = 200;
            setSpeedX(Metrics.PLAYER_BOUNCE_PUSH_X);
        } else if (ang >= q90 && ang <= GameCanvas.halfTurn - margin) {
            stunTimer = 200;
            setSpeedX(-Metrics.PLAYER_BOUNCE_PUSH_X);
        }

        // A held direction adds air speed on top of any push.
        if (handleHorizontalKeys(true, false)) {
            speedX += facingValue(Metrics.PLAYER_AIR_SPEED);
        }
        // Holding up or an up diagonal gives the higher rebound (PLAYER_HIGH_BOUNCE_SPEED against
        // PLAYER_BOUNCE_SPEED).
        if (isUpKeyHeld()) {
            speedY = Metrics.PLAYER_HIGH_BOUNCE_SPEED;
        } else {
            speedY = Metrics.PLAYER_BOUNCE_SPEED;
        }
    }

    /**
     * Keys 1, 7 and 9 are up, up-left and up-right, as chooseAimAngle's 90, 135 and 45 degrees
     * show.
     */
    private static boolean isUpKeyHeld() {
        return GameCanvas.isKeyDown(1) || GameCanvas.isKeyDown(7) || GameCanvas.isKeyDown(9);
    }

    /**
     * Key 3 or 4 always counts; keys 7 and 9 count only when upDiagonals is set, and 13 and 15
     * only when downDiagonals is set. The left keys are checked first, so holding both sides turns
     * left.
     */
    private boolean handleHorizontalKeys(boolean upDiagonals, boolean downDiagonals) {
        if (GameCanvas.isKeyDown(3) || (upDiagonals && GameCanvas.isKeyDown(7)) || (downDiagonals && GameCanvas.isKeyDown(13))) {
            setFacing(true);
            return true;
        } else if (GameCanvas.isKeyDown(4) || (upDiagonals && GameCanvas.isKeyDown(9)) || (downDiagonals && GameCanvas.isKeyDown(15))) {
            setFacing(false);
            return true;
        }
        return false;
    }

    /**
     * Returns false unless the actor faces against movingRight and its hit box overlaps box. It
     * then tests a strip one unit tall along the box top, shifted by this frame's velocityX. As a
     * side effect it stops horizontal speed when the actor has no support and its hit box reaches
     * past the near edge of box.
     */
    public final boolean checkHitBox(int[] box, boolean movingRight, boolean standing ) {
        if (movingRight && !isFacingLeft()
                || !movingRight && isFacingLeft()) {
            return false;
        } else if ((!Actor.boxesOverlap(hitBox, box))) {
            return false;
        } else {
            boolean inRange;
            int l = x + bounds[0], r = x + bounds[2], t, b;
            l += velocityX;
            r += velocityX;
            t = y + bounds[1];
            b = t + 1;
            inRange = overlapsRect(box, l, t, r, b);

            if (movingRight) {
                if ((hitBox[0] < box[2] && !hasSupport())) {
                    speedX = 0;
                }
            } else if ((!movingRight && hitBox[2] > box[0] && !hasSupport())) {
                speedX = 0;
            }

            return inRange;
        }
    }
    /**
     * holdTimer and the jump counters are static, so every instance shares them.
     */
    private static int holdTimer, jumpHoldFrames, jumpKey;

    /**
     * Degrees measured counterclockwise from right: 0 right, 90 up, 180 left, 270 down. Diagonals
     * are checked before the straight keys, and quickAttack leaves out the down diagonals. With no
     * key held, aimAngle keeps its value, which is why callers set -1 first.
     */
    private static void chooseAimAngle(boolean quickAttack) {
        if (GameCanvas.isKeyDown(7)) {
            aimAngle = 135;
        } else if (GameCanvas.isKeyDown(9)) {
            aimAngle = 45;
        } else if (GameCanvas.isKeyDown(1)) {
            aimAngle = 90;
        } else if (GameCanvas.isKeyDown(3)) {
            aimAngle = 180;
        } else if (GameCanvas.isKeyDown(4)) {
            aimAngle = 0;
        } else if (GameCanvas.isKeyDown(13) && !quickAttack) {
            aimAngle = 225;
        } else if (GameCanvas.isKeyDown(2)) {
            aimAngle = 270;
        } else if (GameCanvas.isKeyDown(15) && !quickAttack) {
            aimAngle = 315;
        }
    }

    /**
     * Only positive products are added, so on a slope this only raises speedY (downward) and never
     * lowers it. For example, speedX 512 with tanFixed 128 adds 256. States 2 and 132 are left
     * alone.
     */
    public final void applySlopeSpeed() {
        if (hasSupport() && state != 2 && state != 132) {
            if (((speedX * GameCanvas.tanFixed(groundAngle)) >> 8) > 0) {
                speedY += (speedX * GameCanvas.tanFixed(groundAngle)) >> 8;
            }
            if (((pushSpeedX * GameCanvas.tanFixed(groundAngle)) >> 8) > 0) {
                speedY += (pushSpeedX * GameCanvas.tanFixed(groundAngle)) >> 8;
            }
        }
    }

    /**
     * Builds an instance and hands its setup to init.
     */
    public static Actor create(int type, short[] data) {
        DataBlock act;
        act = new DataBlock();
        act.init(type, data);
        return act;
    }

    /**
     * paused is static, so it applies to every instance; animation set 0 is reloaded after every
     * change.
     */
    public final void setPaused(boolean value) {
        paused = value;
        animSet = Actor.loadAnimSet(0);
    }

    /**
     * The charged states of the three postures: 113 on the ground, 115 on a bar and 117 on a
     * carrier.
     */
    public final boolean isCharging() {
        return state == 117 || state == 115 || state == 113;
    }

    public final boolean isHurt() {
        return isHurtState(state);
    }

    /**
     * Adds a landing test on sloped shape segments to the inherited collision result, which it
     * returns unchanged.
     */
    final boolean resolveCollision(Actor mover, Actor plat, int seg) {
        boolean isOn = super.resolveCollision(mover, plat, seg);
        short shape = plat.params[7];
        int[] points = GameCanvas.shapePoints[shape];
        // Points come as x, y pairs, so at least four values are needed for one segment; segment
        // seg joins point seg to point seg + 1.
        if (points.length >= 4) {
            int info = GameCanvas.shapeInfo[shape];
            // Contact mask with bit 0x8000 set and the low four bits of the shape info cleared.
            int mask = 0x8000 | info & ~0xf;
            int idx = seg << 1;
            int x1 = points[idx], y1 = points[1 + idx], x2 = points[2 + idx], y2 = points[3 + idx];
            int footY = mover.y;
            boolean canLand = false;
            int endY = 0;
            boolean endInBox = false;
            int bottom = 0;
            int left = this.hitBox[0];
            int right = this.hitBox[2];
            // Only a falling actor can land; the test line is then the hit box's bottom edge from
            // left to right.
            if (this.velocityY > 0) {
                footY = (bottom = this.hitBox[3]);
                canLand = true;
            }

            // (idx + idx + 2) >> 2 is seg again: seg 3 gives idx 6 and (6 + 6 + 2) >> 2 = 3.
            int angle = GameCanvas.shapeAngles[plat.params[7]][idx + idx + 2 >> 2] & GameCanvas.ANGLE_STEPS - 1;
            int wallMargin = 20;
            wallMargin = wallMargin * GameCanvas.ANGLE_STEPS / 360;

            // near-vertical segments are walls, not floors
            if (angle > GameCanvas.quarterTurn - wallMargin && angle < GameCanvas.quarterTurn + wallMargin) {
                canLand = false;
            } else if ((angle > GameCanvas.threeQuarterTurn - wallMargin && angle < GameCanvas.threeQuarterTurn + wallMargin)) {
                canLand = false;
            }

            // Shape info bit 0x100 rules out landing on the whole shape.
            if ((info & 0x100) != 0) {
                canLand = false;
            }
            if (canLand
                    && (GameCanvas.intersectSegments(x1 + plat.x, y1 + plat.y, x2 + plat.x, y2 + plat.y,
                    left, footY, right, bottom) == 1)) {
                // The actor lands only when an end of the segment lies inside its hit box, and the
                // first end is tried before the second.
                if (pointInBox(x1 + plat.x, y1 + plat.y, hitBox)) {
                    endY = y1 + plat.y;
                    endInBox = true;
                } else if (pointInBox(x2 + plat.x, y2 + plat.y, hitBox)) {
                    endY = y2 + plat.y;
                    endInBox = true;
                }
                if (endInBox) {
                    int slopeMask = mask | 8;
                    int contactResult = mover.actOn(plat, 5, slopeMask, x2 - x1, y2 - y1, true);
                    // Shifts the vertical move so the feet meet the end point, then refreshes the
                    // hit box.
                    this.velocityY += endY - footY;
                    refreshBox();
                    // A contact result of 5 leaves the support unchanged.
                    if (contactResult != 5) {
                        mover.setSupport(plat.id, slopeMask, seg);
                    }
                }
            }
        }
        return isOn;
    }

    /**
     * kind 10 handles markers while a state runs, and value often matches the state number; kind
     * 18 handles values that end a state; kind 3 value 1 restores energy.
     */
    public final void onAnimEvent(int kind, int value) {
        if (kind == 10) {
            switch (value) {
                case 1:
                    // Starts movement along the ground angle at the walk speed.
                    setSpeedAtAngle(facingValue(paused ? Metrics.PLAYER_SLOW_WALK_SPEED : Metrics.PLAYER_WALK_SPEED), groundAngle);
                    break;
                case 2:
                    speedY = Metrics.PLAYER_JUMP_SPEED;
                    // stunTimer 0 still counts as locked, so the next updateAirControl call only
                    // lowers it and skips air control for that call.
                    stunTimer = 0;
                    break;

                case 20:
                    GameCanvas.playSound(-1);
                    break;

                case 108:
                case 113:
                case 115:
                case 117:
                    // -1 marks that no key chose a direction; only then does the code look for a
                    // target to aim at.
                    aimAngle = -1;
                    chooseAimAngle(value == 108);
                    if (aimAngle == -1) {
                        if (state == 108) {
                            targetTypeMask = 1441243008262505232L;
                            targetTypeMaskHigh = 0L;
                        } else {
                            targetTypeMask = 1441242457432916752L;
                            targetTypeMaskHigh = 0L;
                        }
                        homingTarget = findNearestTarget();
                        if (homingTarget != null) {
                            // A type-30 target with params[7] of 0 is not turned toward, so
                            // aimAngle stays -1 into the sector calculation.
                            if (!(homingTarget.type == 30 && homingTarget.params[7] == 0)) {
                                faceTowards(homingTarget);

                                if (state == 108) {
                                    // The quick attack aims between the midpoints of both hit
                                    // boxes vertically; the charged attacks aim from the top of
                                    // this actor's box.
                                    int angle = GameCanvas.atan2Fixed(homingTarget.x - x, (hitBox[1] + hitBox[3] - (homingTarget.hitBox[1]
                                            + homingTarget.hitBox[3])) >> 1);
                                    // Turns an angle from 256 steps into degrees; for example, 64
                                    // becomes 90.
                                    aimAngle = (angle * 360) >> 8;
                                } else {
                                    int angle = GameCanvas.atan2Fixed(homingTarget.x - x, hitBox[1] - ((homingTarget.hitBox[1] + homingTarget.hitBox[3]) >> 1));
                                    aimAngle = (angle * 360) >> 8;
                                }
                            }
                        } else {
                            // With no target the shot goes straight right.
                            aimAngle = 0;
                        }
                    } else if (value == 113 || value == 115 || value == 117) {
                        targetTypeMask = 1441242457432916752L;
                        targetTypeMaskHigh = 0L;
                        chooseAimAngle(false);
                        homingTarget = findNearestVisible();
                    }
                    // Folds the angle into five vertical bands, 0 up to 4 down, the same for left
                    // and right. For example, 90 gives (|180 - 180| + 22) / 45 = 0, 0 and 180 give
                    // 2, 270 gives 4, and -1 also gives 2.
                    aimSector = (Math.abs(180 - (aimAngle + 90) % 360) + (360 / 16)) / (360 / 8);
                    // A charge with bombs left fires one bomb, using animation 2 with no target or
                    // the aim band otherwise, and forces a full redraw.
                    if (isCharging() && bombs > 0) {
                        GameCanvas.playSound(-1);
                        bombBlast = GameCanvas.createObject(61, 12, x, y);
                        if (homingTarget == null) {
                            bombBlast.cursor.setAnimation(2, 1);
                        } else {
                            int frame = aimSector + (isFacingLeft() ? 0 : 0);
                            bombBlast.cursor.setAnimation(frame, 1);
                        }
                        bombBlast.setFacing(isFacingLeft());
                        bombs--;
                        GameCanvas.fullRedraw = true;
                    } else if (homingTarget != null) {
                        if (!isCharging()) {
                            GameCanvas.playSound(-1);
                        } else {
                            GameCanvas.playSound(-1);
                        }
                    } else if (homingTarget == null) {
                        if (isCharging()) {
                            GameCanvas.playSound(-1);
                        } else {
                            GameCanvas.playSound(-1);
                        }
                    }
                    break;
                // Moves y by the box top before the box changes.
                case 120:
                    clearMotion();
                    y += bounds[1];
                    break;
                case 121:
                    setFlags(256);
                    break;
                case 128:
                case 129:
                    clearFlags(1024);
                    break;
                case 130:
                    // Coming from 129, the actor is nudged forward before taking the thrown speed.
                    if (previousState == 129) {
                        x += facingValue(Metrics.PLAYER_THROWN_NUDGE);
                    }
                    speedX = facingValue(Metrics.PLAYER_THROWN_SPEED);
                    break;
                case 131:
                    clearFlags(4096);
                    break;
                case 132:
                    clearFlags(4096);
                    clearMotion();
                    speedY = Metrics.PLAYER_SWIM_UP_SPEED;
                    break;
                case 134:
                    clearFlags(1024);
                    break;
                case 135:
                    y += bounds[1];
                    clearFlags(1024);
                    break;
                case 137:
                    clearFlags(1024);
                    clearFlags(4096);
                    break;
            }
            // The hanging states use a box that hangs below y, from 0 to +PLAYER_TALL_HEIGHT.
            // Other states use a box that rises above y. Moving y down by PLAYER_TALL_HEIGHT on
            // leaving those states keeps the body where it was once initBounds() flips the box.
            boolean wasHanging = isBarHangState(previousState) || isCarrierHangState(previousState);
            if (wasHanging && !isHanging()) {
                y += Metrics.PLAYER_TALL_HEIGHT;
            }
            // All states except these moving ones start at rest.
            if (!(state == 2 || state == 3 || state == 110 || state == 111 || state == 112 || state == 132 || state == 133 || state == 130)) {
                clearMotion();
            }
            // Runs after the state's own event so the box matches it.
            initBounds();
        } else if (kind == 3) {
            switch (value) {
                case 1:
                    // Puts back the energy recorded at the start of the last think().
                    energy = lastEnergy;
                    animSet = Actor.loadAnimSet(0);
                    break;
            }
        } else if (kind == 18) {
            switch (value) {
                case 105:
                    gliding = false;
                    break;
                case 106:
                    // prepareQuery fills queryBox, which in state 106 is box 0 in world
                    // coordinates. The actor is set at its bottom centre with the exit speed.
                    owner = null;
                    prepareQuery();
                    x = (queryBox[0] + queryBox[2]) >> 1;
                    y = queryBox[3];
                    speedY = Metrics.PLAYER_SWING_EXIT_SPEED;
                    break;
                case 113:
                case 115:
                case 117:
                    // Ending a charge drops the homing target.
                    homingTarget = null;
                    break;
                case 121:
                    clearFlags(256);
                    break;
                case 130:
                    setFlags(1024);
                    // Moves the actor 4096 up and tries the move after flag 1024 is set again.
                    y -= 4096;
                    tryMove();
                    break;
                case 131:
                    // Returns to the position that event 30 recorded and attaches through the
                    // owner's data[0] and data[1].
                    x = savedX;
                    y = savedY;
                    attachTo(owner.data[0], owner.data[1]);
                    owner = null;
                    break;
                case 134:
                case 135:
                    setFlags(1024);
                    break;
                case 136:
                    // Queues game state 19 with the music stop pending, and sets flag 8.
                    GameCanvas.stopMusicPending = true;
                    GameCanvas.queueState(19);
                    setFlags(8);
                    break;
            }
        }
    }

    /**
     * Event 0 deals amount as damage from src; the other events change the state or set flags for
     * this frame. All events are ignored while the free-move mode is on.
     */
    public final void onEvent(Actor src, int event, int posX, int posY, int amount) {
        if (cheatMode) {
            return;
        }
        if (event == 0) {
            if (cheatInvincible) {
                return;
            }
            // State 106 ignores all damage.
            if (state == 106) {
                return;
            }
            if (src != null && src.type == 2) {
                // Type-2 attackers skip the normal checks. They hit only when no invulnerability
                // is running, and difficulty multiplies the damage; for example, difficulty 2 doubles
                // it.
                if (this.hitTimer < 0) {
                    setState(5);

                    GameCanvas.playSound(7);
                    if (GameCanvas.difficulty == 1) {
                        addEnergy(-amount);
                    } else {
                        addEnergy(-amount * GameCanvas.difficulty);
                    }
                    this.hitTimer = 1000;
                }
                return;
            }
            // A hit in state 138 frees the owner's own owner link, even when the hit is then
            // ignored.
            if (state == 138) {
                owner.owner = null;
            }
            // These sources clear the invulnerability first, so their hit always passes the check
            // below.
            if (src != null && (src.type == 41 || src.type == 38)) {
                this.hitTimer = -1;
            }
            // Hits are ignored in states 20 to 22 and during invulnerability, except in states 132
            // and 133 once hitTimer is below 500. For example, hitTimer 300 in 133 lets the hit
            // through, and it restarts at 1000.
            if ((this.state >= 20 && this.state <= 22) || this.hitTimer >= 0 && !((this.state == 132 || this.state == 133) && this.hitTimer < 500)) {
                return;
            }
            // While cinematics run, flag 0x40000000 blocks damage.
            if (GameCanvas.runningCinematics > 0) {
                if ((this.flags & 0x40000000) != 0) {
                    return;
                }
            }
            if (!(cheatInvincible)) {
                // Here the sound plays only on a bar or in the air; several reactions below play
                // it again.
                if (isBarHangState(state) || !hasSupport()) {
                    GameCanvas.playSound(7);
                }
                addEnergy(-amount);
            }
            this.hitTimer = 1000;
            // The reaction depends on the source type first, then on the current state and on
            // support.
            if (src != null && src.type == 8 && (state >= 119 && state <= 124 || state == 115 || state == 116)) {
                setState(125);
                GameCanvas.playSound(7);
            } else if (src != null && src.type == 32) {
                setState(127);
                GameCanvas.playSound(7);
            } else if (src != null && src.type == 38) {
                setFacing(true);
                setState(129);
                GameCanvas.playSound(7);
                setPosition(src.x, src.y);
                this.hitTimer = -1;
            } else if (src != null && src.type == 41) {
                setFacing(false);
                setState(128);
                GameCanvas.playSound(7);
                setPosition(src.x, src.y);
                this.hitTimer = -1;
            } else if (state == 138) {
                setState(5);
                GameCanvas.playSound(7);
            } else if (state == 130) {
                // the shapes back, as at the end of the throw
                onAnimEvent(18, 130);
                setState(5);
                GameCanvas.playSound(7);
            } else if (hasSupport()) {
                if (src == null) {
                    setState(5);
                    GameCanvas.playSound(7);
                } else if (src.type == 32) {
                    setState(127);
                    GameCanvas.playSound(7);
                } else {
                    // On support, a type-61 source showing frame 6 does damage without a state
                    // change.
                    if (src.type == 61 && src.cursor.frame == 6) {
                    } else {
                        setState(5);

                        GameCanvas.playSound(7);
                    }
                }
            } else if (state == 132 || state == 133) {
                // In 132 or 133, a type-58 source at or below the actor sets a new vertical speed.
                if (src != null && src.type == 58 && y <= src.y) {
                    setSpeedY(Metrics.PLAYER_SWIM_HIT_SPEED);
                }
            } else {
                GameCanvas.playSound(7);
            }
        } else if (event == 30) {
            // Grabbing works only when the actor is not rising and not standing on a type-29
            // object.
            if (state != 131 && speedY >= 0) {
                Actor.tempActor = GameCanvas.findObjectById(supportId);
                if (Actor.tempActor == null || Actor.tempActor.type != 29) {
                    setState(131);
                    // Centres on src's box horizontally and puts this actor's box top at src.y;
                    // with a top of -H, y becomes src.y + H.
                    x = src.x + ((src.bounds[0] + src.bounds[2]) >> 1);
                    y = src.y - bounds[1];
                    // The given position is kept for animation event 18/131 to restore.
                    savedX = posX;
                    savedY = posY;
                    owner = src;
                }
            }
        } else if (event == 34) {
            if (speedY >= 0) {
                alignTo(src, false, false);
                // The grabbed object is told with event 100, sent as GameCanvas.player rather
                // than this.
                setState(135);
                (owner = src).onEvent(GameCanvas.player, 100, 0, 0, 0);
            }
        } else if (event == 35) {
            owner = null;

            // amount doubles as the state to enter; 2 also gets the carrier jump speed.
            setState(amount);

            if (amount == 2) {
                setSpeedY(Metrics.PLAYER_CARRIER_JUMP_SPEED);
            }
        } else if (event == 36) {
            // Only the quick-attack states latch onto src and enter 106.
            if (state == 108 || state == 111) {
                owner = src;
                alignTo(src, false, false);
                setState(106);
            }
        } else if (event == 37) {
            setState(5);
            GameCanvas.playSound(7);
            // Knockback away from src, with an equal push speed and a push acceleration pointing
            // back toward zero. For example, when x <= src.x both speeds point left and the
            // acceleration points right.
            setSpeedX(x <= src.x ? -Metrics.PLAYER_KNOCKBACK_SPEED_X : Metrics.PLAYER_KNOCKBACK_SPEED_X);
            pushAccelX = (x <= src.x ? Metrics.PLAYER_PUSH_ACCEL : -Metrics.PLAYER_PUSH_ACCEL);
            pushSpeedX = (x <= src.x ? -Metrics.PLAYER_KNOCKBACK_SPEED_X : Metrics.PLAYER_KNOCKBACK_SPEED_X);
            setSpeedY(Metrics.PLAYER_KNOCKBACK_SPEED_Y);
        } else if (event == 31) {
            // Flags 32768, 65536 and 1048576 are cleared again by beforeMove, so these events have
            // to repeat every frame.
            setFlags(32768);
        } else if (event == 33) {
            setFlags(65536);

            // Keeps the lowest cap seen this frame; beforeMove() resets it.
            if (savedY > posY + Metrics.PLAYER_STAND_HEIGHT) {
                savedY = posY + Metrics.PLAYER_STAND_HEIGHT;
            }
        } else if (event == 38) {
            setFlags(1048576);
        } else if (event == 39) {
            setState(137);
        }
    }
    /**
     * cheatMode and cheatInvincible are static and shared; key 17 and key 16 toggle them in
     * think().
     */
    private static boolean cheatMode = false;
    public static boolean cheatInvincible = false;
    public static Actor nearestTarget = null;
    public static Actor fuelDrop;
    public static int fuelBonus;

    /**
     * Fills the shared static queryBox, creating it on first use. Attack states 106, 108 and 111
     * use box 0 in world coordinates. Other states take the view's top and bottom, and charging
     * also narrows it to the part of the view in front of the actor; outside charging, the left
     * and right edges are not written here.
     */
    final void prepareQuery() {
        if (Actor.queryBox == null) {
            Actor.queryBox = new int[4];
        }
        if (state == 108 || state == 111 || state == 106) {
            getBoxInto(0, Actor.queryBox);
            toWorld(Actor.queryBox);
        } else {
            if (isCharging()) {
                if (isFacingLeft()) {
                    queryBox[0] = GameCanvas.viewRect[0];
                    queryBox[2] = x;
                } else {
                    queryBox[0] = x;
                    queryBox[2] = GameCanvas.viewRect[2];
                }
            }
            queryBox[1] = GameCanvas.viewRect[1];
            queryBox[3] = GameCanvas.viewRect[3];
        }
    }

    /**
     * 125 is both a hurt state and a bar-hang state.
     */
    private static boolean isHurtState(int state) {
        return (state == 5
                || state == 126
                || state == 125
                || state == 127
                || state == 129
                || state == 128
                || state == 8);
    }

    /**
     * True for the hanging states, from a bar or a carrier, which use the box that hangs below y.
     */
    public final boolean isHanging() {
        return (isBarHangState(state)) || (isCarrierHangState(state));
    }

    /**
     * Carrier states: being carried (134, 135) and the carrier charge and release (117, 118).
     */
    private static boolean isCarrierHangState(int state) {
        return state == 134 || state == 135 || state == 117 || state == 118;
    }

    /**
     * Bar states 119 to 124, the bar charge and release (115, 116), and the bar hit state 125.
     */
    private static boolean isBarHangState(int state) {
        return state >= 119 && state <= 124
                || state == 115 || state == 116
                || state == 125;
    }

    public final boolean isHangingFromBar() {
        return isBarHangState(state);
    }

    /** What the charged attack needs: fuel or bombs left. */
    public final boolean hasWeapon() {
        return fuel > 0 || bombs > 0;
    }

    /**
     * Keeps val on slopes whose folded angle is at most quarterTurn and negates it otherwise, the
     * exact opposite of the facing test in think(), so the push goes the way the actor does not
     * face there.
     */
    private int signBySlope(int val) {
        return ((groundAngle + GameCanvas.fullTurn) % GameCanvas.halfTurn) <= GameCanvas.quarterTurn ? val : -val;
    }
}
