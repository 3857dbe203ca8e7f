/**
 * Actor driven by a state number. kickX and kickY, collided and hitPoints are static, so every
 * instance shares them.
 */
public final class ActorSprite extends Actor implements Tables
{
	private int moveSpeed;
	private int phase;
	private int angle;
	static boolean collided;
	static int kickX, kickY;// post collision variables
	static int timer = 0;
	static int countdown;
	static int maxCountdown;
	private static int hitPoints;

	private static int frameTimer, frameIndex;

	public static Actor create(int type, short[] shapes)
	{

		ActorSprite newActor = new ActorSprite();
		newActor.init(type, shapes);

		return newActor;
	}// end create(int type, short[] shapes)

	@Override
	public final void update()
	{
		// moveSpeed is cleared every frame and only set while key 5 is down; drawAnimFrame uses it
		// to choose between the walking and standing frames.
		timer = 0;
		moveSpeed = 0;
		tickTimers();

		switch (this.state) {
		// --------------------- 0 ----------------------------
		case 0:
			setState(141);
			hitPoints = 20;
			phase = GameCanvas.threeQuarterTurn;

			break;
		// --------------------- 141 --------------------------
		case 141:
			// Stays in state 141 until its box overlaps the player; it then takes over as the active
			// NPC with 20 hit points and 30000 on the countdown.
			if (Actor.boxesOverlap(GameCanvas.player.worldBox(GameCanvas.player.bounds), worldBox(bounds))) {
				GameCanvas.player.onEvent(this, 39, 0, 0, 0);
				GameCanvas.player.setPosition(x, y);
				setState(142);
				setFlags(1024);
				countdown = maxCountdown = 30000;
				hitPoints = 20;
				phase = GameCanvas.threeQuarterTurn;
				GameCanvas.countdownShown = true;
				GameCanvas.vehicle = this;
			}

			break;
		// --------------------- 142 --------------------------
		case 142:
			// collided and kick are set by resolveCollision during the previous frame's collision
			// pass and cleared at the end of update.
			if (collided) {
				int newAngle = GameCanvas.atan2Fixed(kickX, kickY);

				// Folds angles between a quarter turn and three quarter turns back by a half turn,
				// so the normal always points into one half-plane.
				if (newAngle >= GameCanvas.quarterTurn && newAngle <= GameCanvas.threeQuarterTurn) {
					newAngle -= GameCanvas.halfTurn;
				}

				int spd = this.speed;
				int aDiff = (newAngle - this.angle);
				int d = (spd * GameCanvas.cosFixed((GameCanvas.quarterTurn - (aDiff))));

				// The speed component along the normal is reduced by >>8 from the sine scale. Only
				// hits at or above VEHICLE_CRASH_SPEED cost a hit point, and none are lost while
				// DataBlock.cheatInvincible is set.
				if (Math.abs(d) >> 8 >= Metrics.VEHICLE_CRASH_SPEED) {
					if (!DataBlock.cheatInvincible) {
						--hitPoints;
					}
					if (hitPoints <= 0) {
						setState(146);
					}// fi
				}

				// reflect the current angle about the collision normal
				this.angle = newAngle + newAngle - this.angle;
				updateAngle();
			}// fi

			// react to keypresses
			if (GameCanvas.isKeyDown(3)) {
				retreat(10);
			} else if (GameCanvas.isKeyDown(4)) {
				advance(10);
			}

			if (GameCanvas.isKeyDown(5)) {
				// The thrust is scaled by frameDelta/1000 so that it depends on elapsed time
				// rather than frame rate. The speed cap applies only while thrusting.
				moveSpeed = GameCanvas.frameDelta * Metrics.VEHICLE_THRUST / 1000;
				int dx = (moveSpeed * GameCanvas.cosFixed(phase)) >> 8;
				int dy = (moveSpeed * GameCanvas.cosFixed((GameCanvas.quarterTurn - (phase)))) >> 8;
				speedX += dx;
				speedY += dy;
				speed = Actor.magnitude(speedX, speedY);
				angle = GameCanvas.atan2Fixed(speedX, speedY);

				if (speed > Metrics.ScaledPos200C) {
					speed = Metrics.ScaledPos200C;
				}// if
			}// fi

			// Drag also scales with frameDelta. Speed is clamped at 0 so that it never reverses
			// the heading.
			speed = speed + (Metrics.VEHICLE_DRAG * GameCanvas.frameDelta / 1000);

			if (speed < 0) {
				speed = 0;
			}// fi

			updateAngle();
			// hiddenMask is set to 1<<40, the shift done as a long so it does not wrap.
			hiddenMask = (((long) 1) << 40);
			findTarget(0);
			GameCanvas.player.setPosition(x, y);

			if (!DataBlock.cheatInvincible) {
				countdown -= GameCanvas.frameDelta;
			}

			if (countdown <= 0) {
				setState(146);
			}

			break;
		// --------------------- 143 --------------------------
		case 143:
			clearMotion();
			GameCanvas.player.setPosition(x, y);

			if (GameCanvas.isKeyDown(3)) {
				retreat(10);
			} else if (GameCanvas.isKeyDown(4)) {
				advance(10);
			}

			// Refills the countdown at 5 times the frame time until it reaches maxCountdown, then
			// goes back to state 142 with a fixed starting speed.
			if (countdown < maxCountdown) {
				countdown += GameCanvas.frameDelta * 5;

				if (countdown > maxCountdown) {
					countdown = maxCountdown;
				}
			} else {
				countdown = maxCountdown;
				setState(142);
				playEffect(263);
				this.speed = Metrics.VEHICLE_RESTART_SPEED;
				angle = GameCanvas.fullTurn;
			}

			break;
		// --------------------- 144 --------------------------
		case 144:
			clearMotion();
			GameCanvas.countdownShown = false;
			GameCanvas.vehicle = null;
			GameCanvas.player.setState(0);
			GameCanvas.player.setFlags(1024);
			GameCanvas.player.clearFlags(4096);
			setState(145);

			break;
		// --------------------- 146 --------------------------
		case 146:
			clearMotion();
			GameCanvas.player.setPosition(x, y);

			break;
		// --------------------- 147 --------------------------
		case 147:
			GameCanvas.player.setState(20);

			break;
		}// end switch

		collided = false;

		// make an effect
		spawnEffect(x + Metrics.VEHICLE_EFFECT_DX, y + Metrics.VEHICLE_EFFECT_DY);

	}// end update()

