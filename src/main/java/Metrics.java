/**
 * Fixed-point constants shared by actors. Most are an integer shifted up by Tables.SCALE_SHIFT and
 * then multiplied by 176/240; the Unscaled ones skip that ratio. The shift runs first, so the
 * division truncates a fixed-point value rather than the plain integer; with a shift of 8, 100
 * becomes 25600 * 176 / 240 = 18773.
 */
interface Metrics
{
	/**
	 * The product must stay inside int range: with a shift of 8, 1000 becomes 256000 and then
	 * 45056000 before the division. A much larger shift or base value would overflow before the
	 * divide.
	 */
	static final int ScaledPos1000 = (1000 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos4 = (4 << Tables.SCALE_SHIFT) * 176 / 240;

	/**
	 * Negative bases shift to negative values, and integer division truncates toward zero, so a
	 * Neg constant has the same magnitude as the Pos constant of the same base.
	 */
	static final int ScaledNeg500 = (-500 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg400 = (-400 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg450 = (-450 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg530 = (-530 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg150 = (-150 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg600 = (-600 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos300 = (300 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos266 = (266 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos150 = (150 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos200 = (200 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos133 = (133 << Tables.SCALE_SHIFT) * 176 / 240;

	/**
	 * Several suffixed names repeat a value already declared above. Each is its own constant, so
	 * changing one of them leaves the others untouched.
	 */
	static final int ScaledPos300B = (300 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos25 = (25 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos200B = (200 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg300 = (-300 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg550 = (-550 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos300C = (300 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos50 = (50 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg100 = (-100 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos100 = (100 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg300B = (-300 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos100B = (100 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos400 = (400 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos10 = (10 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos45 = (45 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos60 = (60 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos30 = (30 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos30B = (30 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos4B = (4 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos2 = (2 << Tables.SCALE_SHIFT) * 176 / 240;

	/**
	 * Here the offset -128 is added before the ratio, so it is scaled by 176/240 along with the
	 * shifted 5 and is not itself shifted.
	 */
	static final int ScaledNegOffset = (-128 - (5 << Tables.SCALE_SHIFT)) * 176 / 240;

	/**
	 * The Unscaled constants keep the full fixed-point value without the 176/240 ratio, so they
	 * are larger than Scaled constants of the same base.
	 */
	static final int UnscaledPos40 = 40 << Tables.SCALE_SHIFT;

	static final int UnscaledPos50 = 50 << Tables.SCALE_SHIFT;

	static final int UnscaledPos80 = 80 << Tables.SCALE_SHIFT;

	static final int ScaledNeg350 = (-350 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos110 = (110 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos300D = (300 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos900 = (900 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos250 = (250 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg150B = (-150 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos200C = (200 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos100L = (100 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos100D = (100 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg45 = (-45 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg38 = (-38 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg80 = (-80 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos50B = (50 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int UnscaledPos31 = 31 << Tables.SCALE_SHIFT;

	static final int UnscaledNeg14 = -14 << Tables.SCALE_SHIFT;

	static final int ScaledPos40 = (40 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos40B = (40 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos100E = (100 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos30C = (30 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos70 = (70 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg100B = (-100 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos100F = (100 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg350B = (-350 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos60B = (60 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg20 = (-20 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int UnscaledPos200 = 200 << Tables.SCALE_SHIFT;

	static final int ScaledPos20 = (20 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos250B = (250 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg400B = (-400 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos100G = (100 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos20B = (20 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos200D = (200 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos73 = (73 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg300C = (-300 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos20C = (20 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg40 = (-40 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos50C = (50 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg45B = (-45 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos250C = (250 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg100C = (-100 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg150C = (-150 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos100H = (100 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos50D = (50 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos200E = (200 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos150B = (150 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos200F = (200 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos400B = (400 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos45B = (45 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos180 = (180 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos600 = (600 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg200 = (-200 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg250 = (-250 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int UnscaledPos10 = 10 << Tables.SCALE_SHIFT;

	static final int ScaledPos40C = (40 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos160 = (160 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos50E = (50 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos100I = (100 << Tables.SCALE_SHIFT) * 176 / 240;

	/**
	 * This one is an alias of ScaledPos266 and follows that value if it changes, unlike
	 * ScaledPos266C, which is computed on its own.
	 */
	static final int ScaledPos266B = Metrics.ScaledPos266;

	static final int ScaledPos266C = (266 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg50 = (-50 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos20D = (20 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg60 = (-60 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos100J = (100 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos150C = (150 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos300E = (300 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg100D = (-100 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg300D = (-300 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos200G = (200 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos10B = (10 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos50F = (50 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos100K = (100 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos500 = (500 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos80 = (80 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg50B = (-50 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg20B = (-20 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos300F = (300 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos60C = (60 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos160B = (160 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg200B = (-200 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledNeg200C = (-200 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos50G = (50 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos60D = (60 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int ScaledPos100C = (100 << Tables.SCALE_SHIFT) * 176 / 240;

	/**
	 * The short-tap jump, lower than the full ScaledNeg500 jump.
	 */
	static final int TapJumpSpeed = (-400 << Tables.SCALE_SHIFT) * 176 / 240;

	/**
	 * Camera catch-up per second while following the player; it must outrun the walk speed.
	 */
	static final int VIEW_MARGIN = (300 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int patrolSpeed = (50 << Tables.SCALE_SHIFT) * 176 / 240;

	static final int chaseSpeed = (100 << Tables.SCALE_SHIFT) * 176 / 240;

	/**
	 * Dropped rocks start just above the top of the view.
	 */
	static final int dropOffsetY = (-20 << Tables.SCALE_SHIFT) * 176 / 240;

}// end class Metrics
