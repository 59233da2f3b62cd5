/*
 * Polls a serial scale directly. On each attempt leBalanca opens the named port, registers this
 * object as its listener, sends ENQ and sleeps for up to one second. serialEvent collects the
 * bytes between STX and ETX into buffer and interrupts that sleep when ETX arrives. The port is
 * then closed, and the text is returned as soon as it looks like a weight, after at most 20
 * attempts.
 */
package renrenix.local.bematech;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.TooManyListenersException;

import softlenz.util.Datetime;

public class SA110 implements SerialPortEventListener {

	private String porta;

	private Thread threadSleeping;

	static final int TIMEOUT = 2000;

	private InputStream input;

	public static void main(String[] args) throws Exception { 
		System.out.println(leBalancaStatic("COM1"));
		
	}

	public static String leBalancaStatic(String porta) throws IOException, PortInUseException, NoSuchPortException, TooManyListenersException {
		SA110 x=new SA110(porta);
		return x.leBalanca();
	}

	public SA110(String porta) { 
		this.porta=porta;
	}
	
	public String leBalanca() throws IOException, PortInUseException, NoSuchPortException, TooManyListenersException { 
		
		// buffer carries over from one attempt to the next and is reset only when STX arrives.
		for (int c=0; c<20; c++) { 
			
			if (c>0) {
				try { Thread.sleep(50); } catch (InterruptedException e) {}					
			}

			System.out.println("\n\n--------------------- "+c);

			CommPortIdentifier selectedPortIdentifier = CommPortIdentifier.getPortIdentifier(porta); 

			CommPort commPort = selectedPortIdentifier.open("TigerControlPanel", 2000);

			SerialPort serialPort = (SerialPort) commPort;

			input = serialPort.getInputStream();

			OutputStream output = serialPort.getOutputStream();

			serialPort.addEventListener(this);

			serialPort.notifyOnDataAvailable(true);

			System.out.println("write/flush>>");
			output.write(0x05); // ENQ: solicita o peso
			output.flush();
			
			// serialEvent interrompe esta espera ao receber o fim do texto
			threadSleeping = Thread.currentThread();
			Date d=new Date();
			// The one-second sleep bounds the wait; an interrupt from serialEvent ends it early,
			// and the elapsed time is then printed.
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				long dif=Datetime.dateDiffInMiliSeconds(new Date(), d);
				System.out.println("*** interrompeu:"+dif+" ["+buffer+"]");
			}
			
			// The listener is removed and the port closed on every attempt, so the next attempt
			// can open the port again.
			serialPort.removeEventListener();
			serialPort.close();
			input.close();
			output.close();
			
			// Both patterns need leading whitespace: " 980 10739 11" or " 1478" is returned at
			// once, while an unpadded frame leads to another attempt.
			if (buffer.matches("\\s+\\d+\\s+\\d+\\s+\\d+")) return buffer;
			if (buffer.matches("\\s+\\d+")) return buffer;
			
		}
		
		return buffer;

	}

	private String buffer = "";
	private Exception exc;
	private String resultado ="";
	
	/**
	 * Reads until the stream returns -1 or ETX; a read failure is stored in exc rather than
	 * thrown.
	 */
	public void serialEvent(SerialPortEvent evt) { 

		if (evt.getEventType() == SerialPortEvent.DATA_AVAILABLE)
			try {

				boolean flag = true;

				while (flag) {

					int b = input.read();

					switch (b) {

					case -1:
						flag = false;
						break;

					case 0x03: // FIM TEXTO
						flag = false;
						if (threadSleeping.isAlive()) {
							threadSleeping.interrupt();
						}
						break;

					case 0x02: // INICIO TEXTO
						buffer="";
						break;

					
					default:
						buffer=buffer+(char)b;

						
					}

				}

			} catch (Exception e) {
				exc=e;
				System.out.println("exc:"+e);
			}

	}
		
}
