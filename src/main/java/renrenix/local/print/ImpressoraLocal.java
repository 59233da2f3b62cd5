/*
 * Polls a server entry-point over HTTP for print jobs, decodes each job's Base64 content into raw
 * bytes, sends them to a local printer chosen by name, then confirms the job back to the server by
 * its id. run() resolves the printer once and then loops on processa(), which builds the request
 * URL from the parameters, reads the response prefix (VAZIO, FECHADO or OK followed by a newline)
 * and sets segundosADormir, the pause before the next poll. Progress is reported three ways: the
 * shared in-memory log, LocalMQTT publications, and the timestamp and exception fields that getJ()
 * returns. go() returns snapshots of the log lists and prints a test line with the current time.
 */
package renrenix.local.print;

import renrenix.entities.ImpressoraJob;
import renrenix.local.LocalMQTT;
import renrenix.local.Parametro;
import renrenix.local.Servico;
import renrenix.local.WebServer;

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
import javax.print.attribute.Attribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.QueuedJobCount;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

import softlenz.json.JSONWrapper;
import softlenz.json.Json;
import softlenz.print.EscPos;
import softlenz.util.Datetime;
import softlenz.util.FileUtil;
import softlenz.util.RegexMatch;
import softlenz.util.Str;
import softlenz.util.Tools;

public class ImpressoraLocal extends Servico implements Runnable, LocalMQTT.Listener {
	/**
	 * Parameter keys read through getParametro; their labels and default values live in
	 * PARAMETROS.
	 */
	private static final String SERVER_ENTRY_POINT = "server-entry-point";

	private static final String SERVER_TOKEN = "server-token";

	private static final String IMP = "imp";

	private static final String NOME_DA_IMPRESSORA = "nome-impressora";
	private String nomeImpressora;

	/**
	 * PARAMETROS is an instance field initializer, so it has already run when the constructor body
	 * executes and is never null here.
	 */
	public ImpressoraLocal() {
		this.parametros = PARAMETROS;
	}

	public static void main(String[] args) throws Exception {
		ImpressoraLocal agent = new ImpressoraLocal();
		agent.runAsDaemon();
	}
	/**
	 * Static, so every instance in the process shares one log, capped by log(); erros is only
	 * read, in go().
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
		this.nomeImpressora = getParametro(NOME_DA_IMPRESSORA);
		try {
			x.sendToPrinter(nomeImpressora);
		} catch (PrintException e) {
			e.printStackTrace();
			this.ultimaException = e;
			this.hrUltimaException = new Date();
		}

		return result;
	}

	@Override
	public Parametro[] getParametros() {
		return PARAMETROS;
	}
	private Parametro[] PARAMETROS = {
				new Parametro(SERVER_ENTRY_POINT, "Entry-point no Servidor", "text", "http://sp.server.example/rest/renrenix.cmds.LocalAgentCmd/impressoraLocal?emp=433", true),
				new Parametro(IMP, "Código da Impressora", "number", "2", true),
				new Parametro(SERVER_TOKEN, "Token no Servidor", "text", "", true),
				new Parametro(NOME_DA_IMPRESSORA, "Nome da Impressora Local", "text", "ELGIN L42Pro", true), };

	/**
	 * Set once in run() for the startup message and getJ(); processa() re-reads the parameter on
	 * every poll.
	 */
	private int imp; // impressora

	private static final int LOG_MAX = 50;
	private static final int SEGUNDOS_A_DORMIR_10s = 10;
	private static final int SEGUNDOS_A_DORMIR_3s = 3;
	private static final int SEGUNDOS_A_DORMIR_120s = 120;

