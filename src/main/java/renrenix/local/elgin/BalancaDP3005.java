/*
 * Reads a weight from a serial scale and reports it as a Peso result. The nested Peso class turns
 * the raw reply into a result kind and a gram value. lePeso passes the configured port settings to
 * LeitorDaSerialRxTx.leBalancaStatic, holding one static lock so that only one read runs at a
 * time. go serves that reading to a request and turns port errors into an interface exception or
 * an ERRO result. run does the same read once as a startup test.
 */
package renrenix.local.elgin;

import renrenix.local.Parametro;
import renrenix.local.Servico;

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

public class BalancaDP3005 extends Servico{

	/**
	 * Decodes one raw scale reply; resultado stays null only for the no-argument constructor,
	 * whose buffer is "TIMEOUT".
	 */
	public static class Peso implements Jsonnable{
		public enum RESULTADOS{
			INSTAVEL, PRATO_ALIVIADO,	SOBRECARGA,PESO,  DESCONHECIDO, ERRO
		}
		public static final Peso NAO_LIDO=new Peso();
		public RESULTADOS resultado;
		public int gramas;
		private String buffer;
		private String erro;
		public Peso(){
			this.buffer="TIMEOUT";
		}
		/**
		 * The first letter picks the result, so buffer must not be null. For example, "EPorta"
		 * gives ERRO with erro "Porta", and " 01234" trims to five digits, giving PESO with gramas
		 * from Str.strToInt. "1234567" has seven digits, fails the length check and becomes
		 * DESCONHECIDO.
		 */
		public Peso(String buffer){
			this.buffer=buffer;
			if(buffer.startsWith("E")){
				resultado=RESULTADOS.ERRO;
				erro=buffer.substring(1);
			}else if(buffer.startsWith("I")){
				resultado=RESULTADOS.INSTAVEL;
			}else if(buffer.startsWith("N")){
				resultado=RESULTADOS.PRATO_ALIVIADO;
			}else if(buffer.startsWith("S")){
				resultado=RESULTADOS.SOBRECARGA;
			}else if(buffer.trim().matches("\\d+") && buffer.trim().length()<7){
				resultado=RESULTADOS.PESO;
				gramas=Str.strToInt(buffer.trim());
			}else{
				resultado=RESULTADOS.DESCONHECIDO;
			}
		}

		@Override
		public String toString() {
			// A null resultado (NAO_LIDO) prints as "[TIMEOUT]", and DESCONHECIDO keeps the raw
			// buffer so the reply can be inspected.
			if (resultado==RESULTADOS.DESCONHECIDO)
				return resultado+ "[" + buffer + "]";
			else if (resultado==RESULTADOS.PESO)
				return gramas + "g";
			else if (resultado==null)
				return "[" + buffer + "]";
			else
				return resultado.toString();
		}

		public String toJson() {
			return "{ \"resultado\":"+ JsonCodec.toJson(resultado)
					+ ","
					+ "\"buffer\":"+ JsonCodec.toJson(buffer)
					+ ","
					+ "\"gramas\":"+ JsonCodec.toJson(gramas)
					+"}";
		}

		@Override
		public void printJson(PrintWriter writer) {
			writer.print(toJson());
		}
	}

	/**
	 * Probes every port whose name starts with COM at three baud rates and two stop-bit counts,
	 * six reads per port, with 8 data bits and parity 0. The pattern ".*" accepts any reply, so
	 * each raw answer is printed.
	 */
	public static void main(String[] args) throws Exception{
		int bauds[]=new int[]{2400,4800,9600};
		int[] stopBitsList = new int[]{1,2};
		Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
        while (portEnum.hasMoreElements()){
            CommPortIdentifier currPortId = (CommPortIdentifier) portEnum.nextElement();
            String com=  currPortId.getName();
            System.out.println("---------------");
            System.out.println(com);
            if(com.toUpperCase().startsWith("COM")){
            	for(int baud:bauds){
            		for (int stopBits:stopBitsList){
                		System.out.println("    "+baud +" stopBits:"+stopBits);
                		String buffer=LeitorDaSerialRxTx.leBalancaStatic(com,".*",baud,8, stopBits,0);
                		System.out.println("    '"+buffer+"'");
            		}
            	}
            }
        }
	}

	/**
	 * Instance field initializers run before this body, so PARAMETROS is already built when it is
	 * assigned here.
	 */
	public BalancaDP3005(){
		this.parametros=PARAMETROS;
	}

	public BalancaDP3005(String porta) throws PortInUseException, NoSuchPortException, IOException {
		this();
	}
	/**
	 * Every value is kept as text and converted to an int by Str.strToInt only when lePeso reads.
	 */
	private final Parametro[] PARAMETROS=new Parametro[]{
		    new Parametro(
		    		"port" //param
		    		,"Porta" //label
		    		,"text" //type
		    		,"COM3" //default
		    		,true //required
		    		)
		    ,new Parametro(
		    		"baudRate" //param
		    		,"baudRate" //label
		    		,"text" //type
		    		,"9600" //default
		    		,true //required
		    		)
		    ,new Parametro(
		    		"dataBits" //param
		    		,"dataBits" //label
		    		,"text" //type
		    		,"8" //default
		    		,true //required
		    		)
		    ,new Parametro(
		    		"stopBits" //param
		    		,"stopBits" //label
		    		,"text" //type
		    		,"0" //default
		    		,true //required
		    		)
		    ,new Parametro(
		    		"parity" //param
		    		,"parity" //label
		    		,"text" //type
		    		,"0" //default
		    		,true //required
		    		)
	};

	/**
	 * The field is static, so the lock is shared by all instances and two services cannot read the
	 * port at the same time.
	 */
	private static String sync="";
	private Peso lePeso() throws IOException, PortInUseException, NoSuchPortException, TooManyListenersException, UnsupportedCommOperationException{
		synchronized (sync){
			// The pattern asks for a reply that starts with optional whitespace followed by
			// digits.
			String buffer = LeitorDaSerialRxTx.leBalancaStatic(
					getParametro("port")
					,"\\s*\\d+.*"
					,Str.strToInt(getParametro("baudRate"))
					,Str.strToInt(getParametro("dataBits"))
					,Str.strToInt(getParametro("stopBits"))
					,Str.strToInt(getParametro("parity")));
			return new Peso(buffer);
		}
	}

	@Override
	public Peso go(HttpServletRequest request) throws Exception {
		try {
			Peso result=lePeso();
			System.out.println("leu balança: "+result);
			return result;
		} catch (PortInUseException e) {
			// A busy port goes to the interface as an exception, but a missing port becomes an
			// ERRO Peso whose error text names the port.
			throw new ToInterfaceException("Porta em uso: "+getParametro("port"),e);
		} catch (NoSuchPortException e) {
			return new Peso("EPorta inexistente: "+getParametro("port"));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public void run() {
		Datetime.setThreadTimezone(TimeZone.getDefault());
		System.out.print("        testando Balança:"+getClass().getName());
		try {
			Peso p = lePeso();
			System.out.println("  OK: "+p.gramas+"g");
		} catch (Exception e) {
			System.out.println("  *** Falhou: "+e.getMessage()+" "+e.getClass().getName());
		}
	}

}
