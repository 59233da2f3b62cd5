package gnu.io;

/** Stand-in for RXTX's gnu.io (see CommPortIdentifier). */
public class NoSuchPortException extends Exception {
	private static final long serialVersionUID = 1L;
}
