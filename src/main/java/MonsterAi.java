public final class MonsterAi
extends Actor {
	private int health;
	private int maxHealth;
	private int range;
	private int cooldown = -1;
	private int killBonus;
	// Rows: {state, health, range, kill bonus}; used when difficulty == 1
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
	 * Builds the monster and runs init with the spawn id and parameters.
	 */
	public static Actor create(int id, short[] params) {
		MonsterAi a = new MonsterAi();
		a.init(id, params);
		return a;
	}

	public final void update() {
		Actor a;
		MonsterAi m;
		this.tickTimers();
		switch (this.type) {
			case 4: {
				m = this;
				this.setSpeedAtAngle(m.speed, m.angle);
				targetTypeMask = 2L;
				Actor.struckPlayer = null;
				// The struck player is searched only in sub-states 0, 1, 12 and 150. In the others
				// it stays null for this frame.
				if (m.state == 0 || m.state == 1 || m.state == 150 || m.state == 12) {
					Actor.struckPlayer = m.strikeTarget(m.range);
				}
				switch (m.state) {
					case 0: {
						m.lookForPlayer();
						if (Actor.canSeePlayer()) {
							m.setState(1);
						} else if (m.x > (m.params[2] << 8) + Metrics.TYPE4_PATROL_RANGE) {
							m.setFacing(true);
						} else if (m.x < (m.params[2] << 8) - Metrics.TYPE4_PATROL_RANGE) {
							m.setFacing(false);
						}
						m.speedX = m.facingValue(Metrics.TYPE4_PATROL_SPEED);
						break;
					}
					case 1: {
						m.faceTowards(GameCanvas.player);
						if (m.isPlayerInRange(Metrics.TYPE4_ATTACK_RANGE)) {
							m.setState(152);
						}
						break;
					}
					case 12: {
						if (m.y >= GameCanvas.player.hitBox[3] - Metrics.TYPE4_S12_HEIGHT) break;
						m.setState(1);
						break;
					}
					case 150: {
						if (m.y < GameCanvas.player.hitBox[3] - Metrics.TYPE4_S150_HEIGHT) break;
						m.setState(12);
						break;
					}
					case 151: {
						m.setFacing(GameCanvas.player.isFacingLeft());
						m.x = GameCanvas.player.x;
						m.y = GameCanvas.player.lastPos[1];
						break;
					}
					case 153: {
						if (!m.cursor.isDone()) break;
						m.setState(-2);
					}
				}
				break;
			}
			case 8: {
				m = this;
				this.setSpeedAtAngle(m.speed, m.angle);
				targetTypeMask = 2L;
				Actor.struckPlayer = null;
				// Targets are searched only while chasing and the player is not idle, or in
				// sub-state 172, and only once the cooldown is negative.
				if ((m.state == 1 && !GameCanvas.player.isCrouching() || m.state == 172) && m.cooldown < 0) {
					Actor.struckPlayer = m.strikeTarget(m.range);
				}
				switch (m.state) {
					case 0: {
						if (!GameCanvas.overlapsView(m.hitBox)) break;
						m.setState(1);
						break;
					}
					case 1: {
						this.speedX = this.facingValue(Metrics.TYPE8_CHASE_SPEED);
						m.faceTowards(GameCanvas.player);
						if (Actor.struckPlayer != null || m.isPlayerInRange(Metrics.TYPE8_ATTACK_RANGE)) {
							m.setState(172);
						}
						// Shift binds looser than +, so the sum is shifted as a whole. For
						// example, params 10 and 5 give 15 << 8 = 3840 in position units.
						if (m.velocityX < 0 && m.x + m.velocityX < m.params[2] + m.params[7] << 8) {
							m.setState(12);
							break;
						}
						// The right edge of the patrol zone is params[2] + params[7] + params[9],
						// shifted into position units. Moving past either edge parks the monster
						// in sub-state 12.
						if (m.velocityX <= 0 || m.x + m.velocityX <= m.params[2] + m.params[7] + m.params[9] << 8) break;
						m.setState(12);
						break;
					}
					case 5: {
						this.speedX = 0;
						break;
					}
					case 12: {
						this.speedX = 0;
						// The monster stays parked until the player's x lies strictly inside the
						// same zone.
						if (GameCanvas.player.x <= m.params[2] + m.params[7] << 8 || GameCanvas.player.x >= m.params[2] + m.params[7] + m.params[9] << 8) break;
						m.setState(1);
						break;
					}
					case 170: {
						m.alignTo(GameCanvas.player, true, false);
						break;
					}
					case 172: {
						if (Actor.struckPlayer == null || !GameCanvas.player.isCrouching() || GameCanvas.player.state != 125) break;
						m.setState(170);
						m.alignTo(GameCanvas.player, true, false);
					}
				}
				break;
			}
			case 9: {
				m = this;
				targetTypeMask = 2L;
				Actor.struckPlayer = m.strikeTarget(m.range);
				// Touching the target while alive overrides every sub-state this frame, and the
				// player is hit with type 37.
				if (Actor.struckPlayer != null && m.health > 0) {
					m.setState(188);
					GameCanvas.player.onEvent(m, 37, 0, 0, 0);
					break;
				} else {
					switch (m.state) {
						case 0: {
							if (!m.hasSupport()) break;
							m.setState(12);
							break;
						}
						case 1: {
							if (!m.isBlockedByWall()) break;
							m.clearMotion();
							m.speedX = m.facingValue(Metrics.TYPE9_WALK_SPEED);
							break;
						}
						case 185: {
							// counters[1] allows one spawned object per pass of this animation.
							// Event 185 clears it again.
							if (m.cursor.frame >= 6 && m.counters[1] == 0) {
								a = GameCanvas.createObject(58, 5, 0, 0);
								a.x = m.x + m.facingValue(Metrics.TYPE9_ROCK_DX);
								a.y = m.y + Metrics.TYPE9_ROCK_DY;
								a.speedX = m.facingValue(Metrics.TYPE9_ROCK_SPEED_X);
								a.speedY = Metrics.TYPE9_ROCK_SPEED_Y;
								a.cursor.setAnimation(4, -1);
								a.refresh();
								a.setFlags(1024);
								m.counters[1] = (short)(m.counters[1] + 1);
							}
							// counters[0] collects the damage taken in state 9, added in
							// onEvent. At 250 it resets and the monster changes sub-state.
							if (m.counters[0] < 250) break;
							m.counters[0] = 0;
							m.setState(1);
							break;
						}
						case 187: {
							if (m.counters[0] >= 250) {
								m.counters[0] = 0;
								m.setState(186);
							}
							// The screen shakes on the middle and last frames. With 8 frames, for
							// example, these are frames 3 and 7.
							if (m.cursor.frame != (m.cursor.frames.frameCount(m.cursor.loopsDone) >> 1) - 1 && m.cursor.frame != m.cursor.frames.frameCount(m.cursor.loopsDone) - 1) break;
							GameCanvas.startShake(3, 0);
						}
					}
				}
				// A new effect is queued only when timeLeft is 100 or less, no effect is pending
				// and lockTimer has run out. This allows one pending effect at a time.
				if (DataBlock.fuel > 100 || DataBlock.pendingEffect != null || DataBlock.reloadTimer > 0) break;
				// The effect is placed on the monster's edge that faces the player: the left bound
				// when the player is to the left, otherwise the right bound.
				DataBlock.pendingEffect = GameCanvas.createFuelPickup(m.x + (GameCanvas.player.x < m.x ? m.bounds[0] : m.bounds[2]), GameCanvas.viewRect[1], 3);
				break;
			}
			case 23: {
				m = this;
				// m.target is looked up once and kept. A sub-state of 0 on it restores full health
				// and holds this monster idle.
				if (m.target == null) {
					m.target = GameCanvas.findObjectById(m.params[8]);
				}
				if (m.target.state == 0) {
					m.health = m.maxHealth;
					m.state = 0;
					break;
				}
				// Only at zero health does this spawn the actor whose id is in params[7].
				if (m.health > 0) break;
				GameCanvas.spawnActor(m.params[7]);
				break;
			}
			case 25: {
				m = this;
				this.setSpeedAtAngle(m.speed, m.angle);
				switch (m.state) {
					case 0: 
					case 5: {
						m.lookForPlayer();
						if (!Actor.canSeePlayer()) break;
						m.setState(1);
						break;
					}
					case 1: {
						if (m.speed == 0) {
							m.faceTowards(GameCanvas.player);
							// Aim is taken only from a standstill, at the vertical middle of the
							// player's hitBox. The aim point is stored in whole pixels for the check
							// below.
							m.angle = GameCanvas.atan2Fixed(GameCanvas.player.x - m.x, (GameCanvas.player.hitBox[1] + GameCanvas.player.hitBox[3] >> 1) - m.y);
							m.counters[0] = (short)(GameCanvas.player.x >> 8);
							m.counters[1] = (short)(GameCanvas.player.hitBox[1] + GameCanvas.player.hitBox[3] >> 9);
						}
						// Speed grows while the monster still moves toward the aim point stored in
						// counters and the player has not crossed it. Otherwise speed decays
						// toward 0.
						if (GameCanvas.roundFixed((m.counters[0] << 8) - m.x) * m.speedX >= 0 && GameCanvas.roundFixed((m.counters[1] << 8) - (GameCanvas.player.hitBox[1] + GameCanvas.player.hitBox[3] >> 1)) * m.speedY >= 0) {
							m.speed += Metrics.TYPE25_ACCEL;
						} else if ((m.speed -= Metrics.TYPE25_DECEL) < 0) {
							m.speed = 0;
						}
						// Speed is capped at TYPE25_MAX_SPEED and, by the branch above, never goes
						// below 0.
						if (m.speed >= Metrics.TYPE25_MAX_SPEED) {
							m.speed = Metrics.TYPE25_MAX_SPEED;
						}
						targetTypeMask = 2L;
						if (m.strikeTarget(m.range) != null) {
							m.cursor.setAnimation(0, 1);
						}
						if (m.cursor.isDone()) {
							m.cursor.setAnimation(1, -1);
						}
						break;
					}
					case 20: {
						GameCanvas.playEffect(0, 4);
						Actor.lastSpawned = GameCanvas.createObject(61, 11, m.hitBox[0] + m.hitBox[2] >> 1, m.hitBox[1] + m.hitBox[3] >> 1);
						Actor.lastSpawned.cursor.setAnimation(5, 1);
						m.setState(-2);
					}
				}
				break;
			}
			case 26: {
				m = this;
				switch (m.state) {
					case 0: {
						m.lookForPlayer();
						if (!Actor.canSeePlayer()) break;
						m.setState(1);
						break;
					}
					case 4: {
						// Only one object is spawned while target is set. Event 4 clears target so
						// another can be made.
						if (m.target != null) break;
						m.getBoxInto(0, Actor.playerBounds);
						// A zero-width bounds box means there is no spawn box, so nothing is
						// created.
						if (Actor.playerBounds[0] == Actor.playerBounds[2]) break;
						m.target = GameCanvas.createObject(61, 17, Actor.playerBounds[0] + m.x, Actor.playerBounds[1] + m.y);
						m.target.cursor.setAnimation(8, -1);
						m.target.setFacing(m.isFacingLeft());
						m.target.speedX = m.target.facingValue(Metrics.TYPE26_THROW_SPEED);
						m.target.target = m;
						m.target.refresh();
						break;
					}
					case 1: {
						m.lookForPlayer();
						if ((m.x < Actor.playerBounds[0] || m.x < GameCanvas.viewRect[0]) && m.speedX < 0) {
							m.setFacing(false);
							// With no lives left the monster switches to sub-state 4 instead of
							// turning around.
							if (GameCanvas.player.lives <= 0) {
								m.setState(4);
								break;
							}
							m.speedX = m.facingValue(Metrics.TYPE26_WALK_SPEED);
							break;
						}
						if (m.x <= Actor.playerBounds[2] && m.x <= GameCanvas.viewRect[2] || m.speedX <= 0) {
							m.speedX = m.facingValue(Metrics.TYPE26_WALK_SPEED);
							break;
						}
						m.setFacing(true);
						if (GameCanvas.player.lives <= 0) {
							m.setState(4);
							break;
						}
						m.speedX = m.facingValue(Metrics.TYPE26_WALK_SPEED);
						break;
					}
					case 20: {
						GameCanvas.playEffect(0, 4);
						Actor.lastSpawned = GameCanvas.createObject(61, 11, m.hitBox[0] + m.hitBox[2] >> 1, m.hitBox[1] + m.hitBox[3] >> 1);
						Actor.lastSpawned.cursor.setAnimation(5, 1);
						Actor.lastSpawned = GameCanvas.createObject(12, 6, m.hitBox[0] + m.hitBox[2] >> 1, m.hitBox[1] + m.hitBox[3] >> 1);
						Actor.lastSpawned.cursor.setAnimation(4, -1);
						Actor.lastSpawned.refresh();
						Actor.lastSpawned.setFlags(4096);
						Actor.lastSpawned.setFlags(1024);
						Actor.lastSpawned = GameCanvas.createObject(12, 6, m.x, m.y);
						Actor.lastSpawned.cursor.setAnimation(1, -1);
						Actor.lastSpawned.refresh();
						Actor.lastSpawned.speedX = GameCanvas.randomRange(-Metrics.PICKUP_DROP_SPEED, Metrics.PICKUP_DROP_SPEED);
						Actor.lastSpawned.speedY = GameCanvas.randomRange(-Metrics.PICKUP_DROP_SPEED, Metrics.PICKUP_DROP_SPEED);
						m.setState(-2);
					}
				}
				break;
			}
			case 32: {
				m = this;
				if (m.state == 3 || m.state == 244 || m.state == 245 || m.state == 4) {
					targetTypeMask = 2L;
					if (GameCanvas.player.state != 127 && m.strikeTarget(m.range) != null) {
						m.setState(246);
					}
				}
				switch (m.state) {
					case 0: {
						m.setState(12);
						break;
					}
					case 3: {
						if (m.hasSupport()) {
							m.setState(244);
							break;
						}
						if (!m.cursor.isDone()) break;
						m.setState(12);
						break;
					}
					case 5: {
						m.speedY = Metrics.TYPE32_HURT_RISE_SPEED;
						// Flag 8 toggles every frame while rising, so it alternates on and off.
						if (GameCanvas.frameCounter % 2 == 0) {
							m.setFlags(8);
						} else {
							m.clearFlags(8);
						}
						// State 32 leaves only after its bottom bound rises above the top of the
						// view. It then either dies with its bonus or returns to sub-state 12 with
						// the spawn counters cleared.
						if (m.hitBox[3] <= GameCanvas.viewRect[1]) {
							m.cooldown = -1;
							if (m.health == 0) {
								GameCanvas.playSound(4);
								m.setState(-2);
								GameCanvas.levelResults[2] += m.killBonus;
							} else {
								m.setState(12);
								m.counters[0] = 0;
								m.counters[1] = 0;
							}
						}
						if (m.health > 0) {
							// At most one object is spawned from each side of the view.
							// counters[0] and counters[1] mark that a side has been used, and
							// nothing spawns before the timer passes 500.
							if (m.counters[0] <= 0 && m.timer > 500) {
								Actor.lastSpawned = GameCanvas.createWalker(GameCanvas.viewRect[0], GameCanvas.viewRect[3] - 8192, 1, 0, 3, 200, 0);
								Actor.lastSpawned.refresh();
								Actor.lastSpawned.setState(217);
								Actor.lastSpawned.target = m;
								m.counters[0] = 1;
							}
							if (m.counters[1] <= 0 && m.timer > 500) {
								Actor.lastSpawned = GameCanvas.createWalker(GameCanvas.viewRect[2], GameCanvas.viewRect[3] - 8192, -1, 0, 3, 200, 0);
								Actor.lastSpawned.refresh();
								Actor.lastSpawned.setState(217);
								Actor.lastSpawned.target = m;
								m.counters[1] = 1;
							}
						}
						break;
					}
					case 12: {
						// After 3000 timer units in sub-state 12 the monster goes to sub-state 4.
						// Until then it is pinned to the centre of the view.
						if (m.timer >= 3000) {
							m.setState(4);
							break;
						}
						m.speedY = 0;
						m.setPosition(GameCanvas.viewRect[0] + GameCanvas.viewRect[2] >> 1, GameCanvas.viewRect[1] + GameCanvas.viewRect[3] >> 1);
						break;
					}
					case 20: {
						GameCanvas.playSound(4);
						m.setState(-2);
						break;
					}
					case 245: {
						if (!m.cursor.isDone()) break;
						m.setState(12);
						break;
					}
					case 246: {
						m.setPosition(GameCanvas.player.x, GameCanvas.player.hitBox[1] + GameCanvas.player.hitBox[3] >> 1);
					}
				}
				break;
			}
			case 37: {
				m = this;
				switch (m.state) {
					case 0: {
						// The angle turns 6 units per frame. Adding fullTurn before the modulo
						// keeps the operand non-negative, so an angle of 2 wraps to fullTurn - 4
						// instead of going negative.
						m.angle = (m.angle - 6 + GameCanvas.fullTurn) % GameCanvas.fullTurn;
						m.setSpeedAtAngle(Metrics.TYPE37_CIRCLE_SPEED, m.angle);
						targetTypeMask = 2L;
						m.strikeTarget(m.range);
						break;
					}
					case 3: {
						if (!m.hasSupport()) break;
						m.setState(20);
						break;
					}
					case 5: {
						m.setState(20);
						break;
					}
					case 20: {
						GameCanvas.playSound(8);
						// its death plays out; the end leaves the spark (onAnimEvent 18)
						if (!m.cursor.isDone()) break;
						m.setState(-2);
					}
				}
				break;
			}
			case 38: {
				m = this;
				switch (m.state) {
					case 0: {
						m.setState(1);
						break;
					}
					case 1: {
						m.lookForPlayer();
						if (m.x > Actor.playerBounds[2]) {
							m.setFacing(true);
						} else if (m.x < Actor.playerBounds[0]) {
							m.setFacing(false);
						}
						m.speedX = m.facingValue(Metrics.TYPE38_WALK_SPEED);
						targetTypeMask = 2L;
						if (m.strikeTarget(m.range) == null) break;
						m.setFacing(true);
						m.setState(249);
						break;
					}
					case 20: {
						m.setState(-2);
					}
				}
				break;
			}
			case 41: {
				m = this;
				switch (m.state) {
					case 0: {
						m.setState(12);
						break;
					}
					case 5: {
						m.health = m.maxHealth;
						break;
					}
					case 12: {
						targetTypeMask = 2L;
						// After sub-state 8 the monster waits until the timer passes 500 before it
						// can retarget. It never retargets while the player is stunned.
						if ((m.previousState != 8 || m.timer > 500) && !GameCanvas.player.isHurt() && m.strikeTarget(m.range) != null) {
							m.setFacing(false);
							m.setState(4);
							break;
						}
						break;
					}
					case 20: {
						Actor.lastSpawned = GameCanvas.createObject(61, 11, m.x, m.hitBox[1] + m.hitBox[3] >> 1);
						Actor.lastSpawned.cursor.setAnimation(5, 1);
						Actor.lastSpawned.refresh();
						m.setState(-2);
					}
				}
				break;
			}
		}
		// Cooldown counts down by the frame delta on every update, whatever the state. It starts
		// at -1, and onEvent applies damage only while it is negative, so the 500 and 10000
		// values set elsewhere are windows in which the monster cannot be hurt.
		this.cooldown = (int)(this.cooldown - GameCanvas.frameDelta);
	}

	public final void onEvent(Actor source, int type, int animVal, int soundVal, int damage) {
		MonsterAi m;
		MonsterAi m2;
		block37 : {
			// Only type 0 hits count. They also need the monster to be outside sub-states 20 to 22
			// and the cooldown to be negative; anything else is ignored.
			if (type != 4 && type != 7 && type == 0 && (this.state < 20 || this.state > 22) && this.cooldown < 0) {
				if (source != null && source == GameCanvas.player && this.type != 25) {
					Actor.lastSpawned = GameCanvas.createObject(61, 11, this.hitBox[0] + this.hitBox[2] >> 1, this.hitBox[1] + this.hitBox[3] >> 1);
					Actor.lastSpawned.cursor.setAnimation(5, 1);
				}
				m2 = this;
				m2.health -= damage;
				if (m2.health > 0) {
					if (this.type == 9) {
						this.counters[0] = (short)(this.counters[0] + damage);
						if (this.speedY == 0) {
							this.speedY = Metrics.TYPE9_HIT_HOP_SPEED;
						}
						if (this.state == 12) {
							this.setState(187);
						}
						this.cooldown = 500;
						break block37;
					}
					if (this.type == 26) {
						// States 26 and 38 refill health on every hit, so damage alone never kills
						// them. State 26 dies only when struck in sub-state 5 while the player has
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
							} else if (m2.state != 18 && m2.previousState != 18) {
								this.setState(3);
							} else {
								this.setState(18);
							}
						} else if (this.state != 4 && this.state != 5) {
							this.setState(5);
						}
						this.cooldown = 500;
						break block37;
					}
					if (this.type == 38) {
						this.health = this.maxHealth;
						if (source.x < m2.x) {
							this.setFacing(true);
						} else {
							this.setFacing(false);
						}
						m2.speedX = 0;
						if (GameCanvas.player.hasWeapon()) {
							// With a weapon no cooldown is set, so the next hit can land at once.
							this.setState(18);
							break block37;
						}
						this.setState(18);
						this.cooldown = 500;
						break block37;
					}
					if (this.type == 32) {
						this.setState(5);
						// The hurt frame comes from the remaining hundreds of health. For example,
						// 850 health gives 20 - 8 = frame 12, so the frame rises as health drops.
						this.cursor.setAnimation(20 - this.health / 100, -1);
						this.cooldown = 10000;
						break block37;
					}
					this.setState(5);
					this.cooldown = 500;
					break block37;
				}
				m = this;
				// Health is clamped to 0 so later checks such as health == 0 in state 32 hold.
				m.health = 0;
				// Type 9 too: the end of its state-20 animation leaves the exit.
				this.setState(20);
				if (this.type != 37) {
					GameCanvas.playSound(4);
				}
				// The kill bonus from the stats table is added to levelResults[2] on every kill path,
				// including the state 32 exit in update.
				GameCanvas.levelResults[2] += m.killBonus;
			}
		}
	}

	public final void onAnimEvent(int source, int payload) {
		if (source == 18) {
			switch (payload) {
				case 20: {
					if (this.type == 9) {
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
					// This moves the angle halfway toward quarterTurn on each event. For example,
					// with quarterTurn 90 an angle of 10 becomes 50, then 70.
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
		if (source == 10) {
			switch (payload) {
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
					this.setPosition(GameCanvas.randomRange(GameCanvas.player.x - Metrics.ScaledPos200C, GameCanvas.player.x + Metrics.ScaledPos200C), GameCanvas.randomRange(GameCanvas.player.hitBox[1] - Metrics.TYPE32_APPEAR_SPREAD_Y, GameCanvas.player.hitBox[1]));
					if (this.x > GameCanvas.player.x) {
						this.setFacing(true);
					} else {
						this.setFacing(false);
					}
					// Horizontal speed equals the x distance to the player, so farther spawns move
					// faster.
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
					this.setPosition(this.cursor.x << 8, this.cursor.y << 8);
				}
			}
			return;
		}
		if (source == 3) {
			int i;
			// The row is found by matching column 0 to the current state. A state with no row
			// keeps its previous health, range and kill bonus. The rows are unique, so at most one
			// row applies.
			if (GameCanvas.difficulty == 1) {
				for (i = 0; i < MonsterAi.normalStats.length; ++i) {
					if (MonsterAi.normalStats[i][0] != this.type) continue;
					this.health = MonsterAi.normalStats[i][1];
					this.maxHealth = MonsterAi.normalStats[i][1];
					this.range = MonsterAi.normalStats[i][2];
					this.killBonus = MonsterAi.normalStats[i][3];
				}
			} else {
				for (i = 0; i < MonsterAi.hardStats.length; ++i) {
					if (MonsterAi.hardStats[i][0] != this.type) continue;
					this.health = MonsterAi.hardStats[i][1];
					this.maxHealth = MonsterAi.hardStats[i][1];
					this.range = MonsterAi.hardStats[i][2];
					this.killBonus = MonsterAi.hardStats[i][3];
				}
			}
			// Sub-state is reset only after the params are loaded, so a respawn always starts from
			// sub-state 0 with full health.
			this.state = 0;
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
