/*
 * Emulates the device end of a serial scale link on a named port for testing. The event listener
 * collects bytes between a 0x02 start byte and a 0x03 end byte into buffer. It then interrupts the
 * thread sleeping in start(). Each round of start() waits up to a second and, whenever buffer
 * holds data, writes the fixed reply "000 000 000". After all rounds the port and streams are
 * closed and the last buffer is returned.
 */
package renrenix.local.iot;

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
import java.util.Enumeration;
import java.util.TooManyListenersException;

import softlenz.util.Datetime;

public class EmuladorDeBalanca implements SerialPortEventListener {
	
	private String porta;
	private Thread threadSleeping;

	public static void main(String[] args) throws  Exception{
		go("COM4");
	}
	
		
    public static String go(String porta) throws IOException, PortInUseException, NoSuchPortException, TooManyListenersException {
    	EmuladorDeBalanca x = new EmuladorDeBalanca(porta);
        return x.start(); 
    }
    
    
    public EmuladorDeBalanca(String porta) {
    	this.porta = porta;
    }

    /**
     * Serves as the open timeout in milliseconds and as the round count, so start() can run about
     * 2000 × 1.05 s when no frames arrive.
     */
    static final int TIMEOUT = 2000;      // millisecond

    private InputStream input;

    public String start() throws IOException, PortInUseException, NoSuchPortException, TooManyListenersException {
    	CommPort commPort;
   		// When the port cannot be opened, every known port is listed with owner and type before
   		// the exception is rethrown.
   		try {
	        CommPortIdentifier selectedPortIdentifier = CommPortIdentifier.getPortIdentifier(porta);            
	        commPort = selectedPortIdentifier.open(null, TIMEOUT);
   		} catch (Exception e) {
	    	Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
	    	while (portEnum.hasMoreElements()) {
	    		CommPortIdentifier currPortId = (CommPortIdentifier) portEnum.nextElement();
	    		System.out.println(" " + currPortId.getName() + " "
	    				+ currPortId.getCurrentOwner() + " " + currPortId.getPortType());
	    	}
   			throw e;
   		}
   		SerialPort serialPort = (SerialPort) commPort;
        input = serialPort.getInputStream();
    	OutputStream output = serialPort.getOutputStream();
    	
        serialPort.addEventListener(this);
        serialPort.notifyOnDataAvailable(true);

        for (int c=0; c<TIMEOUT; c++) {
	        if ( c > 0 ) {
	        	try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// skip
				}
	        }
	        System.out.println("\n\n--------------------- "+c);
	        // Stored each round so serialEvent can interrupt this sleep as soon as a frame ends.
	        threadSleeping = Thread.currentThread();
	        Date d = new Date();
	        try {
				Thread.sleep(1000);
			} catch (Exception e) {
				long dif = Datetime.dateDiffInMiliSeconds(new Date(), d);
		        System.out.println("*** interrompeu:"+dif+" ["+buffer+"]");
			}
	        // buffer is cleared only by a new 0x02 byte, so after one frame the reply is written
	        // again every round.
	        if ( buffer.isEmpty() ) {
	        	System.out.println("*** leu nada");
	        } else {
	        	System.out.println("write/flush>>");
		        String s = "000 000 000";
		        byte[] bytes = s.getBytes();
		        output.write(bytes, 0, bytes.length);
		        output.flush();
	        }
        }
        // closed after the last round: the answer is written to the open port
        serialPort.removeEventListener();
        serialPort.close();
        input.close();
        output.close();
        
        return buffer;
    }


	private String buffer = "";
	private Exception exc;
	private String resultado="";


	/**
	 * Reads until the end byte or end of stream; 0x02 restarts the buffer, and any other byte is
	 * appended as a char. An exception is kept in exc and printed.
	 */
	public void serialEvent(SerialPortEvent evt) {
        if (evt.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
        	try {
	            boolean flag = true;
	            while ( flag ) {
	            int b = input.read();
	            	switch( b ) {
	            		case 0x02:
	            			buffer="";
	            			break;
		            	case 0x03:
		            		flag=false;
		            		if ( threadSleeping.isAlive() ) {
		            			threadSleeping.interrupt();
		            		}
		            		break;
		            	case -1:
		            		flag=false;
		            		break;
		            	default:
		            		buffer+=(char)b;
	            	}
	            }
            } catch ( Exception e ) {
            	exc=e;
            	System.out.println("exc:"+e);
            }
        }
    }	
	
}
