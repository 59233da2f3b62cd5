package gnu.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

/**
 * Stand-in for RXTX's gnu.io (see CommPortIdentifier): an open serial port on jSerialComm. Reads
 * never wait: read() answers -1 once no byte is left, as the event handlers expect.
 */
public class SerialPort extends CommPort {
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int STOPBITS_2 = 2;
	public static final int STOPBITS_1_5 = 3;
	public static final int PARITY_NONE = 0;

	private final CommPortIdentifier identificador;
	private final com.fazecast.jSerialComm.SerialPort porta;
	private SerialPortEventListener ouvinte;
	private volatile boolean avisaDados;

	SerialPort(CommPortIdentifier identificador, com.fazecast.jSerialComm.SerialPort porta) {
		this.identificador = identificador;
		this.porta = porta;
		porta.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
	}

	/** Parity and data bits as RXTX numbers them; stop bits 1, 2 or 3 (1.5). */
	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
		if (dataBits < 5 || dataBits > 8 || stopBits < 1 || stopBits > 3 || parity < 0 || parity > 4 || baudRate <= 0)
			throw new UnsupportedCommOperationException("Invalid Parameter");
		int parada = stopBits == STOPBITS_2 ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS
				: stopBits == STOPBITS_1_5 ? com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS
				: com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
		porta.setComPortParameters(baudRate, dataBits, parada, parity);
	}

	public int getBaudRate() {
		return porta.getBaudRate();
	}

	public int getDataBits() {
		return porta.getNumDataBits();
	}

	public int getParity() {
		return porta.getParity();
	}

	public int getStopBits() {
		int s = porta.getNumStopBits();
		return s == com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS ? STOPBITS_2
				: s == com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS ? STOPBITS_1_5 : STOPBITS_1;
	}

	public String getUARTType() {
		return "jSerialComm " + porta.getSystemPortPath();
	}

	@Override
	public InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int read() {
				byte[] b = new byte[1];
				return porta.readBytes(b, 1) == 1 ? b[0] & 0xff : -1;
			}

			@Override
			public int available() {
				return Math.max(0, porta.bytesAvailable());
			}
		};
	}

	@Override
	public OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) {
				porta.writeBytes(new byte[] { (byte) b }, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				porta.writeBytes(b, len, off);
			}
		};
	}

	/**
	 * One listener per port, called from a thread of its own while bytes wait to be read, once
	 * notifyOnDataAvailable(true).
	 */
	public void addEventListener(SerialPortEventListener l) throws TooManyListenersException {
		if (ouvinte != null) throw new TooManyListenersException();
		ouvinte = l;
		// Polls every 5 ms, so the event repeats for as long as bytes stay unread; RXTX raises it
		// from its native event loop as data arrives.
		Thread t = new Thread(() -> {
			while (ouvinte == l && porta.isOpen()) {
				if (avisaDados && porta.bytesAvailable() > 0)
					l.serialEvent(new SerialPortEvent(this, SerialPortEvent.DATA_AVAILABLE, false, true));
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "gnu.io " + identificador.getName());
		t.setDaemon(true);
		t.start();
	}

	public void removeEventListener() {
		ouvinte = null;
	}

	/**
	 * Only data events exist here; RXTX also offers notifyOnOutputEmpty, notifyOnCTS and others.
	 */
	public void notifyOnDataAvailable(boolean enable) {
		avisaDados = enable;
	}

	@Override
	public void close() {
		if (!porta.isOpen()) return;
		removeEventListener();
		porta.closePort();
		identificador.fechou();
	}
}
