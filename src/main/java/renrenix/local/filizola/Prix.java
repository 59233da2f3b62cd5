/*
 * Serves scale readings for a scale whose replies may carry extra fields or a kilogram value.
 * lePeso reads through LeitorDaSerialRxTx with the stored port parameters and stops retrying at
 * the first reply containing a digit. The reply is parsed into a Peso, which go returns to HTTP
 * callers and run prints as a self-test. main sweeps ports and framing settings to find one that
 * answers. Readings are serialized on a static lock.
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
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;
import java.util.TooManyListenersException;

import javax.servlet.http.HttpServletRequest;

import softlenz.json.JsonCodec;
import softlenz.json.Jsonnable;
import softlenz.util.Datetime;
import softlenz.util.RegexMatch;
import softlenz.util.Str;
import softlenz.util.Util;
import softlenz.web.ToInterfaceException;

public class Prix extends Servico {
	public static class Peso implements Jsonnable {

		public enum RESULTADOS {
			INSTAVEL, PRATO_ALIVIADO, SOBRECARGA, PESO, DESCONHECIDO, ERRO};

			/**
			 * Marks a reading never taken: resultado stays null, so toString gives "[TIMEOUT]".
			 */
			public static final Peso NAO_LIDO = new Peso();

			public RESULTADOS resultado;
			public int gramas;


			private String buffer;
			private String erro;

			public Peso() {
				buffer = "TIMEOUT";
			}

			/**
			 * s must not be null. The branches are tried in order, so a prefix letter wins over
			 * any digits, and plain digits with an untrimmed length under 7 are grams. Next,
			 * digits, one whitespace character and more digits take gramas from Str.leftOf of the
			 * trimmed text at a space, e.g. "1250 0003". A text such as "1234567" fails all three
			 * digit patterns and ends as DESCONHECIDO.
			 */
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
					gramas = Str.strToInt(s.trim());
				} else if (s.trim().matches("\\d+\\s\\d+.*")) {  //Em regex explicando \d+\s\d+ significa um número, seguido de um separador (normalmente o espaço), seguido de mais números/qualquer coisa
					resultado = RESULTADOS.PESO;
					gramas = Str.strToInt(Str.leftOf(s.trim()," "));
				}else if (s.trim().matches(".*\\s(\\d+,\\d+) kg.*")) {  //prix
					double d = RegexMatch.getDouble(s, ".*\\s(\\d+\\S*\\d) kg.*");
					resultado = RESULTADOS.PESO;
					gramas = Util.round0(d*1000);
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
	 * Collects the ports, then visits them in reverse enumeration order. Each COM port gets 4 baud
	 * rates × 2 stop-bit counts × 3 parities = 24 tries with 8 data bits. A failure prints its
	 * message, and the sweep goes on.
	 */
	public static void main(String[] args) throws Exception {
		int[] br = {9600, 4800, 2400, 1200}; 
		int[] sb = {1,2};
		// new int[3] starts as zeros, so the parities are tried in the order 0, 2, 1.
		int[] par = new int[3]; par[1]=2; par[2]=1; // 0 nenhuma, 1 impar, 2 par

		Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
		List<CommPortIdentifier> list = new ArrayList();

		while(portEnum.hasMoreElements()) {
			CommPortIdentifier currPortId = (CommPortIdentifier) portEnum.nextElement();
			list.add(currPortId);
		}
		
		for (int i=list.size()-1; i>=0; i--) {
			CommPortIdentifier currPortId = list.get(i);
			String com = currPortId.getName();
			System.out.println("--------------- "+com);
			if (com.toUpperCase().startsWith("COM")) {
				for (int baud:br)
					for (int stopBits : sb) {
						for (int parity : par) {

							try {
								
								String buffer = LeitorDaSerialRxTx.leBalancaStatic(com, ".*",baud, 8,stopBits, parity);
								Peso p = new Peso(buffer);
								System.out.println("---------------");
								System.out.println(com+"    " + baud  + " stopBits:"+stopBits + " dataBits:8 "+" parity:"+parity);
								// Peso(String) sets resultado on every branch, so name() always
								// has a value here.
								System.out.println("    '" +buffer+ "' " + p.resultado.name()+" "+p.gramas+"g");  
								System.out.println("---------------");
							} catch (Exception e) {
								System.out.println("---------------");
								System.out.println(com+"    " + baud  + " stopBits:"+stopBits + " dataBits:8 "+" parity:"+parity);
								System.out.println("    '" +e.getMessage()+ "' " );  
								System.out.println("---------------");
							}
						}
					}
			}
		}
	}

	/**
	 * Instance field initializers run before this body, so PARAMETROS is already filled.
	 */
	public Prix() {
		this.parametros = PARAMETROS;
	}

	public Prix(String porta) throws PortInUseException,
	NoSuchPortException, IOException {
		this();
	}

	/**
	 * Stopbits and parity at 0 keep the reader's defaults, so the default port runs at 9600 8N1.
	 */
	private final Parametro[] PARAMETROS = new Parametro[] {
		new Parametro("port", "Porta", "text", "COM3",true),
		new Parametro("baudRate", "baudRate", "text", "9600",true),
		new Parametro("dataBits", "dataBits", "text", "8",true),
		new Parametro("stopBits", "stopBits", "text", "0",true),
		new Parametro("parity", "parity", "text", "0",true) //0 paridade
	};

	/**
	 * String literals are interned, so this is the same lock object as BalancaCS15's sync.
	 */
	private static String sync = "";
	/**
	 * Static, so the resolved port settings are printed only for the first reading in the JVM.
	 */
	private static boolean primeira = true;
	
	private Peso lePeso() throws IOException, PortInUseException, NoSuchPortException, TooManyListenersException, UnsupportedCommOperationException {
		synchronized (sync) {
			if (primeira) { System.out.println(getParametro("port") +" " +".*\\d+.*"+" "+Str.strToInt(getParametro("baudRate"))+" "+Str.strToInt(getParametro("dataBits"))+" "+Str.strToInt(getParametro("stopBits"))+" "+Str.strToInt(getParametro("parity")) ); primeira=false;}
			
			// ".*\\d+.*" accepts the first reply that contains a digit anywhere, so an E-prefixed
			// reply with digits also stops the retries and is parsed as ERRO.
			String buffer = LeitorDaSerialRxTx.leBalancaStatic(getParametro("port"),".*\\d+.*", Str.strToInt(getParametro("baudRate")),  Str.strToInt(getParametro("dataBits")), Str.strToInt(getParametro("stopBits")),  Str.strToInt(getParametro("parity"))); 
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
