/*
 * Reads one framed reply from a device on a named serial port. leBalanca opens the port, registers
 * this object as the port's event listener and writes byte 5. It then sleeps for up to one second
 * while serialEvent, on the driver's callback thread, collects bytes between 2 and 3 into buffer
 * and interrupts the sleeping thread when the frame ends or a read fails. buffer, exc, input and
 * threadSleeping are shared by the two threads. The port is opened for each read and released in
 * finally, and getInstance keeps one object per port-name string.
 */
package renrenix.local.iot;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import softlenz.util.Datetime;

public class SerialRxTx implements SerialPortEventListener {
	/**
	 * Scans every listed port 100 times, 3 seconds apart; only ports with no current owner are
	 * opened, read once and closed, and a failure on one port is printed without stopping the
	 * scan.
	 */
	public static void testaPortas(String[] args) throws Exception {
		for (int i = 0; i < 100; i++) {
			Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
			while (portEnum.hasMoreElements()) {
				CommPortIdentifier currPortId = (CommPortIdentifier) portEnum.nextElement();
				System.out.print("\n" + i + " " + currPortId.getName());
				if (currPortId.getCurrentOwner() == null) {
					try {
						SerialRxTx x = new SerialRxTx(currPortId.getName());
						System.out.println(" [" + x.leBalanca(1) + "]");
						x.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			Thread.sleep(3000);
		}
	}

	public static void main(String[] args) throws Exception {
		String com = "COM3";

		System.out.println("Abrindo " + com);
		SerialRxTx x = SerialRxTx.getInstance(com);
		// These settings come from the constructor's one-time open and stay in the fields after
		// close, because close only clears serialPort.
		System.out.println("boudRate:" + x.baudRate);
		System.out.println("dataBits:" + x.dataBits);
		System.out.println("parity:" + x.parity);
		System.out.println("stopBits:" + x.stopBits);
		for (int i = 0; i < 100; i++) {
			Date d = new Date();
			try {
				String s = x.leBalanca(1);
				System.out.println(i + ": [" + s + "] " + Datetime.milisecondsUntilNow(d) + "ms");
			} catch (Exception e) {
				e.printStackTrace();
			}
			Thread.sleep(1000);
		}
		if (x != null)
			x.close();
	}

	/**
	 * Keyed by the exact string passed in, while port matching is case-insensitive, so "com3" and
	 * "COM3" are cached as separate objects.
	 */
	private static Hashtable<String, SerialRxTx> instances = new Hashtable<String, SerialRxTx>();

	private String port;
	private Thread threadSleeping;
	private SerialPort serialPort;
	public int baudRate;
	public int dataBits;
	public int parity;
	public int stopBits;
	/**
	 * Milliseconds that open waits to obtain the port.
	 */
	final static int TIMEOUT = 2000;

	public static SerialRxTx getInstance(String port) throws Exception {
		SerialRxTx instance = instances.get(port);
		if (instance == null) {
			instance = new SerialRxTx(port);
			instances.put(port, instance);
		}
		return instance;
	}

	/**
	 * Opens the port only to record baudRate, dataBits, parity and stopBits, then releases it; a
	 * missing or busy port makes the constructor throw.
	 */
	public SerialRxTx(String port) throws Exception {
		this.port = port;
		getSerialPort();
		close();
	}

	private void getSerialPort() throws Exception {
		this.serialPort = getSerialPort(port);
		baudRate = serialPort.getBaudRate();
		dataBits = serialPort.getDataBits();
		parity = serialPort.getParity();
		stopBits = serialPort.getStopBits();
	}

	/**
	 * Can be called repeatedly: it does nothing when serialPort is null, removes the listener
	 * before closing, prints close errors, and always clears serialPort.
	 */
	public void close() {
		try {
			if (serialPort != null) {
				removeEventListener();
				serialPort.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		serialPort = null;
	}

	private InputStream input;

	/**
	 * Makes up to max attempts and returns the first non-empty buffer; with max 1 and no reply
	 * within a second it returns "", and with max 0 or less the port is opened and closed and ""
	 * is returned.
	 */
	public synchronized String leBalanca(int max) throws Exception {
		// Cleared so an error left over from an earlier read doesn't abort this one.
		this.exc = null;
		getSerialPort();
		try {
			buffer = "";
			for (int c = 0; c < max; c++) {
				if (exc != null)
					throw exc;
				// The 50 ms pause comes only between attempts, never before the first.
				if (c > 0)
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}

				input = serialPort.getInputStream();
				OutputStream output = serialPort.getOutputStream();

				try {
					// Input and the waiting thread must be assigned before the listener is added,
					// because serialEvent uses them.
					threadSleeping = Thread.currentThread();
					serialPort.addEventListener(this);
					serialPort.notifyOnDataAvailable(true);
					// Byte 5 is the request; the reply is expected between bytes 2 and 3, as
					// parsed in serialEvent.
					output.write(5);
					output.flush();
				} catch (Exception e) {
					exc = e;
				}
				if (exc == null) {
					threadSleeping = Thread.currentThread();
					Date d = new Date();
					try {
						// Ends after one second, or earlier when serialEvent interrupts this
						// thread on byte 3 or on a read error; the interrupt is caught and the
						// elapsed time it computes is discarded.
						Thread.sleep(1000);
					} catch (Exception e) {
						Datetime.dateDiffInMiliSeconds(new Date(), d);
					}
				}
				// Stops further callbacks before the streams are closed.
				removeEventListener();
				input.close();
				output.close();

				// Data gathered takes precedence over a recorded error.
				if (!buffer.isEmpty())
					return buffer;
				if (exc != null)
					throw exc;
			}
			return buffer;
		} finally {
			// Runs on every exit, including thrown errors, so the port is never kept between
			// calls.
			close();
		}
	}

	@SuppressWarnings("unchecked")
	public static SerialPort getSerialPort(String port) throws Exception {
		CommPortIdentifier selectedPortIdentifier = null;
		try {
			Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();
			String s = "";
			String delim = "";
			while (portEnum.hasMoreElements()) {
				CommPortIdentifier currPortId = (CommPortIdentifier) portEnum.nextElement();
				if (currPortId.getName().equalsIgnoreCase(port))
					selectedPortIdentifier = currPortId;
				else {
					s += delim + currPortId.getName();
					delim = ",";
				}
			}
			if (selectedPortIdentifier == null)
				throw new RuntimeException("CommPort [" + port + "] not found. Available ones are: [" + s + "]");

			selectedPortIdentifier = CommPortIdentifier.getPortIdentifier(selectedPortIdentifier.getName());
			CommPort commPort = selectedPortIdentifier.open(null, TIMEOUT);
			return (SerialPort) commPort;

		} catch (PortInUseException e) {
			throw new RuntimeException("CommPort [" + port + "] in use.", e);
		}
	}

	private String buffer = "";
	private Exception exc;
	private String resultado = "";

	/**
	 * Does nothing once exc is set. On DATA_AVAILABLE it reads byte by byte: -1 stops, 2 empties
	 * buffer, 3 stops and wakes the reader, and any other byte is appended as a char. For example,
	 * the bytes 2, '1', '2', 3 leave "12".
	 */
	public void serialEvent(SerialPortEvent evt) {
		if (exc != null) {
			System.out.println("evt:" + evt.getEventType() + " exc:" + exc);
			return;
		}
		if (evt.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
			try {
				int b;
				boolean flag = true;
				while (flag) {
					switch (b = input.read()) {
					case -1:
						flag = false;
						break;
					case 2:
						// STX: start of a new frame
						buffer = "";
						break;
					case 3:
						// ETX: frame complete, wake the waiting reader
						flag = false;
						if (threadSleeping.isAlive())
							threadSleeping.interrupt();
						break;
					default:
						buffer += (char) b;
						break;
					}
				}
			} catch (Exception e) {
				// Records the error, stops callbacks and wakes the reader, which then throws it if
				// no data was gathered.
				this.exc = e;
				System.out.println("evt:" + evt.getEventType() + " exc:" + e);
				removeEventListener();
				if (threadSleeping.isAlive())
					threadSleeping.interrupt();
			}
		}

	}

	/**
	 * Errors are swallowed, including the NullPointerException raised when serialPort has already
	 * been cleared.
	 */
	private void removeEventListener() {
		try {
			serialPort.removeEventListener();
		} catch (Exception ex) {
			// Ignore the exception
		}
	}

}
