/*
 * Rounds to 0, 1 or 2 decimals by scaling, rounding half up and scaling back, so round2(3.14159)
 * gives 3.14.
 */
package softlenz.util;

public class Util {

	public static int round0(double d) {
		return (int) Math.round(d);
	}

	public static double round1(double d) {
		return Math.round(d * 10) / 10.0;
	}

	public static double round2(double d) {
		return Math.round(d * 100) / 100.0;
	}
}
