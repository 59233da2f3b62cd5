package gnu.io;

/** Stand-in for RXTX's gnu.io (see CommPortIdentifier): a port setting the port refuses. */
public class UnsupportedCommOperationException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnsupportedCommOperationException(String msg) {
		super(msg);
	}
}