	public static void spawnEffect(int px, int py)
	{
		// make an effect
		if (GameCanvas.frameCounter % 15 == 0) {
			Actor.spawnedEffect = GameCanvas.createObject(61, 11, (px), (py));
			Actor.spawnedEffect.cursor.setAnimation(12, -1);
			Actor.spawnedEffect.speedY = Metrics.VEHICLE_EFFECT_SPEED_Y;
			((Actor) Actor.spawnedEffect).speedX = Metrics.VEHICLE_EFFECT_SPEED_X;
			Actor.spawnedEffect.life = GameCanvas.randomRange(0, 400);
			Actor.spawnedEffect.activate();
		}// fi
	}

	public final void clearMotion()
	{
		super.clearMotion();
		moveSpeed = 0;
		speed = 0;
	}

	private void updateAngle()
	{
		speedX = (speed * GameCanvas.cosFixed(angle)) >> 8;
		speedY = (speed * GameCanvas.cosFixed((GameCanvas.quarterTurn - (angle)))) >> 8;
	}// end updateAngle()

	public final void render()
	{
		if (state != 146 && state != 147) {
			if (hitPoints < 20) {
				// Maps damage onto a sprite start index: at 0 to 20 lost hit points, size goes
				// from 0 to 8.
				int size = 8 * (20 - hitPoints) / 20;
				cursor.setAnimation(((2 + size) + 1), -1);
			}
		}
		super.render();
		// the two wheels share one frame timer, advanced once a frame
		frameTimer += GameCanvas.frameDelta;
		drawAnimFrame(GameCanvas.roundFixed(x + bounds[0]) - GameCanvas.cameraX,
				GameCanvas.roundFixed(y) - GameCanvas.cameraY + 30);
		drawAnimFrame(GameCanvas.roundFixed(x + bounds[2]) - GameCanvas.cameraX,
				GameCanvas.roundFixed(y) - GameCanvas.cameraY + 30);
	}

	private void drawAnimFrame(int x, int y)
	{
		// Turns phase into one of 16 direction frames, offset by 11. Frames facing the move
		// direction are 16 higher.
		int v = (phase + GameCanvas.quarterTurn) % GameCanvas.fullTurn;
		v = ((v << 3) / GameCanvas.quarterTurn);
		v = ((v / 2) + (v % 2)) % 16;
		v = ((v + 10) + 1);

		if (moveSpeed != 0) {
			v = (v + 16);
			frameIndex = Math.min(frameIndex, cursor.frames.frameCount(v) - 1);
			// A frame's duration is multiplied by 83 into frameDelta units. The index is clamped
			// first, because the frame count can differ between animations.
			int vv = cursor.frames.frameDuration(v, frameIndex) * 83;

			if (frameTimer >= vv) {
				frameTimer -= vv;
				if (frameIndex < cursor.frames.frameCount(v) - 1) {
					++frameIndex;
				} else {
					frameIndex = frameTimer = 0;
				}
			}
		} else {
			frameIndex = 0;
		}

		cursor.frames.draw(GameCanvas.graphics, v, frameIndex, (x), (y), 0, 0, 0);
	}

	public final void setPhase(int v)
	{
		phase = v;
		// Normalises into 0 up to but not including fullTurn; the while loop handles values more
		// than one turn below zero.
		while (phase < 0) {
			phase += GameCanvas.fullTurn;
		}
		phase = phase % GameCanvas.fullTurn;
	}

