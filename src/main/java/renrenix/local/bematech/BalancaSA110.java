/*
 * Reads a weight from a serial scale and returns it as a parsed, JSON-serializable result. go
 * calls lePeso, which opens one static SerialRxTx shared by every instance on first use, polls it
 * up to 20 times under a lock, and wraps the last text read in a Peso. Peso classifies that text
 * by pattern into a weight with price and total, or into a status such as unstable, overload or
 * error. Port errors are mapped differently: a busy port raises ToInterfaceException, while a
 * missing port becomes an unrecognized Peso that carries the message.
 */
package renrenix.local.bematech;

import renrenix.local.Parametro;
import renrenix.local.Servico;
import renrenix.local.iot.SerialRxTx;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

import softlenz.json.JsonCodec;
import softlenz.json.Jsonnable;
import softlenz.util.RegexMatch;
import softlenz.util.Str;
import softlenz.util.Util;
import softlenz.web.ToInterfaceException;

@SuppressWarnings("serial")
public class BalancaSA110 extends Servico {

	/**
	 * Result of one scale reading; the raw text stays in buffer so that an unrecognized answer can
	 * still be shown.
	 */
	public static class Peso implements Jsonnable {
		
		public enum RESULTADOS {
			INSTAVEL, PRATO_ALIVIADO, SOBRECARGA, PESO, DESCONHECIDO, ERRO
		}
		
		/**
		 * Shared placeholder built by the no-argument constructor: resultado stays null and buffer
		 * is TIMEOUT, so toString gives [TIMEOUT].
		 */
		public static final Peso NAO_LIDO =new Peso();
		
		public Peso.RESULTADOS resultado;

		public int gramas;
		public double precoKg, total;
		
		private String buffer;
		
		private String erro;
		
		public Peso() {
			buffer="TIMEOUT";
		}
		
		public Peso(String s) {
			
			// Branches are tried in order, so the numeric frames are recognized before the
			// single-letter status prefixes; the prefixes are checked on the raw string, not the
			// trimmed one.
			buffer=s;

			// Ex. 980 10739 11
			if (s.trim().matches("\\d+\\s+\\d+\\s+\\d+")) {
				// Three numbers are grams, price per kg in cents and total in cents, so 980 10739
				// 11 gives 980 g, 107.39 and 0.11.
				s=s.trim();
				RegexMatch r=new RegexMatch(s, "(\\d+)\\s+(\\d+)\\s+(\\d+)");
				resultado=RESULTADOS.PESO; 
				gramas=r.getIntToken(); 
				precoKg=Util.round2(r.getIntToken()/100.0); 
				total=Util.round2(r.getIntToken()/100.0);
				
			} else if (s.toUpperCase().matches(".*PESO.*?\\:\\s*(\\d+\\S*)KG.*")) {
				// The match runs on the upper-cased text, so a lowercase label also counts; the
				// value is in kilograms and is multiplied by 1000, so 0.75 becomes 750 g, and no
				// price comes in this form.
				RegexMatch r=new RegexMatch(s.toUpperCase(), ".*PESO.*?\\:\\s*(\\d+\\S*)KG.*");
				System.out.println("\n"+r.toString());
				resultado=RESULTADOS.PESO;
				gramas=Util.round0(r.getDoubleToken()*1000);
				precoKg=0; total=0;
				
				//Ex. 12344
			} else if (s.trim().matches("\\d+")) {
				// A bare number is taken as grams with no price, e.g. 12344 gives 12344 g.
				resultado=RESULTADOS.PESO; 
				gramas=Str.strToInt(s); 
				precoKg=0; 
				total=0;
				
				// Ex. E6
			} else if (s.startsWith("E")) {
				resultado=RESULTADOS.ERRO; 
				erro=s.substring(1);
				
				// Ex. I+1478
			} else if (s.startsWith("I")) {
				resultado=RESULTADOS.INSTAVEL; 
				
				// Ex. N+0041
			} else if (s.startsWith("N")) {
				resultado=RESULTADOS.PRATO_ALIVIADO; 
				
				// Ex. S 8
			} else if (s.startsWith("S")) {
				resultado=RESULTADOS.SOBRECARGA; 
				
			} else {
				// Anything else, including an empty string, is DESCONHECIDO and is shown with its
				// raw text.
				resultado=RESULTADOS.DESCONHECIDO; 
			}
				
		}
		
