/*
 * Polls a server endpoint for label print jobs and sends each job's bytes to a local printer, on a
 * thread that loops until stop is set. run() calls processa() again and again, which builds a GET
 * URL from the configured entry point, token and printer code, and on an "OK\n" reply parses the
 * job, prints it with imprime() and confirms it with marcaComoImpresso(). processa() also sets
 * segundosADormir, which run() uses as the pause before the next poll. go() returns copies of the
 * static lists, which all instances share, and prints a timestamp line as a test.
 */
package renrenix.local.print;

import renrenix.entities.ImpressoraJob;
import renrenix.local.Parametro;
import renrenix.local.Servico;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import softlenz.json.Json;
import softlenz.print.EscPos;
import softlenz.util.Datetime;
import softlenz.util.FileUtil;
import softlenz.util.Str;

public class ImpressoraEtiqueta extends Servico implements Runnable {

	private static final String SERVER_ENTRY_POINT = "server-entry-point";
	private static final String SERVER_TOKEN       = "server-token";
	private static final String IMP                = "imp";
	private static final String NOME_DA_IMPRESSORA = "nome-impressora";

	public ImpressoraEtiqueta() {
		// Field initializers run before the constructor body, so PARAMETROS is already built when
		// it is handed to the inherited parametros field here.
		this.parametros = PARAMETROS;
	}
	
	public static void main(String[] args) {
		new ImpressoraEtiqueta();
	}
	
	// LOG
	private static List<String> log  = Collections.synchronizedList(new ArrayList<>());
	private static List<String> erros  = Collections.synchronizedList(new ArrayList<>());

	@Override
	public Json go(HttpServletRequest request) {
		Json result = new Json();
		// The result holds copies of the static lists, which all instances share.
		result.set("log", new ArrayList<>(log));
		result.set("erros", new ArrayList<>(erros));
		
		// Sends a one-line timestamp to the configured printer; a PrintException is only printed,
		// and the result is returned either way.
		EscPos x = new EscPos();
		x.println("...          "+Datetime.toStr_DD_MM_YYYY_HH_MM_SS( new Date() ));
		x.nl();
		String impressora = getParametro(NOME_DA_IMPRESSORA);		
		try {
			x.sendToPrinter(impressora);
		} catch (PrintException e) {
			e.printStackTrace();
		}
		
		return result;
	}


	@Override
	public Parametro[] getParametros() {
		return PARAMETROS;
	}

	
	/**
	 * An instance field despite its upper-case name; each entry gives a key, a label, an input
	 * type and a default value.
	 */
	private Parametro[] PARAMETROS = new Parametro[]{
			new Parametro( SERVER_ENTRY_POINT, "Entry-point no Servidor", 	 "text",   "http://servidor.example/rest/renrenix.cmds.LocalAgentCmd/impressoraLocal?emp=999", true ),
			new Parametro( IMP               , "Código da Impressora", 		 "number", "",  true ),
			new Parametro( SERVER_TOKEN       , "Token no Servidor", 	 	 "text",   "",           true ),
			new Parametro( NOME_DA_IMPRESSORA, "Nome da Impressora Local", "text",   "Generic/Text Only",    true )
	};

	// mantem apenas as ultimas N linhas
	private static final int LOG_MAX = 50;
	
	private static final int SEGUNDOS_A_DORMIR_10s = 10;	
	private static final int SEGUNDOS_A_DORMIR_3s = 3;
	private static final int SEGUNDOS_A_DORMIR_120s = 120;
	
	@Override
	public void run() {
		// Fixes the time zone that Datetime uses on this thread, so log timestamps follow the
		// machine's default zone.
		Datetime.setThreadTimezone(TimeZone.getDefault());
		
		// TESTE:INICIO
		String nomeDaImpressora  = getParametro(NOME_DA_IMPRESSORA);
		int imp = Str.strToInt(getParametro(IMP));
		System.out.println("        Inicializando Impressora:"+nomeDaImpressora+"    - Impressora #"+imp);
		try {
			// Startup diagnostics only: the job loop prints by name and never uses p, and the
			// empty catch keeps a lookup failure from stopping the thread.
			PrintService p = EscPos.getPrinter(nomeDaImpressora);
			if ( p == null ) {
				System.out.println("        *** Tentando de novo: "+nomeDaImpressora);
				p = EscPos.getPrinter(nomeDaImpressora);

				PrintService[] printServices =
						PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null);
				for ( PrintService px : printServices ) {
					System.out.println(px.getName()+" - "+(px.getName().equalsIgnoreCase(nomeDaImpressora) ));
					if ( px.getName().equalsIgnoreCase(nomeDaImpressora) ) {
						p= px;
						break;
					}
				}
			}
			if ( p == null ) {
				System.out.println("        *** Impressora \""+nomeDaImpressora+"\"não encontrada. Disponiveis:");	
				String[] ss = EscPos.getAvailablePrinters();
				for ( String s : ss) {
					System.out.println("             "+s);
				}
			}
		} catch ( Exception e ) {

		}
		// TESTE:FIM
		int quantosDeUmaVez = 0;
		int limiteDeUmaVez = 10;
		
