/**
 * Fixed-point constants shared by actors. Most are an integer shifted up by Tables.FIXED_SHIFT and
 * then multiplied by 176/240; a few skip that ratio. The shift runs first, so the
 * division truncates a fixed-point value rather than the plain integer; with a shift of 8, 100
 * becomes 25600 * 176 / 240 = 18773.
 */
interface Metrics
{
	/**
	 * The largest base here sets a limit: (base << FIXED_SHIFT) * 176 must stay under 2^31. With a
	 * base of 1000 the shift can be at most 13 (8192000 * 176 = 1441792000); a shift of 14
	 * overflows. With a shift of 8 this is 45056000 / 240 = 187733.
	 */
	static final int GRAVITY = (1000 << Tables.FIXED_SHIFT) * 176 / 240;

	/**
	 * With a shift of 8 the ratio turns 1024 into 180224 / 240 = 750, so scaled values come to
	 * about 0.73 of the unscaled ones.
	 */
	static final int ScaledPos4 = (4 << Tables.FIXED_SHIFT) * 176 / 240;

	/**
	 * Negative bases shift to negative values, and integer division truncates toward zero, so a
	 * negative constant has the same magnitude as the positive one of the same base.
	 */
	static final int PLAYER_JUMP_SPEED = (-500 << Tables.FIXED_SHIFT) * 176 / 240;