		@Override
		public String toString() {
			if (resultado==Peso.RESULTADOS.DESCONHECIDO) 
				return resultado+"["+buffer+"]";
			else if (resultado==Peso.RESULTADOS.PESO) 
				return gramas+"g x "+Str.money("$", precoKg)+" = "+Str.money("$", total);
			else if (resultado==null) 
				return "["+buffer+"]";
			else 
				return resultado.toString();
		}

		public String toJson() {
			
			return
				"{ \"resultado\":"+JsonCodec.toJson(resultado)+
				",\"buffer\":"+JsonCodec.toJson(buffer)+
				",\"gramas\":"+JsonCodec.toJson(gramas)+
				",\"precoKg\":"+JsonCodec.toJson(precoKg)+ 
				",\"total\":"+JsonCodec.toJson(total)+
				"}";

		}

		@Override
		public void printJson(PrintWriter writer) {
			writer.print(toJson());
		}
		
	}
	
	public BalancaSA110() {
		// Instance field initializers run before this body, so PARAMETROS, declared below, is
		// already built here; it holds a single port setting whose default is COM1.
		parametros=PARAMETROS;
	}

	public BalancaSA110(String porta) throws PortInUseException, NoSuchPortException, IOException {
		this();
	}

	private Parametro[] PARAMETROS = { 
		new Parametro("port","Porta","text","COM1",true), 
	};	
	
	/**
	 * The lock and the port are static, so every instance shares one serial connection and two
	 * reads never run at once.
	 */
	private static String sync="";
	private static SerialRxTx serial=null;
	private static final String SEMAPHORO="xxx";
	
	private Peso lePeso() throws Exception  {

		synchronized (sync) {

			// The port named by whichever instance arrives first is opened here, and later calls
			// reuse it.
			if (serial==null) {
				System.out.println("Inicializando BalancaSA110 na "+getParametro("port"));
				serial=SerialRxTx.getInstance(getParametro("port"));
				System.out.println("boudRate:"+serial.baudRate);
				System.out.println("dataBits:"+serial.dataBits);
				System.out.println("parity:"+serial.parity);
				System.out.println("stopBits:"+serial.stopBits);
			}
			
			String buffer="";
			// Up to 20 reads are made 50 ms apart, and the loop stops at the first text Peso can
			// turn into a weight; a bare number is accepted only under 7 characters. If no read
			// qualifies, the last text is parsed anyway, so I+1478 gives INSTAVEL.
			for (int c=0; c<20; c++) { 
				if (c>0) {
					try { Thread.sleep(50); } catch (InterruptedException e) {}					
				}
				buffer=serial.leBalanca(1);
				if ( 
						buffer.trim().matches("\\d+\\s+\\d+\\s+\\d+") || 
						buffer.toUpperCase().matches(".*PESO.*?\\:\\s*(\\d+\\S*)KG.*") || 
						(buffer.trim().matches("\\d+") && buffer.length()<7)
					) {
					break;
				}
			}

			return new Peso(buffer);

		}

	}

	@Override
	public Peso go(HttpServletRequest request) throws Exception {
		
		Peso result;
		
		try {
			result=lePeso();
		} catch (gnu.io.PortInUseException e) {
			// A busy port is reported to the interface, while a missing port is returned as a
			// Peso; that message starts with neither a status letter nor a digit, so it parses as
			// DESCONHECIDO and toString shows it.
			throw new ToInterfaceException("Porta em uso: "+getParametro("port"));
		} catch (gnu.io.NoSuchPortException e) {
			return new Peso("Porta inexistente: "+getParametro("port"));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} 
		
		System.out.println("leu balança: "+result.toJson());
		
		return result;
	}

}
