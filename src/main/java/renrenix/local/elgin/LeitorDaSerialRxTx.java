/*
 * Reads one reply from a scale on a serial port through the RXTX library. leBalanca opens the
 * port, applies the baud rate, data bits, stop bits and parity, and registers this object as the
 * port listener. It then writes the byte 0x05 and sleeps while serialEvent collects the text
 * between STX (0x02) and ETX (0x03) into buffer. The ETX interrupts the sleeping thread so the
 * wait ends early. The port is closed after every attempt and reopened for the next one, up to 20
 * times, until buffer matches the caller's regex.
 */
package renrenix.local.elgin;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.TooManyListenersException;

import softlenz.util.Datetime;

public class LeitorDaSerialRxTx implements SerialPortEventListener {

	/**
	 * Polls COM5 a hundred times, one second apart, and prints each reply between brackets.
	 */
	public static void main(String[] args) throws Exception {
		for (int i = 0; i < 100; i++) {
			System.out.println(i + ": [" + LeitorDaSerialRxTx.leBalancaStatic("COM5", ".*") + "]");
			Thread.sleep(1000);
		}
	}

	private int baudRate = 9600;
	private int stopBits = SerialPort.STOPBITS_1;
	private int dataBits = SerialPort.DATABITS_8;
	private int parity = SerialPort.PARITY_NONE;

	/**
	 * A baudRate of zero or less keeps 9600; the other settings stay 8N1.
	 */
	public static String leBalancaStatic(String porta, String regexEsperada, int baudRate) throws IOException, PortInUseException,
	NoSuchPortException, TooManyListenersException, UnsupportedCommOperationException {
		LeitorDaSerialRxTx x = new LeitorDaSerialRxTx(porta, regexEsperada);
		if (baudRate > 0)
			x.baudRate = baudRate;
		return x.leBalanca();
	}
	
	// valores <= 0 mantem o padrao 9600 8N1
	public static String leBalancaStatic(String porta, String regexEsperada, int baudRate, int dataBits, int stopBits, int parity) throws IOException,
	PortInUseException, NoSuchPortException, TooManyListenersException, UnsupportedCommOperationException {
		LeitorDaSerialRxTx x = new LeitorDaSerialRxTx(porta, regexEsperada);
		if (baudRate > 0)
			x.baudRate = baudRate;
		if (stopBits > 0)
			x.stopBits = stopBits;
		if (dataBits > 0)
			x.dataBits = dataBits;
		// Only positive values override, so parity 0 keeps the PARITY_NONE default.
		if (parity > 0)
			x.parity = parity;
		return x.leBalanca();
	}
	
	public static String leBalancaStatic(String porta, String regexEsperada) throws IOException, PortInUseException,
			NoSuchPortException, TooManyListenersException, UnsupportedCommOperationException {
		LeitorDaSerialRxTx x = new LeitorDaSerialRxTx(porta, regexEsperada);
		return x.leBalanca();
	}

	private String port;
	private String regex;

	public LeitorDaSerialRxTx(String porta, String regexEsperada) {
		port = porta;
		regex = regexEsperada;
	}

	/**
	 * Static and shared by every instance, so the effective port settings are printed only by the
	 * first attempt in the JVM that opens a port.
	 */
	public static boolean firstTime = true;

	static final int TIMEOUT = 2000; // Tempo de Procura
	private InputStream input;

	/**
	 * Each attempt waits up to one second, plus a 50 ms pause before every attempt after the
	 * first. Twenty unmatched attempts therefore take about 20 × 1000 + 19 × 50 = 20,950 ms plus
	 * open time. An exception from opening, configuring or writing leaves the loop at once and
	 * propagates.
	 */
	public String leBalanca() throws IOException, PortInUseException, NoSuchPortException, TooManyListenersException,
	UnsupportedCommOperationException {
		for (int tentativa = 0; tentativa < 20; tentativa++) {
			if (tentativa > 0) try { Thread.sleep(50); } catch (InterruptedException e) { }

			System.out.println("\n\n--------------------- "+tentativa+" - "+firstTime);

			CommPort commPort;
			try {
				CommPortIdentifier selectedPortIdentifier = CommPortIdentifier.getPortIdentifier(port);

				// Waits up to TIMEOUT (2000 ms) for the port when another owner holds it.
				commPort = selectedPortIdentifier.open(null, TIMEOUT);
			} catch (Exception e) {
				// On any open failure, prints every known port with its owner and type, then
				// rethrows the original exception.
				Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
				while(portEnum.hasMoreElements()) {
					CommPortIdentifier currPortId = (CommPortIdentifier) portEnum.nextElement();
					System.out.println(" "+currPortId.getName()+" "+currPortId.getCurrentOwner()+" "+currPortId.getPortType());
				}

				throw e;
			}

			SerialPort serialPort = (SerialPort) commPort;

			try {
				serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
			} catch (UnsupportedCommOperationException e) {
				// a refused setting leaves the port free
				serialPort.close();
				throw e;
			}

			if (firstTime) {
				System.out.println("boudRate:" + serialPort.getBaudRate());
				System.out.println("dataBits:" + serialPort.getDataBits());
				System.out.println("parity:" + serialPort.getParity());
				System.out.println("stopBits:" + serialPort.getStopBits());
				firstTime = false;
			}

			input = serialPort.getInputStream();
			OutputStream output = serialPort.getOutputStream();

			// The listener and the waiting thread are set before 0x05 is written, so the reply is
			// not lost.
			threadSleeping = Thread.currentThread();
			try {
				serialPort.addEventListener(this);
				serialPort.notifyOnDataAvailable(true);

				output.write(0x05);
				output.flush();
			} catch (TooManyListenersException | IOException e) {
				serialPort.removeEventListener();
				serialPort.close();
				throw e;
			}

			// aguarda a resposta; serialEvent interrompe esta thread ao receber o ETX
			Date inicio = new Date();
			// Sleeps at most one second. If serialEvent interrupts on ETX, the catch logs how long
			// the reply took and what was read.
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				long dif = Datetime.dateDiffInMiliSeconds(new Date(), inicio);
				System.out.println("*** interrompeu:" + dif + " [" +buffer+"]");
			}

			// The listener is removed and the port closed on every attempt, so the next attempt
			// can register this object again on a freshly opened port.
			serialPort.removeEventListener();
			serialPort.close();

			input.close();
			output.close();
			// matches needs the whole buffer to fit the regex. Only an STX clears buffer, so a
			// reply without STX is appended to the previous attempt's text.
			if (buffer.matches(regex))
				break;
		}
		// After 20 unmatched attempts the last buffer is still returned, so callers must check its
		// content.
		return buffer;
	}

	private Thread threadSleeping;
	/**
	 * Written by the RXTX event thread in serialEvent and read by the leBalanca thread after it
	 * wakes.
	 */
	private String buffer = "";
	private Exception exc;
	private String resultado = "";

	@Override
	public void serialEvent(SerialPortEvent evt) {
		if (evt.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
			try {
				boolean lendo = true;
				while (lendo) {
					int dado = input.read();
					switch (dado) {
					case -1:
						// end of stream reached;
						lendo = false;
						break;
					case 0x02: // STX início do texto
						buffer = "";
						break;
					case 0x03: // ETX fim do texto
						lendo = false;
						if (threadSleeping.isAlive())
							threadSleeping.interrupt();
						break;
					default:
						buffer += (char) dado;
						break;
					}
				}
			} catch (Exception e) {
				// Read errors are stored and logged only; leBalanca continues with whatever buffer
				// holds.
				exc = e;
				System.out.println("exc:" + exc);
			}
		}
	}

}
