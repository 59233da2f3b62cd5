/*
 * Runs the same poll, print and confirm cycle against the server entry-point, reporting only to
 * the shared in-memory log and standard output, with no MQTT or status fields. run() checks the
 * printer once just to list the available names when it is missing, then loops on processa()
 * regardless. processa() reads the response prefix, prints and confirms jobs, and sets
 * segundosADormir, the pause between polls.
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

import javax.print.PrintException;
import javax.print.PrintService;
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

public class PrinterAgent extends Servico implements Runnable {
	private static final String SERVER_ENTRY_POINT = "server-entry-point";

	private static final String SERVER_TOKEN = "server-token";

	private static final String IMP = "imp";

	private static final String NOME_DA_IMPRESSORA = "nome-impressora";

	/**
	 * The PARAMETROS field initializer has already run, so this assignment is never null.
	 */
	public PrinterAgent() {
		this.parametros = PARAMETROS;
	}

	public static void main(String[] args) {
		new PrinterAgent().runAsDaemon();
	}
	/**
	 * Static lists shared by every instance; erros is only read, in go().
	 */
	private static List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private static List<String> erros = Collections.synchronizedList(new ArrayList<String>());

	@Override
	public Json go(HttpServletRequest request) {
		Json result = new Json();

		result.set("log", new ArrayList<String>(log));
		result.set("erros", new ArrayList<String>(erros));

		EscPos x = new EscPos();
		x.println("...          " + Datetime.toStr_DD_MM_YYYY_HH_MM_SS(new Date()));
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
	private Parametro[] PARAMETROS = {
				new Parametro(SERVER_ENTRY_POINT, "Entry-point no Servidor", "text", "http://sp.server.example/rest/renrenix.cmds.LocalAgentCmd/impressoraLocal?emp=999", true),
				new Parametro(IMP, "Código da Impressora", "number", "", true),
				new Parametro(SERVER_TOKEN, "Token no Servidor", "text", "", true),
				new Parametro(NOME_DA_IMPRESSORA, "Nome da Impressora Local", "text", "Generic/Text Only", true), };

	private static final int LOG_MAX = 50;
	private static final int SEGUNDOS_A_DORMIR_10s = 10;
	private static final int SEGUNDOS_A_DORMIR_3s = 3;
	private static final int SEGUNDOS_A_DORMIR_120s = 120;

	@Override
	public void run() {

		// Sets the timezone Datetime uses on this polling thread to the system default.
		Datetime.setThreadTimezone(TimeZone.getDefault());

		String nomeDaImpressora = getParametro(NOME_DA_IMPRESSORA);
		int imp = Str.strToInt(getParametro(IMP));

		System.out.println("        Inicializando Impressora:" + nomeDaImpressora + "    - Impressora #" + imp); //$NON-NLS-1$
		try {
			// Informational only: a missing printer lists the available names, exceptions are
			// ignored, and polling starts in every case.
			PrintService p = EscPos.getPrinter(nomeDaImpressora);
			if (p == null) {
				System.out.println("        *** Impressora \"" + nomeDaImpressora + "\"não encontrada. Disponiveis:");
				for (String s : EscPos.getAvailablePrinters()) {
					System.out.println("             " + s);
				}
			}
		} catch (Exception e) {
		}

		// Burst throttle: after more than limiteDeUmaVez consecutive prints, the loop pauses 10s
		// and raises the limit by 10; only the normal sleep after a non-printing poll resets both
		// values.
		int quantosDeUmaVez = 0;
		int limiteDeUmaVez = 10;

		while (true) {
			if (quantosDeUmaVez > limiteDeUmaVez) {
				log("Imprimiu " + quantosDeUmaVez + " de uma vez... Aguarda 10s");
				try {
					Thread.sleep(10000);
					limiteDeUmaVez = limiteDeUmaVez + 10;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (stop)
				return;

			try {
				if (processa()) {
					quantosDeUmaVez++;
					continue;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Sleep length comes from processa(): 3s after VAZIO or a print, 120s after
				// FECHADO, 10s after an exception, and unchanged otherwise.
				Thread.sleep(1000 * segundosADormir);
				quantosDeUmaVez = 0;
				limiteDeUmaVez = 10;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private int segundosADormir = SEGUNDOS_A_DORMIR_3s;

	/**
	 * Keeps the shared list at no more than 51 entries: once it holds more than LOG_MAX, the oldest
	 * entry is removed before each add.
	 */
	private void log(String s) {
		if (log.size() > LOG_MAX)
			log.remove(0);
		s = Datetime.toStr_YYYY_MM_DD(new Date()) + " " + s; //$NON-NLS-1$
		log.add(s);
		System.out.println("           " + s);
	}

	// oculta o token de acesso nas mensagens de log
	private static String semToken(String url) {
		return url.replaceAll("_token=[^&]*", "_token=***");
	}

	// true indica que imprimiu, senao false
	private boolean processa() throws ClientProtocolException, IOException, PrintException {

		String url = getParametro(SERVER_ENTRY_POINT);
		String impressora = getParametro(NOME_DA_IMPRESSORA);

		String delim = url.contains("?") ? "&" : "?";
		String token = getParametro(SERVER_TOKEN);
		if ((token!=null) && !token.isEmpty()) {
			url += delim + "_token" + "=" + token;
			delim = "&";
		}
		int imp = Str.strToInt(getParametro(IMP));

		url += delim + "imp" + "=" + imp;

		CloseableHttpClient client = getHttpClient(40);
		HttpGet get = new HttpGet(url);
		get.setHeader("charset", "UTF-8"); //$NON-NLS-1$
		try {
			CloseableHttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();
			String responseBody = EntityUtils.toString(entity);

			// VAZIO logs only when leaving 120s mode and otherwise prints an "i" heartbeat; either
			// way polling returns to 3s.
			if (responseBody.startsWith("VAZIO")) {
				if (segundosADormir == SEGUNDOS_A_DORMIR_120s) {
					log("Pulling em " + segundosADormir + " segundos");
				} else {
					System.out.print("i" + imp);
				}
				segundosADormir = SEGUNDOS_A_DORMIR_3s;
				return false; // nada para imprimir
			} else
				if (responseBody.startsWith("FECHADO")) {
					// FECHADO switches to 120s polling.
					segundosADormir = SEGUNDOS_A_DORMIR_120s;
					log("Pulling em " + segundosADormir + " segundos");
					return false; // nada para imprimir
				}
				// Unexpected bodies are logged in full and keep the current sleep.
				if (!responseBody.startsWith("OK\n")) {
					log("Problemas na url: " + semToken(url)); //$NON-NLS-1$
					log("   Resposta: " + responseBody); //$NON-NLS-1$
					return false; // algum problema
				}      else {
					// chegou um job para impressao

					ImpressoraJob job = (ImpressoraJob) new ImpressoraJob().fromProperties(responseBody);
					imprime(impressora, job);
					marcaComoImpresso(job.getIjb());
					segundosADormir = SEGUNDOS_A_DORMIR_3s;
					return true;
				}

		} catch (Exception e) {
			segundosADormir = SEGUNDOS_A_DORMIR_10s;
			log("Exception na url: " + semToken(url)); //$NON-NLS-1$
			log("   Erro " + e.getClass().getName() + ": " + e.getMessage()); //$NON-NLS-1$
			return false;
		}
	}

	public void imprime(String impressora, ImpressoraJob job) throws PrintException, ClientProtocolException, IOException {
		String conteudo = job.getConteudo();
		// The Base64 content decodes to raw bytes sent to the printer unchanged.
		byte[] bytes = FileUtil.fromBase64(conteudo);
		EscPos x = new EscPos(bytes);
		// imprime!
		x.sendToPrinter(impressora);
		log("   Impresso: " + job.getDesc() + " em " + impressora); //$NON-NLS-1$
	}

	// confirma no servidor que o job foi impresso
	private void marcaComoImpresso(int ijb) throws ClientProtocolException, IOException {
		// Same URL as processa() plus the job id; a non-OK body is only logged, while HTTP
		// exceptions propagate to processa().
		String url = getParametro(SERVER_ENTRY_POINT);
		String delim = url.contains("?") ? "&" : "?";
		String token = getParametro(SERVER_TOKEN);
		if ((token!=null) && !token.isEmpty()) {
			url += delim + "_token" + "=" + token;
			delim = "&";
		}
		int imp = Str.strToInt(getParametro(IMP));

		url += delim + "imp" + "=" + imp;
		delim = "&";

		url += delim + "&" + "ijb" + "=" + ijb;

		CloseableHttpClient client = getHttpClient(15);
		HttpGet get = new HttpGet(url);
		get.setHeader("charset", "UTF-8"); //$NON-NLS-1$
		CloseableHttpResponse response = client.execute(get);
		HttpEntity entity = response.getEntity();
		String responseBody = EntityUtils.toString(entity);

		if (!responseBody.startsWith("OK")) {
			log("Problemas na confirmação de impressão: " + semToken(url)); //$NON-NLS-1$
		}
	}

}
