/**
 * Runs several enemy types as per-frame state machines, plus their reactions to hits and animation
 * events. When onAnimEvent gets kind 3, each instance copies its health, contact damage and kill
 * bonus from normalStats or hardStats, chosen by difficulty, and loads an animation set for its
 * type. update ticks timers, runs the branch for the instance's type and sub-state, and then
 * lowers cooldown by the frame delta. onEvent takes damage from event 0 only while cooldown is
 * negative, then picks a hurt sub-state or the death sub-state 20. The three methods share the
 * health, cooldown and counters fields.
 */
public final class MonsterAi
extends Actor {
	/**
	 * Current health. Filled from the stats table, lowered in onEvent, refilled by some types and
	 * set to 0 on the death path.
	 */
	private int health;
	/**
	 * The value that refills restore, as in the type 41 sub-state 5 branch and the type 26 and 38
	 * hit branches.
	 */
	private int maxHealth;
	/**
	 * Damage passed to strikeTarget when this monster touches its target.
	 */
	private int contactDamage;
	/**
	 * Shared timer. Damage is only taken while it is negative, and type 8 also needs it negative
	 * before it can strike.
	 */
	private int cooldown = -1;
	/**
	 * Added to levelResults[2] when the monster dies.
	 */
	private int killBonus;
	// Rows: {type, health, contact damage, kill bonus}; used when difficulty == 1
	private static short[][] normalStats = {
		{1, 100, 50, 0},
		{4, 50, 5, 50},
		{8, 90, 5, 100},
		{9, 1000, 5, 3000},
		{23, 50, 0, 0},
		{26, 300, 5, 150},
		{25, 50, 5, 100},
		{28, 300, 5, 0},
		{32, 900, 5, 10000},
		{37, 10, 5, 50},
		{38, 300, 5, 150},
		{41, 300, 5, 150},
		{44, 100, 0, 8000},
		{46, 10, 0, 0}
	};
	// Same layout as normalStats; used for any other difficulty value
	private static short[][] hardStats = {
		{1, 100, 50, 0},
		{4, 50, 10, 50},
		{8, 110, 10, 100},
		{9, 2500, 10, 3000},
		{23, 90, 0, 0},
		{26, 300, 10, 150},
		{25, 70, 10, 100},
		{28, 300, 10, 0},
		{32, 900, 10, 10000},
		{37, 10, 10, 50},
		{38, 300, 10, 150},
		{41, 300, 10, 150},
		{44, 100, 0, 8000},
		{46, 10, 0, 0}
	};

	/**
	 * Builds a monster, passes the type and params to init, and returns it as a plain Actor.
	 */
	public static Actor create(int type, short[] params) {
		MonsterAi a = new MonsterAi();
		a.init(type, params);
		return a;
	}

	/**
	 * Timers are ticked before any type logic. Types that have a stats row but no case below (1,
	 * 28, 44, 46) get only the timer tick and the cooldown decrease.
	 */
	public final void update() {
		Actor rock;
		this.tickTimers();
		switch (this.type) {
			case 4: {
				this.setSpeedAtAngle(this.speed, this.angle);
				targetTypeMask = 2L;
				// struckPlayer is a static shared by every actor. Clearing it first keeps another
				// actor's hit from being read as this one's.
				Actor.struckPlayer = null;
				// The struck player is searched only in sub-states 0, 1, 12 and 150. In the others
				// it stays null for this frame.
				if (this.state == 0 || this.state == 1 || this.state == 150 || this.state == 12) {
					Actor.struckPlayer = this.strikeTarget(this.contactDamage);
				}
				switch (this.state) {
					case 0: {
						this.lookForPlayer();
						if (Actor.canSeePlayer()) {
							this.setState(1);
						} else if (this.x > (this.params[2] << 8) + Metrics.TYPE4_PATROL_RANGE) {
							this.setFacing(true);
						} else if (this.x < (this.params[2] << 8) - Metrics.TYPE4_PATROL_RANGE) {
							this.setFacing(false);
						}
						// speedX is recomputed from facing on every frame, so a facing flip takes
						// effect in the same frame.
						this.speedX = this.facingValue(Metrics.TYPE4_PATROL_SPEED);
						break;
					}
					case 1: {
						this.faceTowards(GameCanvas.player);
						// Within attack range the monster enters sub-state 152. onAnimEvent kind
						// 18 value 152 then bends its angle toward a quarter turn.
						if (this.isPlayerInRange(Metrics.TYPE4_ATTACK_RANGE)) {
							this.setState(152);
						}
						break;
					}
					case 12: {
						// Sub-states 150 and 12 form a pair. Sub-state 150 waits until y reaches
						// the player's hitBox bottom minus TYPE4_S150_HEIGHT. Sub-state 12 then
						// waits until y is back above the bottom minus TYPE4_S12_HEIGHT before
						// returning to chase in sub-state 1.
						if (this.y >= GameCanvas.player.hitBox[3] - Metrics.TYPE4_S12_HEIGHT) break;
						this.setState(1);
						break;
					}
					case 150: {
						if (this.y < GameCanvas.player.hitBox[3] - Metrics.TYPE4_S150_HEIGHT) break;
						this.setState(12);
						break;
					}
					case 151: {
						// Sub-state 151 pins the monster to the player's x and stored lastPos[1]
						// on every frame, and copies the player's facing.
						this.setFacing(GameCanvas.player.isFacingLeft());
						this.x = GameCanvas.player.x;
						this.y = GameCanvas.player.lastPos[1];
						break;
					}
					case 153: {
						// Sub-state 153 waits for its animation to finish, then enters -2, the
						// same final state the other types enter after death.
						if (!this.cursor.isDone()) break;
						this.setState(-2);
					}
				}
				break;
			}
			case 8: {
				this.setSpeedAtAngle(this.speed, this.angle);
				targetTypeMask = 2L;
				Actor.struckPlayer = null;
				// Type 8 strikes only while cooldown is negative, and then either in chase
				// sub-state 1 while the player is not hanging from a bar, or in sub-state 172.
				if ((this.state == 1 && !GameCanvas.player.isHangingFromBar() || this.state == 172) && this.cooldown < 0) {
					Actor.struckPlayer = this.strikeTarget(this.contactDamage);
				}
				switch (this.state) {
					case 0: {
						if (!GameCanvas.overlapsView(this.hitBox)) break;
						this.setState(1);
						break;
					}
					case 1: {
						this.speedX = this.facingValue(Metrics.TYPE8_CHASE_SPEED);
						this.faceTowards(GameCanvas.player);
						// A hit this frame, or the player in range, selects sub-state 172. The
						// zone checks below still run afterwards and can replace it with 12 in the
						// same frame.
						if (Actor.struckPlayer != null || this.isPlayerInRange(Metrics.TYPE8_ATTACK_RANGE)) {
							this.setState(172);
						}
						// Shift binds looser than +, so the sum is shifted as a whole. For
						// example, params 10 and 5 give 15 << 8 = 3840 in position units.
						if (this.velocityX < 0 && this.x + this.velocityX < this.params[2] + this.params[7] << 8) {
							this.setState(12);
							break;
						}
						// The right edge of the patrol zone is params[2] + params[7] + params[9],
						// shifted into position units. Moving past either edge parks the monster
						// in sub-state 12.
						if (this.velocityX <= 0 || this.x + this.velocityX <= this.params[2] + this.params[7] + this.params[9] << 8) break;
						this.setState(12);
						break;
					}
					case 5: {
						this.speedX = 0;
						break;
					}
					case 12: {
						this.speedX = 0;
						// Sub-state 12 waits until the player's x lies strictly inside the zone.
						// For example, params 10, 5 and 20 give a zone from 3840 to 8960, and a
						// player at 5000 resumes the chase.
						if (GameCanvas.player.x <= this.params[2] + this.params[7] << 8 || GameCanvas.player.x >= this.params[2] + this.params[7] + this.params[9] << 8) break;
						this.setState(1);
						break;
					}
					case 170: {
						this.alignTo(GameCanvas.player, true, false);
						break;
					}
					case 172: {
						// The grab sub-state 170 starts only when the strike landed while the
						// player hangs from a bar in player state 125. Sub-state 170 then
						// re-aligns to the player on every frame.
						if (Actor.struckPlayer == null || !GameCanvas.player.isHangingFromBar() || GameCanvas.player.state != 125) break;
						this.setState(170);
						this.alignTo(GameCanvas.player, true, false);
					}
				}
				break;
			}
			case 9: {
				targetTypeMask = 2L;
				// Unlike types 4 and 8, type 9 strikes on every frame with no sub-state or
				// cooldown check.
				Actor.struckPlayer = this.strikeTarget(this.contactDamage);
				// Touching the target while alive overrides every sub-state this frame, and the
				// player is hit with event 37.
				if (Actor.struckPlayer != null && this.health > 0) {
					this.setState(188);
					GameCanvas.player.onEvent(this, 37, 0, 0, 0);
					break;
				} else {
					switch (this.state) {
						case 0: {
							if (!this.hasSupport()) break;
							this.setState(12);
							break;
						}
						case 1: {
							// On reaching a wall, motion is cleared and walking speed is rebuilt
							// from the current facing.
							if (!this.isBlockedByWall()) break;
							this.clearMotion();
							this.speedX = this.facingValue(Metrics.TYPE9_WALK_SPEED);
							break;
						}
						case 185: {
							// The rock is thrown once per visit to sub-state 185. counters[1] goes
							// up after the throw, and onAnimEvent kind 10 value 185 sets it back
							// to 0.
							if (this.cursor.frame >= 6 && this.counters[1] == 0) {
								rock = GameCanvas.createObject(58, 5, 0, 0);
								rock.x = this.x + this.facingValue(Metrics.TYPE9_ROCK_DX);
								rock.y = this.y + Metrics.TYPE9_ROCK_DY;
								rock.speedX = this.facingValue(Metrics.TYPE9_ROCK_SPEED_X);
								rock.speedY = Metrics.TYPE9_ROCK_SPEED_Y;
								rock.cursor.setAnimation(4, -1);
								rock.refresh();
								rock.setFlags(1024);
								this.counters[1] = (short)(this.counters[1] + 1);
							}
							// counters[0] collects the damage taken by type 9, added in
							// onEvent. At 250 it resets and the monster changes sub-state.
							if (this.counters[0] < 250) break;
							this.counters[0] = 0;
							this.setState(1);
							break;
						}
						case 187: {
							if (this.counters[0] >= 250) {
								this.counters[0] = 0;
								this.setState(186);
							}
							// The screen shakes on the middle and last frames of the animation.
							// For example, a 12-frame animation shakes on frames 5 and 11.
							if (this.cursor.frame != (this.cursor.frames.frameCount(this.cursor.loopsDone) >> 1) - 1 && this.cursor.frame != this.cursor.frames.frameCount(this.cursor.loopsDone) - 1) break;
							GameCanvas.startShake(3, 0);
						}
					}
				}
				// A fuel drop is made only when fuel is 100 or less, none is pending
				// and reloadTimer has run out. This allows one pending drop at a time.
				if (DataBlock.fuel > 100 || DataBlock.fuelDrop != null || DataBlock.reloadTimer > 0) break;
				// The drop is placed on the monster's edge that faces the player: the left bound
				// when the player is to the left, otherwise the right bound.
				DataBlock.fuelDrop = GameCanvas.createFuelPickup(this.x + (GameCanvas.player.x < this.x ? this.bounds[0] : this.bounds[2]), GameCanvas.viewRect[1], 3);
				break;
			}
			case 23: {
				if (this.target == null) {
					// The linked object is looked up by the id in params[8] on the first update,
					// then kept in target.
					this.target = GameCanvas.findObjectById(this.params[8]);
				}
				if (this.target.state == 0) {
					// While the linked object is in state 0, this monster stays at full health in
					// sub-state 0. Sub-state is assigned directly here, without setState.
					this.health = this.maxHealth;
					this.state = 0;
					break;
				}
				// Only at zero health does this spawn the actor whose id is in params[7].
				if (this.health > 0) break;
				GameCanvas.spawnActor(this.params[7]);
				break;
			}
			case 25: {
				this.setSpeedAtAngle(this.speed, this.angle);
				switch (this.state) {
					case 0: 
					case 5: {
						this.lookForPlayer();
						if (!Actor.canSeePlayer()) break;
						this.setState(1);
						break;
					}
					case 1: {
						if (this.speed == 0) {
							// The speed == 0 test means the monster re-aims only after it has
							// fully stopped.
							this.faceTowards(GameCanvas.player);
							// Aim is taken only from a standstill, at the vertical middle of the
							// player's hitBox. The aim point is stored in whole pixels for the check
							// below.
							this.angle = GameCanvas.atan2Fixed(GameCanvas.player.x - this.x, (GameCanvas.player.hitBox[1] + GameCanvas.player.hitBox[3] >> 1) - this.y);
							this.counters[0] = (short)(GameCanvas.player.x >> 8);
							this.counters[1] = (short)(GameCanvas.player.hitBox[1] + GameCanvas.player.hitBox[3] >> 9);
						}
						// A product of at least zero means the stored aim point still lies ahead,
						// or level, in the direction of travel, so the monster speeds up;
						// otherwise it slows to 0 and re-aims. For example, an aim x to the right
						// with a positive speedX gives a non-negative product. The y test compares
						// the stored aim with the player's current middle, not with this monster's
						// y.
						if (GameCanvas.roundFixed((this.counters[0] << 8) - this.x) * this.speedX >= 0 && GameCanvas.roundFixed((this.counters[1] << 8) - (GameCanvas.player.hitBox[1] + GameCanvas.player.hitBox[3] >> 1)) * this.speedY >= 0) {
							this.speed += Metrics.TYPE25_ACCEL;
						} else if ((this.speed -= Metrics.TYPE25_DECEL) < 0) {
							this.speed = 0;
						}
						// Speed is capped at TYPE25_MAX_SPEED and, by the branch above, never goes
						// below 0.
						if (this.speed >= Metrics.TYPE25_MAX_SPEED) {
							this.speed = Metrics.TYPE25_MAX_SPEED;
						}
						targetTypeMask = 2L;
						// A strike starts the one-shot animation 0. When that animation ends, the
						// looping animation 1 takes over.
						if (this.strikeTarget(this.contactDamage) != null) {
							this.cursor.setAnimation(0, 1);
						}
						if (this.cursor.isDone()) {
							this.cursor.setAnimation(1, -1);
						}
						break;
					}
					case 20: {
						GameCanvas.playEffect(0, 4);
						// On death, a sound plays and an object is spawned at the centre of the
						// hitBox before sub-state -2.
						Actor.lastSpawned = GameCanvas.createObject(61, 11, this.hitBox[0] + this.hitBox[2] >> 1, this.hitBox[1] + this.hitBox[3] >> 1);
						Actor.lastSpawned.cursor.setAnimation(5, 1);
						this.setState(-2);
					}
				}
				break;
			}
			case 26: {
				switch (this.state) {
					case 0: {
						this.lookForPlayer();
						if (!Actor.canSeePlayer()) break;
						this.setState(1);
						break;
					}
					case 4: {
						if (this.target != null) break;
						// The throw happens only while target is null. playerBounds is reused as
						// scratch for box 0, and a box of zero width means there is nothing to
						// throw this frame. onAnimEvent kind 10 value 4 clears target so the next
						// visit to sub-state 4 can throw again.
						this.getBoxInto(0, Actor.playerBounds);
						if (Actor.playerBounds[0] == Actor.playerBounds[2]) break;
						// The box offsets are relative to this monster, so they are added to its x
						// and y.
						this.target = GameCanvas.createObject(61, 17, Actor.playerBounds[0] + this.x, Actor.playerBounds[1] + this.y);
						this.target.cursor.setAnimation(8, -1);
						this.target.setFacing(this.isFacingLeft());
						this.target.speedX = this.target.facingValue(Metrics.TYPE26_THROW_SPEED);
						// The thrown object's target points back at its thrower.
						this.target.target = this;
						this.target.refresh();
						break;
					}
					case 1: {
						this.lookForPlayer();
						// Moving left past the player's box or the view's left edge turns the
						// monster right, and the right side mirrors this. When the player has no
						// lives left, the turn enters throw sub-state 4 instead of walking on.
						if ((this.x < Actor.playerBounds[0] || this.x < GameCanvas.viewRect[0]) && this.speedX < 0) {
							this.setFacing(false);
							if (GameCanvas.player.lives <= 0) {
								this.setState(4);
								break;
							}
							this.speedX = this.facingValue(Metrics.TYPE26_WALK_SPEED);
							break;
						}
						if (this.x <= Actor.playerBounds[2] && this.x <= GameCanvas.viewRect[2] || this.speedX <= 0) {
							this.speedX = this.facingValue(Metrics.TYPE26_WALK_SPEED);
							break;
						}
						this.setFacing(true);
						if (GameCanvas.player.lives <= 0) {
							this.setState(4);
							break;
						}
						this.speedX = this.facingValue(Metrics.TYPE26_WALK_SPEED);
						break;
					}
					case 20: {
						GameCanvas.playEffect(0, 4);
						Actor.lastSpawned = GameCanvas.createObject(61, 11, this.hitBox[0] + this.hitBox[2] >> 1, this.hitBox[1] + this.hitBox[3] >> 1);
						Actor.lastSpawned.cursor.setAnimation(5, 1);
						// Besides the spark, death leaves two type 12 objects: one at the hitBox
						// centre with flags 4096 and 1024, and one at the monster's position with
						// a random velocity.
						Actor.lastSpawned = GameCanvas.createObject(12, 6, this.hitBox[0] + this.hitBox[2] >> 1, this.hitBox[1] + this.hitBox[3] >> 1);
						Actor.lastSpawned.cursor.setAnimation(4, -1);
						Actor.lastSpawned.refresh();
						Actor.lastSpawned.setFlags(4096);
						Actor.lastSpawned.setFlags(1024);
						Actor.lastSpawned = GameCanvas.createObject(12, 6, this.x, this.y);
						Actor.lastSpawned.cursor.setAnimation(1, -1);
						Actor.lastSpawned.refresh();
						Actor.lastSpawned.speedX = GameCanvas.randomRange(-Metrics.PICKUP_DROP_SPEED, Metrics.PICKUP_DROP_SPEED);
						Actor.lastSpawned.speedY = GameCanvas.randomRange(-Metrics.PICKUP_DROP_SPEED, Metrics.PICKUP_DROP_SPEED);
						this.setState(-2);
					}
				}
				break;
			}
			case 32: {
				// Type 32 strikes only in sub-states 3, 244, 245 and 4, and not while the player
				// is in state 127. A hit sends it to sub-state 246, where it follows the player's
				// centre.
				if (this.state == 3 || this.state == 244 || this.state == 245 || this.state == 4) {
					targetTypeMask = 2L;
					if (GameCanvas.player.state != 127 && this.strikeTarget(this.contactDamage) != null) {
						this.setState(246);
					}
				}
				switch (this.state) {
					case 0: {
						this.setState(12);
						break;
					}
					case 3: {
						if (this.hasSupport()) {
							this.setState(244);
							break;
						}
						if (!this.cursor.isDone()) break;
						this.setState(12);
						break;
					}
					case 5: {
						this.speedY = Metrics.TYPE32_HURT_RISE_SPEED;
						// Flag 8 is set on even frames and cleared on odd ones while the monster
						// is in the hurt sub-state.
						if (GameCanvas.frameCounter % 2 == 0) {
							this.setFlags(8);
						} else {
							this.clearFlags(8);
						}
						// Type 32 leaves only after its bottom bound rises above the top of the
						// view. It then either dies with its bonus or returns to sub-state 12 with
						// the spawn counters cleared.
						if (this.hitBox[3] <= GameCanvas.viewRect[1]) {
							this.cooldown = -1;
							if (this.health == 0) {
								GameCanvas.playSound(4);
								this.setState(-2);
								GameCanvas.levelResults[2] += this.killBonus;
							} else {
								this.setState(12);
								this.counters[0] = 0;
								this.counters[1] = 0;
							}
						}
						if (this.health > 0) {
							// Each side of the view spawns one walker 8192 units above the view's
							// bottom, heading inward and linked back through target. counters[0]
							// and counters[1] guard the two sides. Animation events 241 to 243
							// lower counters[0], which can allow the left spawn again.
							if (this.counters[0] <= 0 && this.timer > 500) {
								Actor.lastSpawned = GameCanvas.createWalker(GameCanvas.viewRect[0], GameCanvas.viewRect[3] - 8192, 1, 0, 3, 200, 0);
								Actor.lastSpawned.refresh();
								Actor.lastSpawned.setState(217);
								Actor.lastSpawned.target = this;
								this.counters[0] = 1;
							}
							if (this.counters[1] <= 0 && this.timer > 500) {
								Actor.lastSpawned = GameCanvas.createWalker(GameCanvas.viewRect[2], GameCanvas.viewRect[3] - 8192, -1, 0, 3, 200, 0);
								Actor.lastSpawned.refresh();
								Actor.lastSpawned.setState(217);
								Actor.lastSpawned.target = this;
								this.counters[1] = 1;
							}
						}
						break;
					}
					case 12: {
						// The monster is held at the view centre until timer reaches 3000.
						// Sub-state 4 then lets onAnimEvent kind 10 value 4 place it near the
						// player.
						if (this.timer >= 3000) {
							this.setState(4);
							break;
						}
						this.speedY = 0;
						this.setPosition(GameCanvas.viewRect[0] + GameCanvas.viewRect[2] >> 1, GameCanvas.viewRect[1] + GameCanvas.viewRect[3] >> 1);
						break;
					}
					case 20: {
						GameCanvas.playSound(4);
						this.setState(-2);
						break;
					}
					case 245: {
						if (!this.cursor.isDone()) break;
						this.setState(12);
						break;
					}
					case 246: {
						this.setPosition(GameCanvas.player.x, GameCanvas.player.hitBox[1] + GameCanvas.player.hitBox[3] >> 1);
					}
				}
				break;
			}
			case 37: {
				switch (this.state) {
					case 0: {
						// The angle turns 6 units per frame and wraps. Adding fullTurn keeps it
						// non-negative, so an angle of 2 becomes fullTurn - 4.
						this.angle = (this.angle - 6 + GameCanvas.fullTurn) % GameCanvas.fullTurn;
						this.setSpeedAtAngle(Metrics.TYPE37_CIRCLE_SPEED, this.angle);
						targetTypeMask = 2L;
						this.strikeTarget(this.contactDamage);
						break;
					}
					case 3: {
						if (!this.hasSupport()) break;
						this.setState(20);
						break;
					}
					case 5: {
						this.setState(20);
						break;
					}
					case 20: {
						// The sound is started on every frame that the monster stays in sub-state
						// 20.
						GameCanvas.playSound(8);
						// its death plays out; the end leaves the spark (onAnimEvent 18)
						if (!this.cursor.isDone()) break;
						this.setState(-2);
					}
				}
				break;
			}
			case 38: {
				switch (this.state) {
					case 0: {
						this.setState(1);
						break;
					}
					case 1: {
						this.lookForPlayer();
						// playerBounds, as read after lookForPlayer, serves as the pacing limits.
						// The monster turns left past the right edge and right past the left edge.
						if (this.x > Actor.playerBounds[2]) {
							this.setFacing(true);
						} else if (this.x < Actor.playerBounds[0]) {
							this.setFacing(false);
						}
						this.speedX = this.facingValue(Metrics.TYPE38_WALK_SPEED);
						targetTypeMask = 2L;
						if (this.strikeTarget(this.contactDamage) == null) break;
						this.setFacing(true);
						// onAnimEvent reacts to sub-state 249: kind 18 plays a sound and kind 10
						// stops horizontal motion.
						this.setState(249);
						break;
					}
					case 20: {
						this.setState(-2);
					}
				}
				break;
			}
			case 41: {
				switch (this.state) {
					case 0: {
						this.setState(12);
						break;
					}
					case 5: {
						// The hurt sub-state keeps type 41 at full health, so it cannot be worn
						// down while in it.
						this.health = this.maxHealth;
						break;
					}
					case 12: {
						targetTypeMask = 2L;
						// Soon after leaving sub-state 8 (timer 500 or less), or while the player
						// is hurt, type 41 does not strike.
						if ((this.previousState != 8 || this.timer > 500) && !GameCanvas.player.isHurt() && this.strikeTarget(this.contactDamage) != null) {
							this.setFacing(false);
							this.setState(4);
							break;
						}
						break;
					}
					case 20: {
						Actor.lastSpawned = GameCanvas.createObject(61, 11, this.x, this.hitBox[1] + this.hitBox[3] >> 1);
						Actor.lastSpawned.cursor.setAnimation(5, 1);
						Actor.lastSpawned.refresh();
						this.setState(-2);
					}
				}
				break;
			}
		}
		// Cooldown counts down by the frame delta on every update, whatever the state. It starts
		// at -1, and onEvent applies damage only while it is negative, so the 500 and 10000
		// values set elsewhere are windows in which the monster cannot be hurt.
		this.cooldown = this.cooldown - GameCanvas.frameDelta;
	}

	public final void onEvent(Actor source, int event, int posX, int posY, int damage) {
		hit : {
			// Only event 0 hits count. They also need the monster to be outside sub-states 20 to 22
			// and the cooldown to be negative; anything else is ignored.
			if (event != 4 && event != 7 && event == 0 && (this.state < 20 || this.state > 22) && this.cooldown < 0) {
				// The hit spark is made only for hits from the player, and never for type 25.
				if (source != null && source == GameCanvas.player && this.type != 25) {
					Actor.lastSpawned = GameCanvas.createObject(61, 11, this.hitBox[0] + this.hitBox[2] >> 1, this.hitBox[1] + this.hitBox[3] >> 1);
					Actor.lastSpawned.cursor.setAnimation(5, 1);
				}
				// If health is still positive, one of the type-specific hurt branches below runs;
				// otherwise control falls through to the death path after the labelled block.
				this.health -= damage;
				if (this.health > 0) {
					if (this.type == 9) {
						// counters[0] adds up the damage. For example, hits of 100, 100 and 50
						// reach the 250 that update checks in sub-states 185 and 187.
						this.counters[0] = (short)(this.counters[0] + damage);
						// The hop is applied only when the monster is not already moving
						// vertically.
						if (this.speedY == 0) {
							this.speedY = Metrics.TYPE9_HIT_HOP_SPEED;
						}
						if (this.state == 12) {
							this.setState(187);
						}
						this.cooldown = 500;
						break hit;
					}
					if (this.type == 26) {
						// Types 26 and 38 refill health on every hit, so damage alone never kills
						// them. Type 26 dies only when struck in sub-state 5 while the player has
						// a weapon.
						this.health = this.maxHealth;
						if (source.x < this.x) {
							this.setFacing(true);
						} else {
							this.setFacing(false);
						}
						this.speedX = 0;
						if (GameCanvas.player.hasWeapon()) {
							if (this.state == 5) {
								this.health = 0;
								this.setState(20);
							} else if (this.state != 18 && this.previousState != 18) {
								this.setState(3);
							} else {
								this.setState(18);
							}
						} else if (this.state != 4 && this.state != 5) {
							this.setState(5);
						}
						this.cooldown = 500;
						break hit;
					}
					if (this.type == 38) {
						this.health = this.maxHealth;
						if (source.x < this.x) {
							this.setFacing(true);
						} else {
							this.setFacing(false);
						}
						this.speedX = 0;
						if (GameCanvas.player.hasWeapon()) {
							this.setState(18);
							break hit;
						}
						this.setState(18);
						this.cooldown = 500;
						break hit;
					}
					if (this.type == 32) {
						this.setState(5);
						// The animation is chosen from the remaining hundreds of health. For
						// example, health 850 gives 20 - 8 = 12. The 10000 cooldown is set back to
						// -1 when the update exit in sub-state 5 fires.
						this.cursor.setAnimation(20 - this.health / 100, -1);
						this.cooldown = 10000;
						break hit;
					}
					// Every other surviving type goes to hurt sub-state 5 with a 500 cooldown.
					this.setState(5);
					this.cooldown = 500;
					break hit;
				}
				// Health is clamped to 0 so later checks such as health == 0 in type 32 hold.
				this.health = 0;
				// Type 9 too: the end of its state-20 animation leaves the exit.
				this.setState(20);
				// Type 37 plays sound 8 from its own sub-state 20 in update instead.
				if (this.type != 37) {
					GameCanvas.playSound(4);
				}
				// The kill bonus from the stats table is added to levelResults[2] on every kill path,
				// including the type 32 exit in update.
				GameCanvas.levelResults[2] += this.killBonus;
			}
		}
	}

	/**
	 * Handles animation events by kind: 18 for spawns and one-shot effects, 10 for speed, facing
	 * and flag changes, and 3 for loading stats. Each kind returns once handled.
	 */
	public final void onAnimEvent(int kind, int value) {
		if (kind == 18) {
			switch (value) {
				case 20: {
					if (this.type == 9) {
						// When type 9's death animation ends, an object of type 5 is created at
						// the view centre and the visible set is marked dirty.
						Actor.lastSpawned = GameCanvas.createObject(5, -1, GameCanvas.viewRect[0] + GameCanvas.viewRect[2] >> 1, GameCanvas.viewRect[1] + GameCanvas.viewRect[3] >> 1);
						GameCanvas.visibleDirty = true;
						break;
					}
					if (this.type != 37) break;
					Actor.lastSpawned = GameCanvas.createObject(61, 11, this.hitBox[0] + this.hitBox[2] >> 1, this.hitBox[1] + this.hitBox[3] >> 1);
					Actor.lastSpawned.cursor.setAnimation(5, 1);
					break;
				}
				case 2: 
				case 4: 
				case 163: {
					break;
				}
				case 152: {
					// This moves the angle halfway toward a quarter turn. For example, with angle
					// 10 and a quarter turn of 50, the result is 10 + (40 >> 1) = 30.
					this.angle += -(this.angle - GameCanvas.quarterTurn) >> 1;
					break;
				}
				case 177: {
					this.setFlags(8);
					break;
				}
				case 238: {
					this.setFlags(8);
					break;
				}
				case 249: {
					GameCanvas.playSound(4);
					break;
				}
				case 187: {
					// Once the animation is done, an object falls from a fixed offset relative to
					// the camera, at a random x spread around the player.
					if (!this.cursor.isDone()) break;
					Actor.lastSpawned = GameCanvas.createObject(58, 7, 0, 0);
					Actor.lastSpawned.x = GameCanvas.player.x + GameCanvas.randomRange(-Metrics.TYPE9_DROP_SPREAD_X, Metrics.TYPE9_DROP_SPREAD_X);
					Actor.lastSpawned.y = (GameCanvas.cameraY << 8) + Metrics.TYPE9_DROP_OFFSET_Y;
					Actor.lastSpawned.cursor.setAnimation(6, -1);
					Actor.lastSpawned.speedY = Metrics.TYPE9_DROP_SPEED_Y;
					Actor.lastSpawned.refresh();
				}
			}
			return;
		}
		if (kind == 10) {
			switch (value) {
				case 0: {
					break;
				}
				case 1: {
					if (this.type == 9) {
						this.speedX = this.facingValue(Metrics.TYPE9_WALK_SPEED);
						break;
					}
					if (this.type != 26) break;
					this.speedX = this.facingValue(Metrics.TYPE26_WALK_SPEED);
					break;
				}
				case 4: {
					if (this.type == 26) {
						this.speedX = 0;
						this.target = null;
						break;
					}
					if (this.type != 32) break;
					this.clearFlags(8);
					this.setFlags(1024);
					this.setFlags(4096);
					// Type 32 reappears at a random point within ScaledPos200C of the player
					// horizontally and up to TYPE32_APPEAR_SPREAD_Y above the top of the player's
					// hitBox, facing the player.
					this.setPosition(GameCanvas.randomRange(GameCanvas.player.x - Metrics.ScaledPos200C, GameCanvas.player.x + Metrics.ScaledPos200C), GameCanvas.randomRange(GameCanvas.player.hitBox[1] - Metrics.TYPE32_APPEAR_SPREAD_Y, GameCanvas.player.hitBox[1]));
					if (this.x > GameCanvas.player.x) {
						this.setFacing(true);
					} else {
						this.setFacing(false);
					}
					this.speedX = (GameCanvas.player.x - this.x) * 1000 / 1000;
					this.speedY = 0;
					break;
				}
				case 12: {
					if (this.type == 4) {
						this.angle = GameCanvas.threeQuarterTurn;
						break;
					}
					if (this.type != 32) break;
					this.setFlags(8);
					break;
				}
				case 20: {
					if (this.type == 8) {
						// Type 8 bursts into two sets of three debris pieces, using animations 5
						// and 4. Each piece gets a random sideways speed and a non-positive
						// vertical speed.
						int i = 0;
						while (i < 3) {
							Actor.lastSpawned = GameCanvas.createObject(61, 4, this.x, this.y);
							Actor.lastSpawned.cursor.setAnimation(5, -1);
							Actor.lastSpawned.refresh();
							Actor.lastSpawned.speedX = GameCanvas.randomRange(-Metrics.TYPE8_DEBRIS_SPEED_X, Metrics.TYPE8_DEBRIS_SPEED_X);
							Actor.lastSpawned.speedY = GameCanvas.randomRange(Metrics.TYPE8_DEBRIS_SPEED_Y, 0);
							Actor.lastSpawned.setFlags(4096);
							++i;
						}
						for (int i2 = 0; i2 < 3; ++i2) {
							Actor.lastSpawned = GameCanvas.createObject(61, 4, this.x, this.y);
							Actor.lastSpawned.cursor.setAnimation(4, -1);
							Actor.lastSpawned.refresh();
							Actor.lastSpawned.speedX = GameCanvas.randomRange(-Metrics.TYPE8_DEBRIS_SPEED_X, Metrics.TYPE8_DEBRIS_SPEED_X);
							Actor.lastSpawned.speedY = GameCanvas.randomRange(Metrics.TYPE8_DEBRIS_SPEED_Y, 0);
							Actor.lastSpawned.setFlags(4096);
						}
					}
					break;
				}
				case 5: {
					if (this.type == 8) {
						// The pickup drops only while the player's energy is below its maximum.
						if (GameCanvas.player.energy >= GameCanvas.player.maxEnergy) break;
						Actor.lastSpawned = GameCanvas.createObject(12, 6, this.x, this.y);
						Actor.lastSpawned.cursor.setAnimation(1, -1);
						Actor.lastSpawned.refresh();
						Actor.lastSpawned.speedX = GameCanvas.randomRange(-Metrics.PICKUP_DROP_SPEED, Metrics.PICKUP_DROP_SPEED);
						Actor.lastSpawned.speedY = GameCanvas.randomRange(-Metrics.PICKUP_DROP_SPEED, Metrics.PICKUP_DROP_SPEED);
						break;
					}
					if (this.type != 32) break;
					this.clearFlags(4096);
					this.clearFlags(1024);
					this.setFacing(false);
					this.speedX = 0;
					this.speedY = Metrics.TYPE32_HURT_RISE_SPEED;
					// This rounds health down to a whole hundred, e.g. 850 becomes 800, which
					// keeps the frame chosen in onEvent in step with health.
					this.health = this.health / 100 * 100;
					break;
				}
				case 237: {
					this.clearFlags(8);
					this.faceTowards(GameCanvas.player);
					// The y position comes from params[3] in position units, then 8192 is
					// subtracted.
					this.setPosition(GameCanvas.randomRange(GameCanvas.viewRect[0] + Metrics.MONSTER_S237_VIEW_INSET, GameCanvas.viewRect[2] - Metrics.MONSTER_S237_VIEW_INSET), this.params[3] << 8);
					this.y -= 8192;
					this.refresh();
					break;
				}
				case 153: {
					this.vibrate(225);
					break;
				}
				case 186: {
					this.faceTowards(GameCanvas.player);
					break;
				}
				case 210: {
					// The monster turns back within MONSTER_S210_EDGE_MARGIN of either map edge.
					// The map width is shifted into position units.
					if (this.x <= Metrics.MONSTER_S210_EDGE_MARGIN) {
						this.setFacing(false);
					} else if (this.x >= (GameCanvas.mapWidth << 8) - Metrics.MONSTER_S210_EDGE_MARGIN) {
						this.setFacing(true);
					}
					this.speedX = this.facingValue(Metrics.MONSTER_S210_SPEED);
					break;
				}
				case 178: {
					this.clearFlags(8);
					break;
				}
				case 204: 
				case 205: {
					this.accelY = 0;
					this.speedY = 0;
					break;
				}
				case 188: {
					this.speedX = 0;
					break;
				}
				case 243: 
				case 242: 
				case 241: {
					this.counters[0] = (short)(this.counters[0] - 1);
					break;
				}
				case 203: {
					// Unary minus binds before the shift, so the rise speed is halved with
					// rounding downward. For example, 5 gives -5 >> 1 = -3.
					this.speedY = -Metrics.MONSTER_S203_RISE_SPEED >> 1;
					break;
				}
				case 244: {
					this.speedY = Metrics.TYPE32_LEAP_OFF_SPEED;
					this.clearFlags(1024);
					this.clearFlags(4096);
					break;
				}
				case 249: {
					this.speedX = 0;
					break;
				}
				case 185: {
					this.counters[1] = 0;
					break;
				}
				case 199: 
				case 198: {
					this.setFacing(false);
					// The animation cursor's position is shifted by 8 into position units.
					this.setPosition(this.cursor.x << 8, this.cursor.y << 8);
				}
			}
			return;
		}
		if (kind == 3) {
			int i;
			// The row is found by matching column 0 to the type. A type with no row
			// keeps its previous health, contact damage and kill bonus. The rows are unique, so at most one
			// row applies.
			if (GameCanvas.difficulty == 1) {
				// The loop keeps scanning after a match. The code is the same for both tables;
				// only the numbers differ.
				for (i = 0; i < MonsterAi.normalStats.length; ++i) {
					if (MonsterAi.normalStats[i][0] != this.type) continue;
					this.health = MonsterAi.normalStats[i][1];
					this.maxHealth = MonsterAi.normalStats[i][1];
					this.contactDamage = MonsterAi.normalStats[i][2];
					this.killBonus = MonsterAi.normalStats[i][3];
				}
			} else {
				for (i = 0; i < MonsterAi.hardStats.length; ++i) {
					if (MonsterAi.hardStats[i][0] != this.type) continue;
					this.health = MonsterAi.hardStats[i][1];
					this.maxHealth = MonsterAi.hardStats[i][1];
					this.contactDamage = MonsterAi.hardStats[i][2];
					this.killBonus = MonsterAi.hardStats[i][3];
				}
			}
			// Sub-state is reset only after the params are loaded, so a respawn always starts from
			// sub-state 0 with full health.
			this.state = 0;
			// Types with no case here keep whatever animation set they already had.
			switch (this.type) {
				case 8: {
					this.animSet = Actor.loadAnimSet(2);
					break;
				}
				case 25: {
					this.animSet = Actor.loadAnimSet(12);
					break;
				}
				case 9: {
					this.animSet = Actor.loadAnimSet(3);
					break;
				}
				case 4: {
					this.animSet = Actor.loadAnimSet(1);
					break;
				}
				case 38: {
					this.animSet = Actor.loadAnimSet(16);
					break;
				}
				case 41: {
					this.animSet = Actor.loadAnimSet(17);
					break;
				}
				case 26: {
					this.animSet = Actor.loadAnimSet(11);
					break;
				}
				case 32: {
					this.animSet = Actor.loadAnimSet(13);
					break;
				}
				case 23: {
					this.animSet = Actor.loadAnimSet(9);
					break;
				}
				case 37: {
					this.animSet = Actor.loadAnimSet(18);
				}
			}
		}
	}
}
