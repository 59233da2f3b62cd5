/*
 * Reads one framed reply from a serial scale on request, making up to 20 tries. Each try finds the
 * port by name, opens it, registers this object as the data listener and writes ENQ (0x05). It
 * then sleeps up to one second, and serialEvent interrupts that sleep when the ETX byte arrives.
 * The port is closed after every try, and the buffer is returned as soon as it matches the
 * expected pattern.
 */
package renrenix.local.elgin;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import softlenz.util.Datetime;

public class LeitorDaSerialJSerialComm implements SerialPortDataListener {
	private String porta;
	private String regex;
	private Thread threadSleeping;
	final static int TIMEOUT=2000;
	private InputStream input;


	/**
	 * Prints one read with a fixed pattern of whitespace and four digits, and one with the pattern
	 * given as the first argument.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(leBalancaStatic("COM1","\\s\\d{4}"));
		System.out.println(leBalancaStatic("COM1",args[0]));
	}

	public static String leBalancaStatic(String porta, String regexEsperada) throws IOException{
		LeitorDaSerialJSerialComm x=new LeitorDaSerialJSerialComm(porta,regexEsperada);
		return x.leBalanca();
	}

	public LeitorDaSerialJSerialComm(String porta, String regexEsperada) {
		this.porta = porta;
		this.regex = regexEsperada;
	}


	public String leBalanca() throws IOException{
		// After 20 tries, the last buffer is returned even if it never matched, and it may be
		// empty.
		for (int c=0;c<20;c++){
			if (c>0){
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
			System.out.println("\n\n--------------------- "+ c);
			//		prepara porta
			SerialPort comPort=null;
			SerialPort[] ports = SerialPort.getCommPorts();
			String s="";
			// Collects the names of the ports checked before a match, for the not-found message.
			for (SerialPort p:ports) {
				if(porta.equalsIgnoreCase(p.getSystemPortName())){
					comPort=p;
					break;
				}
				s+=" "+p.getSystemPortName();
			}
			if(comPort==null){
				throw new IOException("Porta ["+porta+"] não encontrada. Opções: ["+s+"]");
			}
			comPort.openPort();
			if(!comPort.isOpen()){
				for (SerialPort p:SerialPort.getCommPorts()) {
					System.out.println(p.getSystemPortName()+"/"+p.getPortDescription()+"/"+p.getDescriptivePortName()
							+" boudrate="+p.getBaudRate()
							+" parity="+p.getParity()
							+" databits="+p.getNumDataBits()
							+" stopbits="+p.getNumStopBits()
							);
				}
				throw new IOException("Não foi possível abrir porta");
			}
			input = comPort.getInputStream();
			OutputStream output = comPort.getOutputStream();
			//		setup event listener
			comPort.addDataListener(this);
			// enquire
			System.out.println("write/flush>>");
			// The error and the thread to wake are reset before ENQ goes out, so a fast reply can
			// already interrupt this thread.
			exc=null;
			threadSleeping=Thread.currentThread();
			try {
				output.write(0x05);
				output.flush();
			} catch (IOException e) {
				comPort.removeDataListener();
				comPort.closePort();
				input.close();
				output.close();
				throw e;
			}
			//		wait
			Date d=new Date();
			try {
				// An interrupt from serialEvent cuts the wait short; the catch only logs how long
				// the wait lasted.
				Thread.sleep(1000);
			} catch (Exception e) {
				long dif = Datetime.dateDiffInMiliSeconds(new Date(), d);
				System.out.println("*** interrompeu:"+dif+" ["+buffer+"]");
			}
			//		clean up - sempre
			comPort.removeDataListener();
			comPort.closePort();
			input.close();
			output.close();
			// A read error raised inside the listener is thrown here, after the port has been
			// closed.
			if(exc!=null){
				throw new IOException(exc);
			}
			//		return se achou
			if(buffer.matches(regex)){
				return buffer;
			}
		}
		return buffer;
	}

	/**
	 * The buffer is kept across tries and only cleared by an STX byte, so a try with no reply can
	 * return the previous content.
	 */
	private String buffer="";
	private Exception exc;

	@Override
	public void serialEvent(SerialPortEvent evt) {
		if (evt.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
			return;
		}
		try {
			boolean lendo=true;
			// Reads until the stream reports -1 or ETX ends the frame. STX empties the buffer, and
			// any other byte is appended as a char.
			while(lendo){
				int b = input.read();
				switch (b) {
				case -1:
					lendo=false;
					break;
				case 2:
					buffer="";
					break;
				case 3:
					lendo=false;
					if(threadSleeping.isAlive()){
						threadSleeping.interrupt();
					}
					break;
				default:
					buffer=buffer+(char)b;
					break;
				}
			}
		} catch (Exception e) {
			exc=e;
			System.out.println("exc:"+e);
		}

	}

	@Override
	public int getListeningEvents() {
		return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
	}

}
