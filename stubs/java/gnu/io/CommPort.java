package gnu.io;

import java.io.InputStream;
import java.io.OutputStream;

/** Stand-in for RXTX's gnu.io (see CommPortIdentifier): an open port. */
public abstract class CommPort {
	/**
	 * Only streams and close, unlike RXTX's fuller CommPort.
	 */
	public abstract InputStream getInputStream();

	public abstract OutputStream getOutputStream();

	public abstract void close();
}
