package gnu.io;

import java.util.EventObject;

/** Stand-in for RXTX's gnu.io (see CommPortIdentifier): a port event. */
public class SerialPortEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	public static final int DATA_AVAILABLE = 1;

	private final int eventType;

	public SerialPortEvent(SerialPort srcport, int eventType, boolean oldValue, boolean newValue) {
		super(srcport);
		// oldValue and newValue are dropped, unlike RXTX.
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
