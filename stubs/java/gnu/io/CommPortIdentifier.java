package gnu.io;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for RXTX's gnu.io (the serial ports API the scale classes call): RXTX can't be had in a
 * form that works here (Debian's build crashes flushing a pseudo-terminal, the Maven forks leak a
 * descriptor per open), so these classes do the same work through jSerialComm. A port is named as
 * jSerialComm names it: COM3 on Windows, COM3 for /dev/COM3 on Linux.
 */
public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;

	private static final Map<String, CommPortIdentifier> identificadores = new HashMap<>();

	private final String name;
	private String currentOwner;
	private boolean aberta;
	private final List<CommPortOwnershipListener> ouvintes = new ArrayList<>();

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	private static synchronized CommPortIdentifier identificador(String name) {
		return identificadores.computeIfAbsent(name, CommPortIdentifier::new);
	}

	/** The serial ports of this machine. */
	public static Enumeration getPortIdentifiers() {
		List<CommPortIdentifier> portas = new ArrayList<>();
		for (com.fazecast.jSerialComm.SerialPort p : com.fazecast.jSerialComm.SerialPort.getCommPorts())
			portas.add(identificador(p.getSystemPortName()));
		return Collections.enumeration(portas);
	}

	public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
		for (com.fazecast.jSerialComm.SerialPort p : com.fazecast.jSerialComm.SerialPort.getCommPorts())
			if (p.getSystemPortName().equalsIgnoreCase(name)) return identificador(p.getSystemPortName());
		throw new NoSuchPortException();
	}

	public String getName() {
		return name;
	}

	public String getCurrentOwner() {
		return currentOwner;
	}

	/**
	 * Always PORT_SERIAL in this stub, since jSerialComm lists only serial ports; RXTX also
	 * reports parallel and other port types.
	 */
	public int getPortType() {
		return PORT_SERIAL;
	}

	/** Opens the port, waiting up to "timeout" ms for its current owner to close it. */
	public synchronized CommPort open(String owner, int timeout) throws PortInUseException {
		// Unlike RXTX, the current owner is not told PORT_OWNERSHIP_REQUESTED while this waits, so
		// only its own close() ends the wait early.
		long fim = System.currentTimeMillis() + timeout;
		while (aberta && System.currentTimeMillis() < fim) {
			try {
				wait(Math.max(1, fim - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				break;
			}
		}
		com.fazecast.jSerialComm.SerialPort porta = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
		if (aberta || !porta.openPort()) throw new PortInUseException();
		aberta = true;
		currentOwner = owner;
		avisa(CommPortOwnershipListener.PORT_OWNED);
		return new SerialPort(this, porta);
	}

	synchronized void fechou() {
		aberta = false;
		currentOwner = null;
		avisa(CommPortOwnershipListener.PORT_UNOWNED);
		notifyAll();
	}

	private void avisa(int tipo) {
		for (CommPortOwnershipListener l : new ArrayList<>(ouvintes))
			l.ownershipChange(tipo);
	}

	public synchronized void addPortOwnershipListener(CommPortOwnershipListener l) {
		ouvintes.add(l);
	}

	public synchronized void removePortOwnershipListener(CommPortOwnershipListener l) {
		ouvintes.remove(l);
	}
}
