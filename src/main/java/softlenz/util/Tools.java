/*
 * Thread and timing helpers, plus a loose check on the shape of an e-mail. All the runOnce
 * overloads reach the three-argument form, whose thread sleeps for the delay and then runs the
 * task.
 */
package softlenz.util;

public class Tools {

	public static boolean isEMail(String s) {
		// The whole trimmed text must have exactly one @, no blanks, and a dot with text on both
		// sides somewhere after the @.
		return s != null && s.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	/** Runs r once on a new thread. */
	public static Thread runOnce(Runnable r) {
		return runOnce(r, 0);
	}

	/** Runs r once on a new thread after delayMs. */
	public static Thread runOnce(Runnable r, int delayMs) {
		return runOnce(r, delayMs, null);
	}

	/** As runOnce(r, delayMs), naming the thread when a name is given. */
	public static Thread runOnce(Runnable r, int delayMs, String threadName) {
		Thread t = new Thread(() -> {
			sleep(delayMs);
			r.run();
		});
		if (threadName != null) t.setName(threadName);
		t.start();
		return t;
	}

	/** Sleeps without throwing; an interruption ends the sleep early. */
	public static void sleep(long ms) {
		if (ms <= 0) return;
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching cleared, so the calling thread can still
			// see it.
			Thread.currentThread().interrupt();
		}
	}

	public static void sleepSeconds(int s) {
		// The long literal makes the product long, so large counts don't overflow int.
		sleep(s * 1000L);
	}

	public static void sleepMinutes(int m) {
		sleep(m * 60000L);
	}
}
