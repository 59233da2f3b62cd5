package gnu.io;

/** Stand-in for RXTX's gnu.io (see CommPortIdentifier). */
public class PortInUseException extends Exception {
	private static final long serialVersionUID = 1L;
}
