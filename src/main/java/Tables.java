/**
 * Constants shared by the canvas and the actors.
 */
interface Tables
{
	/**
	 * Fraction bits of the Metrics speeds and of the actor coordinates.
	 */
	static final int FIXED_SHIFT = 8;

	/**
	 * Sprite set of each actor type, written back into a cinematic's sprite track when the
	 * cinematic ends; -1 where a type has no sprite set.
	 */
	static final int[] SPRITE_SET_OF_TYPE = {
		-1, 0, -1, -1, 1, -1, -1, -1, 2, 3, -1, -1, 6, -1, 14, -1,
		-1, -1, -1, -1, -1, -1, -1, 9, 15, 12, 11, -1, -1, 8, 10, -1,
		13, -1, -1, -1, 19, 18, 16, -1, 8, 17, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 7, -1, -1, 11 };

	/**
	 * Handed to GameCanvas.mapData at start-up.
	 */
	static final short[][][] LEVEL_MAPS = {};
}