	/**
	 * With a shift of 8, -102400 * 176 = -18022400, and dividing by 240 gives -75093 once the
	 * fraction is dropped toward zero.
	 */
	static final int ScaledNeg400 = (-400 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledNeg450 = (-450 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_CARRIER_JUMP_SPEED = (-530 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_SWING_EXIT_SPEED = (-150 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_KNOCKBACK_SPEED_Y = (-600 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_KNOCKBACK_SPEED_X = (300 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_WALK_SPEED = (266 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_AIR_SPEED = (150 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_FAST_AIR_SPEED = (200 << Tables.FIXED_SHIFT) * 176 / 240;

	/**
	 * Its base is half of PLAYER_WALK_SPEED's, rounded down. With a shift of 8 it is 24968, a
	 * shade under half of that constant's 49937, because each value is truncated on its own.
	 */
	static final int PLAYER_SLOW_WALK_SPEED = (133 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_THROWN_SPEED = (300 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_THROWN_NUDGE = (25 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_BOUNCE_PUSH_X = (200 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_BOUNCE_SPEED = (-300 << Tables.FIXED_SHIFT) * 176 / 240;

	/**
	 * -550 with a shift of 8 gives -103253, against -56320 for PLAYER_BOUNCE_SPEED.
	 */
	static final int PLAYER_HIGH_BOUNCE_SPEED = (-550 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_MAX_FALL_SPEED = (300 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_SLOW_FALL_SPEED = (50 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_SWIM_UP_SPEED = (-100 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_HANG_SWIM_SPEED = (100 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_SWIM_HIT_SPEED = (-300 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_PUSH_ACCEL = (100 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_PUSH_BRAKE = (400 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_HALF_WIDTH = (10 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_STAND_HEIGHT = (45 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_TALL_HEIGHT = (60 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_PULLUP_HEIGHT = (30 << Tables.FIXED_SHIFT) * 176 / 240;

	/**
	 * It shares its base with PLAYER_PULLUP_HEIGHT, so with a shift of 8 both come to 7680 * 176 /
	 * 240 = 5632.
	 */
	static final int PLAYER_CROUCH_HEIGHT = (30 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_CARRY_DX_LEFT = (4 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PLAYER_CARRY_DX_RIGHT = (2 << Tables.FIXED_SHIFT) * 176 / 240;

	/**
	 * Here 128 is taken off before the ratio is applied, so the result is not a plain shifted
	 * integer. With a shift of 8, 128 is half a unit, and (-128 - 1280) * 176 / 240 = -1032.
	 */
	static final int PLAYER_CARRY_DX_FLIPPED = (-128 - (5 << Tables.FIXED_SHIFT)) * 176 / 240;

	/**
	 * These keep the full fixed-point value without the 176/240 ratio, so they are larger than
	 * scaled constants of the same base.
	 */
	static final int PLAYER_EFFECT_HEIGHT = 40 << Tables.FIXED_SHIFT;

	/**
	 * With a shift of 8 this is 12800, against 9386 for a scaled constant with a base of 50 such
	 * as TYPE25_ACCEL.
	 */
	static final int CHARGE_EFFECT_SPEED = 50 << Tables.FIXED_SHIFT;

	/**
	 * UnscaledPos80 is 20480 with a shift of 8, while ScaledPos80 further down is 15018; only the
	 * names keep the two apart.
	 */
	static final int UnscaledPos80 = 80 << Tables.FIXED_SHIFT;

	static final int PLAYER_LIFT_SPEED = (-350 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int MONSTER_S210_EDGE_MARGIN = (110 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int MONSTER_S210_SPEED = (300 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int MONSTER_S203_RISE_SPEED = (900 << Tables.FIXED_SHIFT) * 176 / 240;

	/**
	 * ActorSprite multiplies this by GameCanvas.frameDelta / 1000 while key 5 is held, so it is a
	 * rate per 1000 frameDelta units. With a shift of 8 and a frameDelta of 50, 46933 * 50 / 1000
	 * gives a thrust of 2346.
	 */
	static final int VEHICLE_THRUST = (250 << Tables.FIXED_SHIFT) * 176 / 240;

	/**
	 * It is negative, so adding frameDelta * VEHICLE_DRAG / 1000 to speed each frame slows the
	 * vehicle; speed is then clamped at 0. With a shift of 8 it is exactly -28160, so a frameDelta
	 * of 50 removes 1408.
	 */
	static final int VEHICLE_DRAG = (-150 << Tables.FIXED_SHIFT) * 176 / 240;

	/**
	 * Caps the vehicle's speed, but only on frames where thrust is applied; drag then lowers the
	 * speed further in the same frame.
	 */
	static final int ScaledPos200C = (200 << Tables.FIXED_SHIFT) * 176 / 240;

	/**
	 * Becomes the speed when state 143 has refilled the countdown and switches back to state 142,
	 * with moveAngle reset to GameCanvas.fullTurn.
	 */
	static final int VEHICLE_RESTART_SPEED = (100 << Tables.FIXED_SHIFT) * 176 / 240;

	/**
	 * Compared with the absolute speed component along the collision normal after a shift of >> 8;
	 * a hit at or above this value costs the vehicle one hit point.
	 */
	static final int VEHICLE_CRASH_SPEED = (100 << Tables.FIXED_SHIFT) * 176 / 240;

	/**
	 * Offsets from the vehicle's position where spawnEffect places an effect, on every 15th value
	 * of GameCanvas.frameCounter. Both offsets are negative, so the effect sits at lower x and y
	 * than the vehicle.
	 */
	static final int VEHICLE_EFFECT_DX = (-45 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int VEHICLE_EFFECT_DY = (-38 << Tables.FIXED_SHIFT) * 176 / 240;

	/**
	 * Copied onto each effect that spawnEffect creates, as its speedY and its speedX.
	 */
	static final int VEHICLE_EFFECT_SPEED_Y = (-80 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int VEHICLE_EFFECT_SPEED_X = (50 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int UnscaledPos31 = 31 << Tables.FIXED_SHIFT;

	/**
	 * A negative unscaled value: with a shift of 8 it is -3584, and since nothing is divided,
	 * nothing is truncated.
	 */
	static final int UnscaledNeg14 = -14 << Tables.FIXED_SHIFT;

	/**
	 * Both ranges share a base but are separate constants, so changing one leaves the other as it
	 * is. The same holds for the set from ScaledPos200C to ScaledPos200G.
	 */
	static final int TYPE4_ATTACK_RANGE = (40 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE4_PATROL_RANGE = (40 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledPos100E = (100 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE4_S150_HEIGHT = (30 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE4_S12_HEIGHT = (70 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledNeg100B = (-100 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledPos100F = (100 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledNeg350B = (-350 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledPos60B = (60 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledNeg20 = (-20 << Tables.FIXED_SHIFT) * 176 / 240;

	/**
	 * This is 51200 with a shift of 8, against 37546 for the scaled ScaledPos200 constants.
	 */
	static final int UnscaledPos200 = 200 << Tables.FIXED_SHIFT;

	static final int TYPE8_ATTACK_RANGE = (20 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE8_DEBRIS_SPEED_X = (250 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE8_DEBRIS_SPEED_Y = (-400 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int PICKUP_DROP_SPEED = (100 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledPos20B = (20 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledPos200D = (200 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE9_WALK_SPEED = (73 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE9_HIT_HOP_SPEED = (-300 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE9_DROP_SPREAD_X = (20 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledNeg40 = (-40 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE9_ROCK_DX = (50 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE9_ROCK_DY = (-45 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE9_ROCK_SPEED_X = (250 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE9_DROP_SPEED_Y = (-100 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE9_ROCK_SPEED_Y = (-150 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledPos100H = (100 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledPos50D = (50 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledPos200E = (200 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledPos150B = (150 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledPos200F = (200 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledPos400B = (400 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int CAMERA_ACCEL_X = (45 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int CAMERA_ACCEL_Y = (180 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledPos600 = (600 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledNeg200 = (-200 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledNeg250 = (-250 << Tables.FIXED_SHIFT) * 176 / 240;

	/**
	 * This is 2560 with a shift of 8; PLAYER_HALF_WIDTH, the scaled value of the same base, is
	 * 1877.
	 */
	static final int UnscaledPos10 = 10 << Tables.FIXED_SHIFT;

	static final int ScaledPos40C = (40 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledPos160 = (160 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledPos50E = (50 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledPos100I = (100 << Tables.FIXED_SHIFT) * 176 / 240;

	/**
	 * This one is an alias of PLAYER_WALK_SPEED and follows that value if it changes, unlike
	 * ScaledPos266C, which is computed on its own.
	 */
	static final int ScaledPos266B = Metrics.PLAYER_WALK_SPEED;

	static final int ScaledPos266C = (266 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledNeg50 = (-50 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledPos20D = (20 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledNeg60 = (-60 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledPos100J = (100 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE26_WALK_SPEED = (150 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE26_THROW_SPEED = (300 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledNeg100D = (-100 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledNeg300D = (-300 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledPos200G = (200 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int MONSTER_S237_VIEW_INSET = (10 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE25_ACCEL = (50 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE25_DECEL = (100 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE25_MAX_SPEED = (500 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledPos80 = (80 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledNeg50B = (-50 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledNeg20B = (-20 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledPos300F = (300 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE37_CIRCLE_SPEED = (60 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledPos160B = (160 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE32_LEAP_OFF_SPEED = (-200 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE32_HURT_RISE_SPEED = (-200 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int ScaledPos50G = (50 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE38_WALK_SPEED = (60 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE32_APPEAR_SPREAD_Y = (100 << Tables.FIXED_SHIFT) * 176 / 240;

	/**
	 * The short-tap jump, lower than the full PLAYER_JUMP_SPEED jump.
	 */
	static final int PLAYER_TAP_JUMP_SPEED = (-400 << Tables.FIXED_SHIFT) * 176 / 240;

	/**
	 * Camera catch-up per second while following the player; it must outrun the walk speed.
	 */
	static final int CAMERA_FOLLOW_SPEED = (300 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE4_PATROL_SPEED = (50 << Tables.FIXED_SHIFT) * 176 / 240;

	static final int TYPE8_CHASE_SPEED = (100 << Tables.FIXED_SHIFT) * 176 / 240;

	/**
	 * Dropped rocks start just above the top of the view.
	 */
	static final int TYPE9_DROP_OFFSET_Y = (-20 << Tables.FIXED_SHIFT) * 176 / 240;

}// end class Metrics
