/**
 * Actor driven by a state number. kickX and kickY, collided and hitPoints are static, so every
 * instance shares them.
 */
public final class ActorSprite extends Actor implements Tables
{
	private int thrust;
	private int heading;
	private int moveAngle;
	static boolean collided;
	static int kickX, kickY;// post collision variables
	static int timer = 0;
	static int countdown;
	static int maxCountdown;
	private static int hitPoints;

	private static int frameTimer, frameIndex;

	public static Actor create(int type, short[] p)
	{

		ActorSprite newActor = new ActorSprite();
		newActor.init(type, p);

		return newActor;
	}// end create(int type, short[] p)

	@Override
	public final void update()
	{
		// thrust is cleared every frame and only set while key 5 is down; drawHeadingMarker uses it
		// to choose between the markers with and without thrust.
		timer = 0;
		thrust = 0;
		tickTimers();

		switch (this.state) {
		// --------------------- 0 ----------------------------
		case 0:
			setState(141);
			hitPoints = 20;
			heading = GameCanvas.threeQuarterTurn;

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
				heading = GameCanvas.threeQuarterTurn;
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
				int aDiff = (newAngle - this.moveAngle);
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
				this.moveAngle = newAngle + newAngle - this.moveAngle;
				applyMoveAngle();
			}// fi

			// react to keypresses
			if (GameCanvas.isKeyDown(3)) {
				decreaseHeading(10);
			} else if (GameCanvas.isKeyDown(4)) {
				increaseHeading(10);
			}

			if (GameCanvas.isKeyDown(5)) {
				// The thrust is scaled by frameDelta/1000 so that it depends on elapsed time
				// rather than frame rate. The speed cap applies only while thrusting.
				thrust = GameCanvas.frameDelta * Metrics.VEHICLE_THRUST / 1000;
				int dx = (thrust * GameCanvas.cosFixed(heading)) >> 8;
				int dy = (thrust * GameCanvas.cosFixed((GameCanvas.quarterTurn - (heading)))) >> 8;
				speedX += dx;
				speedY += dy;
				speed = Actor.magnitude(speedX, speedY);
				moveAngle = GameCanvas.atan2Fixed(speedX, speedY);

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

			applyMoveAngle();
			// targetTypeMask is set to 1<<40, the shift done as a long so it does not wrap.
			targetTypeMask = (1L << 40);
			strikeTarget(0);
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
				decreaseHeading(10);
			} else if (GameCanvas.isKeyDown(4)) {
				increaseHeading(10);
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
				vibrate(263);
				this.speed = Metrics.VEHICLE_RESTART_SPEED;
				moveAngle = GameCanvas.fullTurn;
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
			Actor.spawnedEffect.speedX = Metrics.VEHICLE_EFFECT_SPEED_X;
			Actor.spawnedEffect.lifetime = GameCanvas.randomRange(0, 400);
			Actor.spawnedEffect.refresh();
		}// fi
	}

	public final void clearMotion()
	{
		super.clearMotion();
		thrust = 0;
		speed = 0;
	}

