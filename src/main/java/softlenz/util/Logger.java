/*
 * getLogger is the only way to make a logger. Each logger holds just the caller's class name, and
 * every level method funnels into log along with the stream to write to.
 */
package softlenz.util;

import java.io.PrintStream;

/**
 * Prints each message with the time, its level and the calling class to stdout (errors to stderr),
 * so it reaches the agent's log file through DoublePrintStream.
 */
public class Logger {
	private final String name;

	private Logger(String name) {
		this.name = name;
	}

	/** A logger named after the class that calls this. */
	public static Logger getLogger() {
		// Frame 0 is getLogger itself and frame 1 is the method that called it, so the name comes
		// from the caller's class.
		StackTraceElement[] st = new Throwable().getStackTrace();
		String c = st.length > 1 ? st[1].getClassName() : "";
		// Keeps the part after the last dot, so softlenz.util.Str gives Str; with no caller frame
		// the name is empty.
		return new Logger(c.substring(c.lastIndexOf('.') + 1));
	}

	private void log(PrintStream out, String level, String msg, Throwable t) {
		out.println(Datetime.nowYYYY_MM_DD_HH_MM_SS() + " " + level + " [" + name + "] " + msg);
		if (t != null) t.printStackTrace(out);
	}

	public void debug(String msg) {
		log(System.out, "DEBUG", msg, null);
	}

	public void debug(Object o) {
		debug(String.valueOf(o));
	}

	public void debug(String... parts) {
		debug(String.join("", parts));
	}

	public void debug(String msg, Throwable t) {
		log(System.out, "DEBUG", msg, t);
	}

	public void info(String msg) {
		log(System.out, "INFO", msg, null);
	}

	public void warn(String msg) {
		log(System.out, "WARN", msg, null);
	}

	public void error(String msg) {
		log(System.err, "ERROR", msg, null);
	}

	public void error(Throwable t) {
		// String.valueOf keeps a null message from failing and prints it as null.
		log(System.err, "ERROR", String.valueOf(t.getMessage()), t);
	}

	public void error(String msg, Throwable t) {
		log(System.err, "ERROR", msg, t);
	}
}
