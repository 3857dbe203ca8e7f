/**
 * Times code sections in 24 indexed slots, using the system clock in milliseconds; nothing is
 * recorded until resetTimers clears every slot and sets enabled. For a given index, startTimer
 * must come before stopTimer. Each stop adds one hit, adds the elapsed time to the total and
 * raises the maximum if the new time is larger.
 */
final class Profiler implements Tables
{
	private static boolean enabled = false;

	private static int[] hitCounts = new int[24];
	private static long[] startTimes = new long[24];
	private static long[] maxDurations = new long[24];
	private static long[] totalDurations = new long[24];
	private static String[] labels = new String[24];

	public static void resetTimers()
	{
		for (int index = 0; index < 24; index++) {
			Profiler.startTimes[index] = 0;
			// Starting at -1 lets the first measured duration, even one of 0 ms, become the
			// maximum.
			Profiler.maxDurations[index] = -1;
			Profiler.totalDurations[index] = 0;
			Profiler.hitCounts[index] = 0;
			Profiler.labels[index] = null;
		}

		Profiler.enabled = true;
	}

	public static void startTimer(int index, String label)
	{
		if (Profiler.enabled) {
			startTimes[index] = System.currentTimeMillis();

			if (labels[index] == null) {
				labels[index] = label;
			}// fi
		}// fi
	}

	public static void stopTimer(int index)
	{
		if (Profiler.enabled) {
			++hitCounts[index];
			// The slot now holds the elapsed time, not the start time, until startTimer runs
			// again.
			startTimes[index] = System.currentTimeMillis() - startTimes[index];
			totalDurations[index] += startTimes[index];

			if (startTimes[index] > maxDurations[index]) {
				maxDurations[index] = startTimes[index];
			}// if
		}// if
	}// end stopTimer()
}
