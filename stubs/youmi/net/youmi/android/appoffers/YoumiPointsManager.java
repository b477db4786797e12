package net.youmi.android.appoffers;

import android.content.Context;

/**
 * Stand-in for the Youmi points service, which can't be had here. It answers unpaid: the balance
 * is 0 and spending fails, unless a test itself has given points with givePointsForTest.
 */
public final class YoumiPointsManager {
	private static int points;

	public static int queryPoints(Context context) {
		return points;
	}

	public static boolean spendPoints(Context context, int amount) {
		if (amount > points)
			return false;
		points -= amount;
		return true;
	}

	/** For tests only: the app never calls it. */
	public static void givePointsForTest(int amount) {
		points += amount;
	}
}
