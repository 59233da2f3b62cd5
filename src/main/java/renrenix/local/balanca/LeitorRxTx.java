/*
 * Reads a serial scale through RXTX in two modes that share one event reader. In read mode each
 * attempt opens the port and sends a request byte. It then sleeps up to 500 ms while serialEvent
 * gathers the STX/ETX frame into buffer and interrupts it, closes the port, and parses the frame
 * with Peso until the same frame arrives three times running. In continuo mode the port stays
 * open, serialEvent passes each frame to the BufferHandler, and a watchdog reports an empty frame
 * after two silent seconds. The static locks SYNC_PORTA and SYNC_LEITURA serialize port opening
 * and frame bookkeeping.
 */
package renrenix.local.balanca;

import gnu.io.CommPortIdentifier;
import gnu.io.CommPortOwnershipListener;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TooManyListenersException;

import softlenz.json.JSONWrapper;
import softlenz.util.Datetime;
import softlenz.util.Tools;
import softlenz.web.ToInterfaceException;

public class LeitorRxTx implements SerialPortEventListener, CommPortOwnershipListener {

	// ***************************************************************************
	public int baudRate = 9600;
	public int stopBits = 1;
	public int dataBits = 8;
	public int parity = 0;
	public String owner;
	public String port;
	/**
	 * Filled by serialEvent and cleared by read before each request; holds the text between STX
	 * and ETX, or "E" plus an exception message after a failed read.
	 */
	public String buffer = "";
	public String regex = null;

	private CommPortIdentifier selectedPortIdentifier = null;
	private BufferHandler handler;
	/**
	 * The thread that serialEvent interrupts at ETX; read sets it to itself so its 500 ms sleep
	 * ends as soon as a frame completes.
	 */
	private Thread threadSleeping;
	private InputStream comInputStream;
	private SerialPort serialPort;
	private OutputStream outputStream;

	/**
	 * String literals are interned, so these locks are shared by every instance: SYNC_PORTA serializes
	 * opening the port, SYNC_LEITURA the event reader.
	 */
	public static final String SYNC_PORTA = "1";
	public static final String SYNC_LEITURA = "2";
	private Exception exc;

	/**
	 * Receives each completed frame with the previous frame and the time that one arrived; in
	 * continuo an empty string signals two seconds without data.
	 */
	public interface BufferHandler {
		public void onBuffer(String buffer, String bufferAnterior, Date bufferAnteriorDataHora);
	}

	// ***************************************************************************
	public LeitorRxTx(final BufferHandler handler, String owner, String port, int baudRate, int dataBits, int stopBits, int parity) {
		this.handler = handler;
		this.owner = owner;
		this.port = port;
		this.baudRate = baudRate == 0 ? 9600 : baudRate;
		this.dataBits = dataBits == 0 ? 8 : dataBits;
		this.stopBits = stopBits == 0 ? 1 : stopBits;
		this.parity = parity == 0 ? SerialPort.PARITY_NONE : parity;
		try {
			selectedPortIdentifier = CommPortIdentifier.getPortIdentifier(this.port);
			if (selectedPortIdentifier.getPortType() != CommPortIdentifier.PORT_SERIAL) {
				throw new ToInterfaceException("Porta " + port + " não é serial: " + selectedPortIdentifier.getPortType());
			}
		} catch (NoSuchPortException e) {
			List<String> coms = getAvailablePorts();
			throw new ToInterfaceException("Porta " + port + " inexistente. Disponíveis " + coms);
		}
	}
	// ***************************************************************************

	public LeitorRxTx(String owner, String port, int baudRate, int dataBits, int stopBits, int parity, String regex) {
		this.owner = owner;
		this.regex = regex;
		this.port = port;
		this.baudRate = baudRate == 0 ? 9600 : baudRate;
		this.dataBits = dataBits == 0 ? 8 : dataBits;
		this.stopBits = stopBits == 0 ? 1 : stopBits;
		this.parity = parity == 0 ? SerialPort.PARITY_NONE : parity;
		try {
			selectedPortIdentifier = CommPortIdentifier.getPortIdentifier(this.port);
			if (selectedPortIdentifier.getPortType() != CommPortIdentifier.PORT_SERIAL) {
				throw new ToInterfaceException("Porta " + port + " não é serial: " + selectedPortIdentifier.getPortType());
			}
		} catch (NoSuchPortException e) {
			List<String> coms = getAvailablePorts();
			throw new ToInterfaceException("Porta " + port + " inexistente. Disponíveis " + coms);
		}
	}