		while ( true ) {
			// Burst throttle: after more than limiteDeUmaVez jobs in a row it waits 10s and raises
			// the limit by 10, so pauses come after 11 jobs, then after 21, and so on.
			if ( quantosDeUmaVez > limiteDeUmaVez ) {
				log( "Imprimiu "+quantosDeUmaVez+ " de uma vez... Aguarda 10s");
				try {
					Thread.sleep(SEGUNDOS_A_DORMIR_10s*1000);
					limiteDeUmaVez += 10;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// stop is only checked between polls, so a running request or print finishes before
			// the thread returns.
			if ( stop ) return;
			try {
				if ( processa() ) {
					quantosDeUmaVez ++;
					// Skips the sleep so queued jobs are fetched one after another without delay.
					continue;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// segundosADormir is set by processa(): 3s after an empty queue or a printed
				// job, 120s after FECHADO, 10s after an exception. A printed job skips this sleep
				// through continue.
				Thread.sleep(1000*segundosADormir);
				// The burst counters reset only after a poll that printed nothing, because a
				// printed job never reaches this sleep.
				quantosDeUmaVez = 0;
				limiteDeUmaVez = 10;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
		}
	}



	private int segundosADormir = SEGUNDOS_A_DORMIR_3s;

	
	private void log( String s ) {
		// Drops the oldest line once size exceeds LOG_MAX, so the list settles at 51 entries.
		if ( log.size() > LOG_MAX ) {
			log.remove( 0 );
		}
		s = Datetime.toStr_YYYY_MM_DD( new Date() )+" "+s;
		log.add( s );
		System.out.println("           "+s);
	}
	
	private boolean processa() throws ClientProtocolException, IOException, PrintException {
		
		String url = getParametro(SERVER_ENTRY_POINT);
		String impressora = getParametro(NOME_DA_IMPRESSORA);
		
		// Chooses the separator from the existing query string: the default entry point already
		// has "?emp=999", so the token is added as "&_token=...".
		String delim = url.contains( "?" ) ? "&" : "?";
		String token = getParametro(SERVER_TOKEN);
		
		if ( token != null && ! token.isEmpty() ) {
			url += delim + "_token" +"="+ token;
			delim = "&";
		}
		
		int imp = Str.strToInt( getParametro(IMP) );
		url += delim + IMP +"="+ imp;
		// url sem o token, para o log
		String urlLog = ( token != null && ! token.isEmpty() ) ? url.replace( "_token=" + token, "_token=***" ) : url;

		CloseableHttpClient client = getHttpClient( 40 );
		HttpGet get = new HttpGet( url );
		get.setHeader("charset", "UTF-8");
		try {
			CloseableHttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();
			String responseBody = EntityUtils.toString(entity);
			// The reply prefix picks the case: VAZIO means nothing to print, FECHADO switches to
			// 120s polling, and anything not starting with "OK\n" is logged as a bad reply.
			if ( responseBody.startsWith("VAZIO") ) {
				// Logs only when leaving 120s mode; otherwise it prints a short "i"+imp mark on
				// each empty poll.
				if ( segundosADormir == SEGUNDOS_A_DORMIR_120s ) {
					log( "Pulling em "+segundosADormir+" segundos" );
				} else {
					System.out.print( "i"+imp );
				}
				segundosADormir = SEGUNDOS_A_DORMIR_3s;
				return false;
			} else if ( responseBody.startsWith("FECHADO") ) {
				segundosADormir = SEGUNDOS_A_DORMIR_120s;
				log( "Pulling em "+segundosADormir+" segundos" );
				return false;
			} else if ( ! responseBody.startsWith("OK\n")) {
				log( "Problemas na url: "+urlLog);
				log( "   Resposta: "+responseBody);
				return false;
			}
			// The whole reply body, with its OK line, is parsed as properties text into the job.
			ImpressoraJob job = (ImpressoraJob) new ImpressoraJob().fromProperties(responseBody);

			imprime(impressora, job);
			// Confirmation is sent only after sendToPrinter returns; if printing throws, the catch
			// below sets a 10s wait and the job is not confirmed.
			marcaComoImpresso(job.getIjb());

			segundosADormir = SEGUNDOS_A_DORMIR_3s;
			return true;
		} catch (Exception e) {
			segundosADormir = SEGUNDOS_A_DORMIR_10s;
			log( "Exception na url: "+urlLog);
			log( "   Erro "+e.getClass().getName()+": "+e.getMessage());
			return false;
		}
	}





	public void imprime(String impressora, ImpressoraJob j) throws PrintException, ClientProtocolException, IOException {
			String conteudo = j.getConteudo();
			// The job content is base64 and is decoded into the raw printer bytes, which are sent
			// unchanged.
			byte[] bytes = FileUtil.fromBase64(conteudo);
			EscPos x = new EscPos(bytes);
			x.sendToPrinter(impressora);
			log( "   Impresso: "+j.getDesc()+ " em "+impressora);
	}

	private void marcaComoImpresso( int ijb ) throws ClientProtocolException, IOException {
		
		String url = getParametro(SERVER_ENTRY_POINT);
		
		String delim = url.contains( "?" ) ? "&" : "?";
		String token = getParametro(SERVER_TOKEN);
		
		if ( token != null && ! token.isEmpty() ) {
			url += delim + "_token" +"="+ token;
			delim = "&";
		}
		
		// Builds the same URL as processa() and then adds the printed job's ijb.
		int imp = Str.strToInt( getParametro(IMP) );
		url += delim + IMP +"="+ imp;
		delim = "&";
		url += delim + "&" + "ijb" +"="+ ijb;
		// url sem o token, para o log
		String urlLog = ( token != null && ! token.isEmpty() ) ? url.replace( "_token=" + token, "_token=***" ) : url;

		CloseableHttpClient client = getHttpClient( 15 );
		HttpGet get = new HttpGet( url );
		get.setHeader("charset", "UTF-8");
		CloseableHttpResponse response = client.execute(get);
		HttpEntity entity = response.getEntity();
		String responseBody = EntityUtils.toString(entity);
		// A failed confirmation is only logged, so processa() still returns true for the printed
		// job.
		if ( ! responseBody.startsWith("OK") ) {
			log("Problemas na confirmação de impressão: "+urlLog);
		}
	}
	
} // class