	private void advance(int phaseDiff)
	{
		// phaseDiff is ignored; the step is always 10.
		setPhase(phase + 10);
	}

	private void retreat(int phaseDiff)
	{
		setPhase(phase - 10);
	}

	final boolean resolveCollision(Actor objA, Actor objB, int shapeIndex)
	{
		boolean isPlanetCollision = super.resolveCollision(objA, objB, shapeIndex);
		Actor plyr = objB;
		Actor asteroid = this;

		int planetShapeIndex = shapeIndex;
		boolean pushed = false;

		// pts holds pairs of vertex x,y values. shapeIndex<<1 picks the edge start, and the pair
		// after it is the edge end, so shapeIndex must leave room for two pairs.
		int pts[] = GameCanvas.shapePoints[plyr.params[7]];

		if (pts.length >= 4) {
			int planetVertexA = planetShapeIndex << 1, planetVertexB = (planetVertexA + 1);
			int planetEdgeVert1State = pts[planetVertexA];
			int planetEdgeVert2State = pts[(planetVertexA + 2)];
			int planetEdgeVert1Color = pts[planetVertexB];
			int planetEdgeVert2Color = pts[(planetVertexB + 2)];
			int edgeY = 0;
			boolean continueSearch = false;
			int hitX = 0;
			int hitY = 0;
			boolean bBCollisionOccurred = false;
			int edgeYEnd = 0;
			int left = asteroid.hitBox[0];
			int right = asteroid.hitBox[2];

			// First pass: a horizontal edge of the hitBox, top or bottom as chosen by the sign of
			// velocityY, is tested against the polygon edge. A hit shifts velocityY by the vertex's y
			// distance from that edge.
			if (asteroid.velocityY < 0) {
				edgeY = edgeYEnd = asteroid.hitBox[1];

				continueSearch = true;
			} else if (asteroid.velocityY > 0) {
				edgeY = edgeYEnd = asteroid.hitBox[3];

				continueSearch = true;
			}

			if (continueSearch
					&& GameCanvas.intersectSegments(
							(planetEdgeVert1State + plyr.x),
							(planetEdgeVert1Color + plyr.y),
							(planetEdgeVert2State + plyr.x),
							(planetEdgeVert2Color + plyr.y),
							left, edgeY,
							right, edgeYEnd) == 1) {
				if (Actor.pointInBox(planetEdgeVert1State + plyr.x, planetEdgeVert1Color + plyr.y, asteroid.hitBox)) {
					hitX = planetEdgeVert1State + plyr.x;
					hitY = planetEdgeVert1Color + plyr.y;
					bBCollisionOccurred = true;
				} else if (Actor.pointInBox(planetEdgeVert2State + plyr.x, planetEdgeVert2Color + plyr.y,
						asteroid.hitBox)) {
					hitX = planetEdgeVert2State + plyr.x;
					hitY = planetEdgeVert2Color + plyr.y;
					bBCollisionOccurred = true;
				}

				if (bBCollisionOccurred) {
					asteroid.velocityY += hitY - edgeY;
					asteroid.refreshBox();

					pushed = true;
					collided = true;
					kickX = 100;
					kickY = 0;
				}
			}

			// the second pass starts afresh: a first-pass hit does not carry over
			continueSearch = bBCollisionOccurred = false;
			int top = asteroid.hitBox[1];
			int bottom = asteroid.hitBox[3];

			// Second pass: the vertical side is chosen by the sign of velocityX. velocityX is shifted by
			// the hit vertex's x distance from that side, and updateBounds from the first pass is
			// already applied.
			if (asteroid.velocityX < 0) {
				left = right = asteroid.hitBox[0];

				continueSearch = true;
			} else if (asteroid.velocityX > 0) {
				left = right = asteroid.hitBox[2];

				continueSearch = true;
			}

			if (continueSearch
					&& GameCanvas.intersectSegments(
							(planetEdgeVert1State + plyr.x),
							(planetEdgeVert1Color + plyr.y),
							(planetEdgeVert2State + plyr.x),
							(planetEdgeVert2Color + plyr.y),
							left, top,
							right, bottom) == 1) {
				if (Actor.pointInBox(planetEdgeVert1State + plyr.x, planetEdgeVert1Color + plyr.y, asteroid.hitBox)) {
					hitX = planetEdgeVert1State + plyr.x;
					bBCollisionOccurred = true;
				} else if (Actor.pointInBox(planetEdgeVert2State + plyr.x, planetEdgeVert2Color + plyr.y,
						asteroid.hitBox)) {
					hitX = planetEdgeVert2State + plyr.x;
					bBCollisionOccurred = true;
				}

				if (bBCollisionOccurred) {
					asteroid.velocityX += hitX - left;
					asteroid.refreshBox();

					pushed = true;
					collided = true;
					kickX = 0;
					kickY = 100;
				}
			}
		}// end if pts.length >= 4

		return isPlanetCollision;
	}

}// end class ActorSprite
