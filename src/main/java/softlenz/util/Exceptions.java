/*
 * Renders an exception as one text: its class name and message, then the first frames of its stack
 * trace.
 */
package softlenz.util;

public class Exceptions {

	/** The message followed by at most "lines" lines of the stack trace. */
	public static String getMessageAndTrace(Throwable t, int lines) {
		StringBuilder sb = new StringBuilder(t.getClass().getName() + ": " + t.getMessage());
		StackTraceElement[] st = t.getStackTrace();
		// A lines value of 0 or less gives the header line alone; a null message prints as "null".
		for (int i = 0; i < st.length && i < lines; i++)
			sb.append("\n   at ").append(st[i]);
		return sb.toString();
	}
}