	@Override
	public void run() {

		Tools.sleepSeconds(3);
		LocalMQTT.addListener(this);
		Datetime.setThreadTimezone(TimeZone.getDefault());

		this.nomeImpressora = getParametro(NOME_DA_IMPRESSORA);
		this.imp = Str.strToInt(getParametro(IMP));

		System.out.println("        Inicializando Impressora:" + this.nomeImpressora + "    - Impressora #" + imp); //$NON-NLS-1$
		LocalMQTT.pub(this, "Inicializando");
		try {
			// Three attempts: getPrinter, getPrinter again, then a case-insensitive name match
			// over every service that accepts AUTOSENSE input streams.
			PrintService p = EscPos.getPrinter(this.nomeImpressora);
			if (p == null) {
				System.out.println("        *** Tentando de novo: " + this.nomeImpressora); //$NON-NLS-1$
				p = EscPos.getPrinter(this.nomeImpressora);
				PrintService[] printServices = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null);
				for (PrintService candidate : printServices) {
					System.out.println(candidate.getName() + " - " + candidate.getName().equalsIgnoreCase(this.nomeImpressora));
					if (candidate .getName().equalsIgnoreCase(this.nomeImpressora)) {
						p = candidate;
						break;
					}
				}
			}
			// Still not found: the error is recorded and published with the available names joined
			// by commas (e.g. "A,B"), and run() returns, so polling never starts.
			if (p == null) {
				this.ultimaException = new Exception("Impressora nao encontrada '" + this.nomeImpressora + "'.");
				this.hrUltimaException = new Date();
				System.out.println("        *** Impressora \"" + this.nomeImpressora + "\"não encontrada. Disponiveis:"); //$NON-NLS-1$
				String impressoras = "";
				PrintService[] printServices = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null);
				for (PrintService candidate : printServices) {
					String name = candidate.getName();
					impressoras = impressoras + (impressoras.isEmpty() ? "" : ",") + name; //$NON-NLS-1$
					System.out.println("             " + name); //$NON-NLS-1$
				}
				LocalMQTT.pubErro(this, "Impressora nao encontrada - [" + impressoras + "]");
				return; // a impressora não está disponível
			}
		} catch (Exception e) {
			this.ultimaException = e;
			this.hrUltimaException = new Date();
		}

		// Burst throttle: quantosDeUmaVez counts consecutive prints made without a normal sleep.
		// Once it exceeds limiteDeUmaVez, the loop pauses 10s and raises the limit by 10, so
		// pauses fall after 11, 21, 31 prints. Both values are reset only by the normal sleep
		// after a poll that did not print.
		int quantosDeUmaVez = 0;
		int limiteDeUmaVez = 10;

		while (true) {
			if (quantosDeUmaVez > limiteDeUmaVez) {
				log("Imprimiu " + quantosDeUmaVez + " de uma vez... Aguarda 10s");
				LocalMQTT.pub(this, "Imprimiu " + quantosDeUmaVez + " de uma vez... Aguarda 10s");
				try {
					Thread.sleep(10000);
					limiteDeUmaVez = limiteDeUmaVez + 10;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Checked once per iteration; after a print, continue jumps back here, so queued jobs
			// drain back to back.
			if (stop)
				return;

			try {
				if (processa()) {
					quantosDeUmaVez++;
					continue;
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.ultimaException = e;
				this.hrUltimaException = new Date();
			}

			try {
				// Reached only when processa() did not print. Its length comes from processa(): 3s
				// after VAZIO or a print, 120s after FECHADO, 10s after an exception, and
				// unchanged after an unrecognised response.
				Thread.sleep(1000 * segundosADormir);
				quantosDeUmaVez = 0;
				limiteDeUmaVez = 10;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private int segundosADormir = SEGUNDOS_A_DORMIR_3s;

	private void log(String s) {
		// Keeps at most 51 entries by dropping the oldest one before each add once the size passes
		// LOG_MAX.
		if (log.size() > LOG_MAX) {
			log.remove(0);
		}
		s = Datetime.toStr_YYYY_MM_DD(new Date()) + " " + s; //$NON-NLS-1$
		log.add(s);
		System.out.println("           " + s);
	}

	// oculta o token de acesso nas mensagens de log
	private static String semToken(String url) {
		// Example: "x?_token=abc&imp=2" becomes "x?_token=***&imp=2"; the match stops at the next
		// '&'.
		return url.replaceAll("_token=[^&]*", "_token=***");
	}

	// true indica que imprimiu, senao false
	private boolean processa() throws ClientProtocolException, IOException, PrintException {

		// The URL is rebuilt on every poll, so parameter changes take effect on the next request.
		String url = getParametro(SERVER_ENTRY_POINT);
		this.nomeImpressora = getParametro(NOME_DA_IMPRESSORA);

		// Uses '?' only when the entry point has no query yet. With the default "...?emp=433",
		// token "t" and imp 2, the result is "...?emp=433&_token=t&imp=2".
		String delim = url.contains("?") ? "&" : "?";
		String token = getParametro(SERVER_TOKEN);

		// Runs while WebServer.emp is 0. It copies the digits after "emp=" and the token into the
		// WebServer statics; if the URL has no emp, this repeats on every poll.
		if (WebServer.emp == 0) {
			RegexMatch r = new RegexMatch(url, ".*emp\\=(\\d+).*");
			if (r.matched()) {
				WebServer.emp = r.getIntToken();
			}
			WebServer.token = token;
		}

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
			this.hrUltimaLeitura = new Date();
			HttpEntity entity = response.getEntity();
			String responseBody = EntityUtils.toString(entity);

			// Prefixes are checked in order. VAZIO logs only when leaving 120s mode and otherwise
			// prints "i" plus imp as a heartbeat; in both cases polling returns to 3s.
			if (responseBody.startsWith("VAZIO")) {
				if (segundosADormir == SEGUNDOS_A_DORMIR_120s) {
					log("Pulling em " + segundosADormir + " segundos");
					LocalMQTT.pub(this, "Pulling em " + segundosADormir + " segundos");
				} else {
					System.out.print("i" + imp);
					LocalMQTT.pub(this, "OK Comunicação Servidor");
				}
				segundosADormir = SEGUNDOS_A_DORMIR_3s;
				return false; // nada para imprimir
			} else
			if (responseBody.startsWith("FECHADO")) {
				// FECHADO switches to 120s polling until a VAZIO or a job arrives.
				segundosADormir = SEGUNDOS_A_DORMIR_120s;
				log("Pulling em " + segundosADormir + " segundos");
				LocalMQTT.pub(this, "Turno fechado");
				return false; // nada para imprimir
			}
			// Any other body is logged in full but published cut to 30 characters; the current
			// sleep is kept.
			if (!responseBody.startsWith("OK\n")) {
				log("Problemas na url: " + semToken(url)); //$NON-NLS-1$
				log("   Resposta: " + responseBody); //$NON-NLS-1$
				LocalMQTT.pubErro(this, "Problemas na url: " + semToken(url) + " - [" + Str.left(responseBody,30) + "]");
				return false; // algum problema
			}      else {
				// chegou um job para impressao

				ImpressoraJob job = (ImpressoraJob) new ImpressoraJob().fromProperties(responseBody);
				imprime(this.nomeImpressora, job);
				// Confirmation is sent only after sendToPrinter returns; if printing throws, the
				// catch below runs and the job is not confirmed.
				marcaComoImpresso(job.getIjb());
				segundosADormir = SEGUNDOS_A_DORMIR_3s;
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			segundosADormir = SEGUNDOS_A_DORMIR_10s;
			log("Exception na url: " + semToken(url)); //$NON-NLS-1$
			log("   Erro " + e.getClass().getName() + ": " + e.getMessage()); //$NON-NLS-1$
			LocalMQTT.pubException(this, "Problemas na url: " + semToken(url), e);
			this.ultimaException = e;
			this.hrUltimaException = new Date();
			return false;
		}
	}

	/**
	 * The Base64 content decodes to bytes that go to the printer unchanged. job is final so the
	 * anonymous Runnable can read it; the MQTT publication is handed to Tools.runOnce with 1000
	 * instead of being published inline.
	 */
	public void imprime(String impressora, final ImpressoraJob job) throws PrintException, ClientProtocolException, IOException {
		String conteudo = job.getConteudo();
		byte[] bytes = FileUtil.fromBase64(conteudo);
		EscPos x = new EscPos(bytes);
		// imprime!
		x.sendToPrinter(impressora);

		this.ultimaImpressao = job.getDesc();
		this.hrUltimaImpressao = new Date();

		log("   Impresso: " + job.getDesc() + " em " + impressora); //$NON-NLS-1$
		Tools.runOnce(new Runnable() {@Override
			public void run() {
				JSONWrapper j = new JSONWrapper();j.put("imp",job.getImp());j.put("usr",job.getUsr());j.put("vd",job.getVd());j.put("ijb",job.getIjb());j.put("msg",job.getDesc());
				LocalMQTT.pub(ImpressoraLocal.this, j);
			}
		}, 1000);
	}

	// confirma no servidor que o job foi impresso
	private void marcaComoImpresso(int ijb) throws ClientProtocolException, IOException {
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
			LocalMQTT.pubErro(this, "Problemas na confirmação de impressão - " + semToken(url)  + " - [" + Str.left(responseBody,30) + "]");
		}
	}


	/**
	 * Reported by getJ() as epoch-millisecond strings; hrUltimaImpressao and ultimaImpressao are
	 * always set together in imprime().
	 */
	private Date hrInstancia = new Date();

	private Date hrUltimaLeitura = null;
	private Date hrUltimaImpressao = null;
	private String ultimaImpressao = null;

	private Date hrUltimaException = null;
	private Exception ultimaException = null;


	/**
	 * Lists every service that accepts AUTOSENSE input streams, with its name and each attribute's
	 * name and toString() value.
	 */
	public static JSONArray getPrinters() {

		JSONArray printers = new JSONArray();

		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null);
		for (PrintService candidate : printServices) {
			JSONWrapper printer = new JSONWrapper();
			printer.put("name", candidate.getName());
			JSONArray attrArray = new JSONArray();
			PrintServiceAttributeSet attributes = candidate.getAttributes();
			for (Attribute attribute : attributes.toArray()) {
				JSONWrapper attributeJson = new JSONWrapper();
				attributeJson.put("name", attribute.getName());
				attributeJson.put("value", attribute.toString());
				attrArray.put(attributeJson);
			}
			printer.put("attributes", attrArray);
			printers.put(printer);
		}

		return printers;
	}

	@Override
	public JSONWrapper getJ() {
		JSONWrapper j = super.getJ();
		j.put("imp", this.imp);
		j.put("nomeImpressora", this.nomeImpressora);
		if (this.hrUltimaLeitura!=null) j.put("hrUltimaLeitura", String.valueOf(this.hrUltimaLeitura.getTime()));
		if (this.hrUltimaImpressao!=null) j.put("hrUltimaImpressao", String.valueOf(this.hrUltimaImpressao.getTime()));
		if (this.hrUltimaImpressao!=null) j.put("ultimaImpressao", this.ultimaImpressao );
		try {
			PrintService p = EscPos.getPrinter(getParametro(NOME_DA_IMPRESSORA));
			PrintServiceAttributeSet attributes = p.getAttributes();

			Attribute queue = attributes.get(QueuedJobCount.class);
			if (queue!=null) {
				j.put("queue", queue);
			}
		} catch (Exception e) {
			j.put("exc", e.getMessage());
		}

		return j;
	}



}
