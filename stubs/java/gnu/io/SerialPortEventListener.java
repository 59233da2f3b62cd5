package gnu.io;

import java.util.EventListener;

/** Stand-in for RXTX's gnu.io (see CommPortIdentifier). */
public interface SerialPortEventListener extends EventListener {
	void serialEvent(SerialPortEvent ev);
}