	// ***************************************************************************
	public static JSONWrapper test(String comm) throws NoSuchPortException {
		JSONWrapper j = new JSONWrapper();
		try {
			CommPortIdentifier c = CommPortIdentifier.getPortIdentifier(comm);
			j.put("name", c.getName());
			j.put("owner", c.getCurrentOwner());
			j.put("portType", c.getPortType());
			SerialPort serialPort = (SerialPort) c.open("TESTE", 500);
			j.put("open", true);
			j.put("UARTtype", serialPort.getUARTType());
			serialPort.close();
			j.put("close", true);
		} catch (Exception e) {
			j.put("exc", e.getClass().getName());
		}
		return j;
	}

	public Peso read(int loop) throws UnsupportedCommOperationException, IOException, TooManyListenersException {
		SerialPort serialPort = null;
		OutputStream outputStream = null;
		try {
			int count = 0;
			int countIgual = 0;
			Peso result = null;
			// Sentinel whose buffer no real frame is expected to equal, so the first reading never
			// counts as a repeat.
			Peso resultAnterior = new Peso("!&^%2987328", null);
			for (int i = 0; i < loop; i++) {
				// count also counts the attempts that i-- re-runs, so at most 20 port openings
				// happen; reaching that cap returns null instead of the last reading.
				if (++count > 20) {
					result = null;
					break;
				}
				synchronized (SYNC_PORTA) {
					// The 500 ms passed to open is how long it waits for another owner to release
					// the port.
					selectedPortIdentifier.addPortOwnershipListener(this);
					serialPort = (SerialPort) selectedPortIdentifier.open(owner, 500);
					serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
					comInputStream = serialPort.getInputStream();
					outputStream = serialPort.getOutputStream();
					serialPort.addEventListener(this);
					serialPort.notifyOnDataAvailable(true);
					outputStream.write(0x05);
					outputStream.flush();
					threadSleeping = Thread.currentThread();
					buffer = "";
					boolean interrompeu = false;
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						interrompeu = true;
					}
					// Close errors are ignored so parsing still happens; nulling the streams keeps
					// the finally block from closing them twice.
					try {
						selectedPortIdentifier.removePortOwnershipListener(this);
						serialPort.removeEventListener();
						serialPort.close();
						serialPort = null;
						comInputStream.close();
						comInputStream = null;
						outputStream.close();
						outputStream = null;
					} catch (Exception e) {
					}
				}
				result = new Peso(buffer, regex);
				// With frames A, A, A the second sets countIgual to 1 and the third to 2, which
				// breaks and returns A. An empty or changed frame resets countIgual. i-- stops
				// repeats from using up loop, and the 50 ms pause spaces the next request.
				if (!result.getBuffer().isEmpty() && resultAnterior.getBuffer().equals(result.getBuffer())) {
					if (++countIgual > 1) {
						break;
					}
					resultAnterior = result;
					i--;
					Tools.sleep(50);
				} else {
					resultAnterior = result;
					countIgual = 0;
				}
			}
			return result;
		} catch (PortInUseException e) {
			throw new ToInterfaceException("Porta " + port + " em uso por outro programa.");
		} catch (Throwable e) {
			throw new ToInterfaceException("Porta " + port + " indisponível: " + e.getMessage());
		} finally {
			// Releases whatever an interrupted attempt left open; each close swallows its own
			// error so the rest still run.
			selectedPortIdentifier.removePortOwnershipListener(this);
			if (comInputStream != null)
				try {
					comInputStream.close();
				} catch (Exception e) {
				}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
				}
			}
			if (serialPort != null) {
				serialPort.removeEventListener();
				try {
					serialPort.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public void continuo() throws UnsupportedCommOperationException, IOException, TooManyListenersException, PortInUseException {
		// Unlike read, the port stays open after this returns.
		synchronized (SYNC_PORTA) {
			selectedPortIdentifier.addPortOwnershipListener(this);
			serialPort = (SerialPort) selectedPortIdentifier.open(owner, 500);
			try {
				serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
				comInputStream = serialPort.getInputStream();
				serialPort.addEventListener(this);
				serialPort.notifyOnDataAvailable(true);
			} catch (Exception e) {
				// a refused start leaves the port free
				selectedPortIdentifier.removePortOwnershipListener(this);
				serialPort.close();
				throw e;
			}
			outputStream = serialPort.getOutputStream();
			// ---------------------------------------------------------------------------
			// Avisa o handler com buffer vazio quando nada chega por 2 segundos
			Tools.runOnce(new Runnable() {
				@Override
				public void run() {
					// Resetting lastBufferTime after each empty report makes a silent port produce
					// one report about every two seconds. The last real frame reaches the handler
					// once as bufferAnterior before it becomes empty.
					while (true) {
						// under serialEvent's lock, so a frame arriving now is not overwritten
						synchronized (SYNC_LEITURA) {
							if (Datetime.secondsUntilNow(lastBufferTime) >= 2) {
								if (handler != null) {
									handler.onBuffer("", lastBuffer, lastBufferTime);
								}
								lastBuffer = "";
								lastBufferTime = new Date();
							}
						}
						Tools.sleep(1000);
					}
				}
			});
		}
	}

	public static List<String> getAvailablePorts() {
		List<String> coms = new ArrayList<String>();
		Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier currPortId;
		while (portEnum.hasMoreElements()) {
			currPortId = (CommPortIdentifier) portEnum.nextElement();
			if (currPortId.getPortType() != CommPortIdentifier.PORT_SERIAL)
				continue;
			coms.add(currPortId.getName());
		}
		return coms;
	}

	public static void main(String[] args) throws Exception {
		// Uses the constructor that sets no handler, so frames only update the reader's fields;
		// the loop prints a dot per second and '#' about every ten seconds.
		LeitorRxTx leitor = new LeitorRxTx("MAIN", "COM6", 9600, 8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE, null);
		leitor.continuo();

		Date dProximo = new Date();
		while (true) {
			Tools.sleep(1000);
			System.out.print('.');
			if (dProximo.before(new Date())) {
				System.out.println('#');
				dProximo = Datetime.sumSeconds(new Date(), 10);
			}
		}
	}

	private void write(int b) throws IOException {
		outputStream.write(0x05);
	}

	// ***************************************************************************
	private String lastBuffer = "";
	private Date lastBufferTime = new Date();

	public void serialEvent(SerialPortEvent evt) {
		synchronized (SYNC_LEITURA) {
			if (evt.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
				try {
					boolean flag = true;
					// Reads byte by byte until the stream returns -1 or an ETX ends the frame;
					// bytes after that ETX wait for the next event. STX restarts buffer and any
					// other byte is appended as a char.
					while (flag) {
						int b = comInputStream.read();
						switch (b) {
						case -1:
							flag = false;
							break;
						case 2:
							buffer = "";
							break;
						case 3:
							flag = false;
							// Wakes read before the handler runs; the handler sees the new frame
							// with the previous one and its time, which are updated only
							// afterwards.
							if (threadSleeping != null && threadSleeping.isAlive()) {
								threadSleeping.interrupt();
							}
							if (handler != null) {
								handler.onBuffer(buffer, lastBuffer, lastBufferTime);
							}
							lastBuffer = buffer;
							lastBufferTime = new Date();
							break;
						default:
							buffer = buffer + (char) b;
						}
					}
				} catch (Exception e) {
					exc = e;
					// The error text replaces buffer only when no frame data was gathered, so Peso
					// classifies it as ERRO by its "E" prefix; partial data is kept.
					if (buffer.isEmpty()) {
						buffer = "E" + e.getMessage();
						if (threadSleeping != null && threadSleeping.isAlive()) {
							threadSleeping.interrupt();
						}
					}
				}
			}
		}
	}

	/**
	 * Ownership notifications are registered for but ignored.
	 */
	public void ownershipChange(int type) {
	}

}