	private void applyMoveAngle()
	{
		speedX = (speed * GameCanvas.cosFixed(moveAngle)) >> 8;
		speedY = (speed * GameCanvas.cosFixed((GameCanvas.quarterTurn - (moveAngle)))) >> 8;
	}// end applyMoveAngle()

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
		// the two heading markers share one frame timer, advanced once a frame
		frameTimer += GameCanvas.frameDelta;
		drawHeadingMarker(GameCanvas.roundFixed(x + bounds[0]) - GameCanvas.cameraX,
				GameCanvas.roundFixed(y) - GameCanvas.cameraY + 30);
		drawHeadingMarker(GameCanvas.roundFixed(x + bounds[2]) - GameCanvas.cameraX,
				GameCanvas.roundFixed(y) - GameCanvas.cameraY + 30);
	}

	private void drawHeadingMarker(int screenX, int screenY)
	{
		// Turns heading into one of 16 direction frames, offset by 11. Frames facing the move
		// direction are 16 higher.
		int anim = (heading + GameCanvas.quarterTurn) % GameCanvas.fullTurn;
		anim = ((anim << 3) / GameCanvas.quarterTurn);
		anim = ((anim / 2) + (anim % 2)) % 16;
		anim = ((anim + 10) + 1);

		if (thrust != 0) {
			anim = (anim + 16);
			frameIndex = Math.min(frameIndex, cursor.frames.frameCount(anim) - 1);
			// A frame's duration is multiplied by 83 into frameDelta units. The index is clamped
			// first, because the frame count can differ between animations.
			int duration = cursor.frames.frameDuration(anim, frameIndex) * 83;

			if (frameTimer >= duration) {
				frameTimer -= duration;
				if (frameIndex < cursor.frames.frameCount(anim) - 1) {
					++frameIndex;
				} else {
					frameIndex = frameTimer = 0;
				}
			}
		} else {
			frameIndex = 0;
		}

		cursor.frames.draw(GameCanvas.graphics, anim, frameIndex, (screenX), (screenY), 0, 0, 0);
	}

	public final void setHeading(int v)
	{
		heading = v;
		// Normalises into 0 up to but not including fullTurn; the while loop handles values more
		// than one turn below zero.
		while (heading < 0) {
			heading += GameCanvas.fullTurn;
		}
		heading = heading % GameCanvas.fullTurn;
	}

	private void increaseHeading(int headingDiff)
	{
		// headingDiff is ignored; the step is always 10.
		setHeading(heading + 10);
	}

	private void decreaseHeading(int headingDiff)
	{
		setHeading(heading - 10);
	}

	final boolean resolveCollision(Actor mover, Actor shape, int seg)
	{
		boolean stopped = super.resolveCollision(mover, shape, seg);

		// pts holds pairs of vertex x,y values. seg<<1 picks the edge start, and the pair
		// after it is the edge end, so seg must leave room for two pairs.
		int pts[] = GameCanvas.shapePoints[shape.params[7]];

		if (pts.length >= 4) {
			int xIndex = seg << 1, yIndex = (xIndex + 1);
			int x1 = pts[xIndex];
			int x2 = pts[(xIndex + 2)];
			int y1 = pts[yIndex];
			int y2 = pts[(yIndex + 2)];
			int edgeY = 0;
			boolean edgeChosen = false;
			int hitX = 0;
			int hitY = 0;
			boolean vertexInBox = false;
			int left = this.hitBox[0];
			int right = this.hitBox[2];

			// First pass: a horizontal edge of the hitBox, top or bottom as chosen by the sign of
			// velocityY, is tested against the polygon edge. A hit shifts velocityY by the vertex's y
			// distance from that edge.
			if (this.velocityY < 0) {
				edgeY = this.hitBox[1];

				edgeChosen = true;
			} else if (this.velocityY > 0) {
				edgeY = this.hitBox[3];

				edgeChosen = true;
			}

			if (edgeChosen
					&& GameCanvas.intersectSegments(
							(x1 + shape.x),
							(y1 + shape.y),
							(x2 + shape.x),
							(y2 + shape.y),
							left, edgeY,
							right, edgeY) == 1) {
				if (Actor.pointInBox(x1 + shape.x, y1 + shape.y, this.hitBox)) {
					hitX = x1 + shape.x;
					hitY = y1 + shape.y;
					vertexInBox = true;
				} else if (Actor.pointInBox(x2 + shape.x, y2 + shape.y,
						this.hitBox)) {
					hitX = x2 + shape.x;
					hitY = y2 + shape.y;
					vertexInBox = true;
				}

				if (vertexInBox) {
					this.velocityY += hitY - edgeY;
					this.refreshBox();

					collided = true;
					kickX = 100;
					kickY = 0;
				}
			}

			// the second pass starts afresh: a first-pass hit does not carry over
			edgeChosen = vertexInBox = false;
			int top = this.hitBox[1];
			int bottom = this.hitBox[3];

			// Second pass: the vertical side is chosen by the sign of velocityX. velocityX is shifted by
			// the hit vertex's x distance from that side, and refreshBox from the first pass is
			// already applied.
			if (this.velocityX < 0) {
				left = right = this.hitBox[0];

				edgeChosen = true;
			} else if (this.velocityX > 0) {
				left = right = this.hitBox[2];

				edgeChosen = true;
			}

			if (edgeChosen
					&& GameCanvas.intersectSegments(
							(x1 + shape.x),
							(y1 + shape.y),
							(x2 + shape.x),
							(y2 + shape.y),
							left, top,
							right, bottom) == 1) {
				if (Actor.pointInBox(x1 + shape.x, y1 + shape.y, this.hitBox)) {
					hitX = x1 + shape.x;
					vertexInBox = true;
				} else if (Actor.pointInBox(x2 + shape.x, y2 + shape.y,
						this.hitBox)) {
					hitX = x2 + shape.x;
					vertexInBox = true;
				}

				if (vertexInBox) {
					this.velocityX += hitX - left;
					this.refreshBox();

					collided = true;
					kickX = 0;
					kickY = 100;
				}
			}
		}// end if pts.length >= 4

		return stopped;
	}

}// end class ActorSprite
