/*
 * Serves a scale reading as a service. lePeso reads the serial port through LeitorDaSerialRxTx,
 * using the port settings stored as parameters, and parses the reply into a Peso. go returns that
 * Peso to HTTP callers, and run prints it as a self-test. Peso classifies the raw text by its
 * first letter or, for plain digits, as a weight in grams. Readings are serialized on a static
 * lock.
 */
package renrenix.local.filizola;

import renrenix.local.Parametro;
import renrenix.local.Servico;
import renrenix.local.elgin.LeitorDaSerialRxTx;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.TooManyListenersException;

import javax.servlet.http.HttpServletRequest;

import softlenz.json.JsonCodec;
import softlenz.json.Jsonnable;
import softlenz.util.Datetime;
import softlenz.util.Str;
import softlenz.web.ToInterfaceException;

public class BalancaCS15 extends Servico {

	/**
	 * Parsed scale reply that keeps the raw text and is written to JSON as resultado, buffer and
	 * gramas.
	 */
	public static class Peso implements Jsonnable {

		public enum RESULTADOS {
			INSTAVEL, PRATO_ALIVIADO, SOBRECARGA, PESO, DESCONHECIDO, ERRO};

		/**
		 * Marks a reading never taken: buffer is "TIMEOUT" and resultado is null, so toString
		 * gives "[TIMEOUT]".
		 */
		public static final Peso NAO_LIDO = new Peso();

		public RESULTADOS resultado;
		public int gramas;


		private String buffer;
		private String erro;

		public Peso() {
			buffer = "TIMEOUT";
		}

		public Peso(String s) {
			buffer = s;
			if (s.startsWith("E")) {
				resultado = RESULTADOS.ERRO;
				erro = s.substring(1);
			} else if (s.startsWith("I")) {
				resultado = RESULTADOS.INSTAVEL;
			} else if (s.startsWith("N")) {
				resultado = RESULTADOS.PRATO_ALIVIADO;
			} else if (s.startsWith("S")) {
				resultado = RESULTADOS.SOBRECARGA;
			} else if (s.trim().matches("\\d+") && s.length()<7) {
				resultado = RESULTADOS.PESO;
				gramas = Str.strToInt(s);
			} else {
				resultado = RESULTADOS.DESCONHECIDO;
			}
		}

		@Override
		public String toString() {
			if (resultado==RESULTADOS.DESCONHECIDO) {
				return resultado+"["+buffer+"]";
			} else if (resultado==RESULTADOS.PESO) {
				return gramas+"g";
			} else if (resultado==null) {
				return "["+buffer+"]";
			} else {
				return resultado+"";
			}			
		}

		public String toJson() {
			return "{ \"resultado\":"+JsonCodec.toJson(resultado)+","
            +"\"buffer\":"+JsonCodec.toJson(buffer)+","
            +"\"gramas\":"+JsonCodec.toJson(gramas)
            +"}";
		}


		@Override
		public void printJson(PrintWriter writer) {
			writer.print(toJson());	
		}


	}

	/**
	 * Tries every COM port at 2400, 4800 and 9600 baud with 1 or 2 stop bits, 8 data bits and
	 * parity 0 (kept as none), printing each raw reply. Any exception ends the scan.
	 */
	public static void main(String[] args) throws Exception {
		int[] br = {2400, 4800, 9600}; 
		int[] sb = {1, 2}; 

		Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
		while(portEnum.hasMoreElements()) {
			CommPortIdentifier currPortId = (CommPortIdentifier) portEnum.nextElement();
			String com = currPortId.getName();
			System.out.println("---------------");
			System.out.println(com);
			if (com.toUpperCase().startsWith("COM")) {
				for (int baud:br)
					for (int stopBits : sb) {
						System.out.println("    " + baud  + " stopBits:"+stopBits  );
						String buffer = LeitorDaSerialRxTx.leBalancaStatic(com, ".*",baud, 8,stopBits, 0);  //0 paridade	               	
						System.out.println("    '" +buffer+ "'");  
					}
			}
		}
	}
	
	/**
	 * Instance field initializers run before this body, so PARAMETROS is already filled when it is
	 * assigned.
	 */
	public BalancaCS15() {
		this.parametros = PARAMETROS;
	}

	public BalancaCS15(String porta) throws PortInUseException,
			NoSuchPortException, IOException {
		this();
	}

	/**
	 * Defaults are strings parsed by Str.strToInt in lePeso. Stopbits and parity at 0 fall under
	 * the reader's "zero or less keeps the default" rule, so the default port runs at 9600 8N1.
	 */
	private final Parametro[] PARAMETROS = new Parametro[] {
			new Parametro("port", "Porta", "text", "COM3",true),
			new Parametro("baudRate", "baudRate", "text", "9600",true),
			new Parametro("dataBits", "dataBits", "text", "8",true),
			new Parametro("stopBits", "stopBits", "text", "0",true),
			new Parametro("parity", "parity", "text", "0",true) //0 paridade
	};

    /**
     * String literals are interned, so this lock is the same object as Prix's sync, and readings
     * from both classes take turns.
     */
    private static String sync = "";

	private Peso lePeso() throws IOException, PortInUseException, NoSuchPortException, TooManyListenersException, UnsupportedCommOperationException {
		synchronized (sync) {
			// The regex makes the reader retry until the reply starts with optional spaces and
			// then digits. A status reply such as "I" never matches and comes back only after all
			// attempts.
			String buffer = LeitorDaSerialRxTx.leBalancaStatic(getParametro("port"),"\\s*\\d+.*", Str.strToInt(getParametro("baudRate")),  Str.strToInt(getParametro("dataBits")), Str.strToInt(getParametro("stopBits")),  Str.strToInt(getParametro("parity"))); 
	        Peso peso = new Peso(buffer); 
	        return peso; 
		}
	}

	@Override
	public Peso go(HttpServletRequest request) throws Exception {
		Peso result;
		try {
			result = lePeso();
		} catch (PortInUseException e) {
			throw new ToInterfaceException("Porta em uso: "+getParametro("port"),e);
		} catch (NoSuchPortException e) {
			return new Peso("EPorta inexistente: "+getParametro("port"));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		System.out.println("leu balança: "+result);
		return result;  
	}

	@Override
	public void run() {
		Datetime.setThreadTimezone(TimeZone.getDefault());
		System.out.print("        testando Balança: " + getClass().getName());
		try {
			Peso p = lePeso();
			System.out.println("  OK: " + p.gramas + "g");
		} catch (Exception e) {
			System.out.println("  *** Falhou: " + e.getMessage() + " "
					+ e.getClass().getName());
		}
	}

}
