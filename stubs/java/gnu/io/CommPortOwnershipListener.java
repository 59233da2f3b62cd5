package gnu.io;

import java.util.EventListener;

/** Stand-in for RXTX's gnu.io (see CommPortIdentifier): told when a port is opened or closed. */
public interface CommPortOwnershipListener extends EventListener {
	int PORT_OWNED = 1;
	/**
	 * RXTX also has PORT_OWNERSHIP_REQUESTED; this stub lacks it.
	 */
	int PORT_UNOWNED = 2;

	void ownershipChange(int type);
}
