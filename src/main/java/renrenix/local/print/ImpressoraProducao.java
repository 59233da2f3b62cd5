/*
 * Runs a polling agent that asks a server endpoint for production items of one local, prints each
 * returned batch as a kitchen ticket on a local printer, and then calls the same endpoint again to
 * confirm the items as printed. run() resolves the printer name and local code, may open a verbose
 * log file, then loops on processa(). processa() builds the URL with token and loc, branches on
 * the response prefix (VAZIO, FECHADO, OK) and sets the shared sleep interval segundosADormir.
 * imprime() lays out the ticket and skips items that hold a recent semaphore file in the working
 * directory, and marcaComoImpresso() runs after it for the same VendaItem. Status fields (last
 * read, last print, last exception) are exposed through getJ() and published over MQTT.
 */
package renrenix.local.print;

import renrenix.entities.VendaItem;
import renrenix.local.LocalMQTT;
import renrenix.local.Parametro;
import renrenix.local.Servico;
import renrenix.local.WebServer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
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

import softlenz.json.JSONWrapper;
import softlenz.json.Json;
import softlenz.print.Daruma;
import softlenz.print.Epson;
import softlenz.print.EscPos;
import softlenz.print.Feasso;
import softlenz.print.WTY33char;
import softlenz.util.Datetime;
import softlenz.util.FileUtil;
import softlenz.util.RegexMatch;
import softlenz.util.Str;
import softlenz.util.Tools;

/**
 * Runnable so that run() is the polling loop; it registers itself as an MQTT listener when run()
 * starts.
 */
public class ImpressoraProducao extends Servico implements Runnable, LocalMQTT.Listener
{
	/**
	 * Keys passed to getParametro; each one matches a Parametro declared in PARAMETROS.
	 */
	private static final String SERVER_ENTRY_POINT	= "server-entry-point";
	private static final String SERVER_TOKEN			= "server-token";
	private static final String LOC						= "loc";
	/**
	 * Default "VAZIO" marks this as unset, which makes the code fall back to
	 * PARAMETRO_IMPRESSORA2.
	 */
	private static final String PARAMETRO_IMPRESSORA = "impressora";
	private static final String PARAMETRO_IMPRESSORA2 = "nome-impressora";
	private static final String TIPO_IMPRESSORA = "tipo";
	/**
	 * Only the value "S", in any case, turns on the file log; the default "E" leaves it off.
	 */
	private static final String VERBOSE = "verbose";
	
	public ImpressoraProducao()
	{
		// Instance field initializers run before this body, so PARAMETROS is already filled when
		// it is assigned here.
		this.parametros = PARAMETROS;
	}
	
	/**
	 * Runs the loop on the calling thread; it returns only when stop is set or the printer is not
	 * found.
	 */
	public static void main(String[] args)
	{
		ImpressoraProducao sa = new ImpressoraProducao();
		sa.run();
	}

	/**
	 * Static, so every instance shares these lists; go() returns them in its result.
	 */
	private static List<String> log = new ArrayList<String>();
	private static List<String> erros = new ArrayList<String>();
	
	/**
	 * Verbose log file; while null, logArquivo writes nothing. Only run() sets it, and only when
	 * VERBOSE is "S".
	 */
	File f;
	
	/**
	 * Prints a test page with a timestamp and a dashed line as wide as the printer. It uses
	 * PARAMETRO_IMPRESSORA as given, without the fallback name, and a print failure is recorded in
	 * ultimaException instead of being thrown.
	 */
	@Override
	public Json go(HttpServletRequest request)
	{
		String impressora = getParametro(PARAMETRO_IMPRESSORA);
		logArquivo("go()");
		Json result = new Json();
		result.set("log", log);
		result.set("erros", erros);
		EscPos x = getImpressora();
		x.println("Teste!           " + Datetime.toStr_DD_MM_YYYY_HH_MM_SS(new Date()));
		x.println(Str.repl("-", x.getCharPerLine()));
		x.feedAndCut();
		
		// imprime a página de teste
		try
		{
			x.sendToPrinter(impressora);
			logArquivo("teste");
		}
		catch (PrintException e)
		{
			logArquivo("PrintException");
			e.printStackTrace();
			this.ultimaException = e;
			this.hrUltimaException = new Date();
		}
		return result;
	}
	
	/**
	 * Builds a tab-separated line after an HH:MM:SS stamp, so logArquivo("sleep()", 3000) writes
	 * "hh:mm:ss\tsleep()\t3000". The file is opened and closed on each call, so no handle stays
	 * open between writes, and a write failure is recorded, not thrown.
	 */
	private void logArquivo(Object ... oo)
	{
		if (f == null)
		{
			return;
		}
		String s = Datetime.toStr_HH_MM_SS(new Date());
		// concatena as mensagens passadas
		for (Object o : oo)
		{
			s+= "\t" + o;
		}
		try
		{
			// Append mode keeps earlier lines; the newline is written before the text, so each
			// entry starts on its own line.
			BufferedWriter writer = new BufferedWriter(new FileWriter(f, true));
			writer.newLine();
			writer.write(s);
			writer.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			this.ultimaException = e;
			this.hrUltimaException = new Date();
		}
	}
	
	@Override
	public Parametro[] getParametros()
	{
		return PARAMETROS;
	}

	/**
	 * The default tipo "E" selects Epson in getImpressora.
	 */
	private Parametro[] PARAMETROS =
	{
		new Parametro(SERVER_ENTRY_POINT, "Entry-point no Servidor", "text", "http://servidor.example/rest/renrenix.cmds.LocalAgentCmd/impressoraProducao?emp=999", true)
		,new Parametro(LOC, "Código do Local", "number", "", true)
		,new Parametro(SERVER_TOKEN, "Token no Servidor", "text", "", true)
		,new Parametro(PARAMETRO_IMPRESSORA, "Nome da Impressora no Windows", "text", "VAZIO", true)
		,new Parametro(PARAMETRO_IMPRESSORA2, "Nome da Impressora Local", "text", "", true)
		,new Parametro(TIPO_IMPRESSORA, "Tipo da Impressora (E/F/D)", "text", "E", true)
		,new Parametro(VERBOSE, "Log verbose", "text", "E", true)
	};

	private String nomeImpressora;
	private int loc;
	
	private static final int LOG_MAX = 50;
	private static final int SEGUNDOS_A_DORMIR_10s = 10;
	private static final int SEGUNDOS_A_DORMIR_3s = 3;
	private static final int SEGUNDOS_A_DORMIR_120s = 120;
	/**
	 * Age in milliseconds (60 s) after which a semaphore file counts as stale and no longer blocks
	 * printing.
	 */
	private static final long TEMPO_SEMAPHORO = 60 * 1000;
	
	public void run()
	{
		// The printer name is resolved first because the verbose log file name includes it.
		Tools.sleepSeconds(3);
		LocalMQTT.addListener(this);
		Datetime.setThreadTimezone(TimeZone.getDefault());
		// usa o parâmetro novo com o nome da impressora; se vazio, usa o parâmetro com o nome antigo
		nomeImpressora = getParametro(PARAMETRO_IMPRESSORA);
		if (Str.isEmptyOrNull(nomeImpressora) || nomeImpressora.equals("VAZIO"))
		{
			nomeImpressora = getParametro(PARAMETRO_IMPRESSORA2);
		}
		loc = Str.strToInt(getParametro(LOC));

		if (f == null)
		{
			try
			{
				if ("S".equalsIgnoreCase(getParametro(VERBOSE)))
				{
					// The log name joins the class name, loc and the printer name as filtered by
					// Str.onlyLettersAndNumbers, so each local and printer pair gets its own file.
					f = new File(getClass().getSimpleName() + "-" + loc + "-" + Str.onlyLettersAndNumbers(this.nomeImpressora) + ".log");
					System.out.println("Modo verbose no arquivo: " + f.getAbsolutePath());
					LocalMQTT.pub(this, "Modo verbose - " + f.getAbsolutePath());
					// renomeia arquivo anterior
					if (f.exists())
					{
						// The old log is renamed with an ".ate." timestamp; colons become dashes
						// because Windows does not allow them in file names.
						File f2 = new File(getClass().getSimpleName() + "-" + loc + "-" + Str.onlyLettersAndNumbers(this.nomeImpressora) + ".ate." + Datetime.nowYYYY_MM_DD_HH_MM_SS().replace(':', '-') + ".log");
						System.out.println("Renomeando log anterior: " + f2.getAbsolutePath());
						f.renameTo(f2);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				f = null;
				this.ultimaException = e;
				this.hrUltimaException = new Date();
				LocalMQTT.pubException(this, e);
			}
		}
		
		System.out.println("        inicializando Impressora de Producao:" + nomeImpressora + "    - Local: " + loc);
		LocalMQTT.pub(this, "Iniciando");
		logArquivo("impressora:", nomeImpressora, "local:", loc);
		
		try
		{
			// If no printer matches, the available names are listed and run() returns, so the loop
			// never starts. An exception during the lookup is recorded, and the loop still starts.
			PrintService p = EscPos.getPrinter(nomeImpressora);
			if (p == null)
			{
				this.ultimaException = new Exception("Impressora nao encontrada '" + nomeImpressora + "'.");
				this.hrUltimaException = new Date();
				System.out.println("        *** Impressora não encontrada '" + nomeImpressora + "'.  Disponiveis:");
				logArquivo("Não encontrada:", nomeImpressora, "disponíveis:");
				PrintService[] printServices = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null);
				String impressoras = "";
				for (PrintService px : printServices)
				{
					String s = px.getName();
					impressoras += (impressoras.isEmpty() ? "" : ",") + s;
					System.out.println("             " + s);
				}
				LocalMQTT.pubErro(this, "Impressora nao encontrada [" + impressoras + "]");
				return;
			}
		}
		catch (Exception e)
		{
			logArquivo("Exception", e.getMessage());
			this.ultimaException = e;
			this.hrUltimaException = new Date();
			LocalMQTT.pubException(this, e);
		}
		
		// Burst throttle. quantosDeUmaVez counts back-to-back successful prints; when it passes
		// limiteDeUmaVez the loop pauses 10 s and raises the limit by 10. For example, at count 11
		// it pauses and the limit becomes 20, so the next pause comes at 21. An idle sleep resets
		// both counters.
		int quantosDeUmaVez = 0;
		int limiteDeUmaVez = 10;
		while (true)
		{
			logArquivo("Loop", "quantosDeUmaVez", quantosDeUmaVez, "limiteDeUmaVez", limiteDeUmaVez);
			if (quantosDeUmaVez > limiteDeUmaVez)
			{
				log("Imprimiu " + quantosDeUmaVez + " de uma vez... Aguarda 20s");
				LocalMQTT.pub(this, "Imprimiu " + quantosDeUmaVez + " de uma vez... Aguarda 10s");
				try
				{
					logArquivo("sleep()", 1000 * SEGUNDOS_A_DORMIR_10s);
					Thread.sleep(1000 * SEGUNDOS_A_DORMIR_10s);
					limiteDeUmaVez+= 10;
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			// The stop flag is checked once per iteration, after any throttle pause.
			if (stop)
			{
				return;
			}
			try
			{
				if (processa())
				{
					// imprimiu, sem tempo de espera, e conta quantas prints fez de uma vez
					quantosDeUmaVez++;
					continue;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				this.ultimaException = e;
				this.hrUltimaException = new Date();
			}
			try
			{
				logArquivo("sleep()", 1000 * segundosADormir);
				// segundosADormir is set by processa(): 3 s normally, 10 s after a request error,
				// 120 s after FECHADO.
				Thread.sleep(1000 * segundosADormir);
				quantosDeUmaVez = 0;
				limiteDeUmaVez = 10;
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	private int segundosADormir = SEGUNDOS_A_DORMIR_3s;
	
	/**
	 * Writes only to the console, with a date-time prefix; it does not touch the log file.
	 */
	private void log(String s)
	{
		s = Datetime.nowYYYY_MM_DD_HH_MM_SS() + " " + s;
		System.out.println("    " + s);
	}
	
	/** url com o token mascarado, para log */
	private String semToken(String url)
	{
		String token = getParametro(SERVER_TOKEN);
		if (url == null || token == null || token.isEmpty())
		{
			return url;
		}
		// Only the exact "_token=<token>" text is replaced, so "...?emp=1&_token=abc&loc=3"
		// becomes "...?emp=1&_token=***&loc=3".
		return url.replace("_token=" + token, "_token=***");
	}
	
	/**
	 * Returns true only when an item batch was printed and confirmation was attempted. Parameters
	 * are read again on each call, so changed settings take effect on the next poll.
	 */
	private boolean processa() throws ClientProtocolException, IOException, PrintException
	{
		String url = getParametro(SERVER_ENTRY_POINT);
		String nomeImpressora = getParametro(PARAMETRO_IMPRESSORA);
		// Unlike run(), an empty value here is kept; only "VAZIO" triggers the fallback.
		if (nomeImpressora.equals("VAZIO"))
		{
			// pega o nome antigo
			nomeImpressora = getParametro(PARAMETRO_IMPRESSORA2);
		}
		// An entry point that already has a query gets "&" pairs appended, for example
		// "...?emp=999&_token=t&loc=3"; without a query the first pair starts with "?".
		String delim = url.contains("?") ? "&" : "?";
		String token = getParametro(SERVER_TOKEN);
		// Done only while WebServer.emp is 0. If the URL holds emp=<digits>, such as emp=999, that
		// number is stored statically along with the token, so the first call to succeed sets
		// them.
		if (WebServer.emp == 0)
		{
			RegexMatch r = new RegexMatch(url, ".*emp\\=(\\d+).*");
			if (r.matched())
			{
				WebServer.emp = r.getIntToken();
			}
			WebServer.token = token;
		}
		if (token!=null && !token.isEmpty())
		{
			url += delim + "_token" + "=" + token;
			delim = "&";
		}
		int loc = Str.strToInt(getParametro(LOC));
		url += delim + LOC + "=" + loc;
		logArquivo("Chamando", semToken(url));
		CloseableHttpClient client = getHttpClient(40);
		HttpGet get = new HttpGet(url);
		get.setHeader("charset", "UTF-8");
		try
		{
			CloseableHttpResponse response = client.execute(get);
			// Updated on any response, before the body is checked, so it also reflects error
			// replies.
			this.hrUltimaLeitura  = new Date();
			HttpEntity entity = response.getEntity();
			String responseBody = EntityUtils.toString(entity);
			if (responseBody==null)
			{
				logArquivo("responseBody", "null");
			}
			else
			{
				logArquivo("responseBody", Str.left(responseBody, 50).replace("\n", "\t"));
			}
			// Prefix protocol: "VAZIO" means nothing to print, "FECHADO" means the local is
			// closed, "OK\n" is followed by VendaItem properties, and anything else is treated as
			// an error.
			if (responseBody.startsWith("VAZIO"))
			{
				// não tem items para imprimir
				limpaSemaphoros();
				// The message is logged only when leaving 120 s mode; otherwise a short "p"+loc
				// heartbeat goes to the console.
				if (segundosADormir == SEGUNDOS_A_DORMIR_120s)
				{
					log("Pulling em " + segundosADormir + " segundos");
					LocalMQTT.pub(this, "Pulling em " + segundosADormir + " segundos");
				}
				else
				{
					System.out.print("p" + loc);
					LocalMQTT.pub(this, "Comunicacao Servidor OK");
				}
				segundosADormir = SEGUNDOS_A_DORMIR_3s;
				return false;
			}
			if (responseBody.startsWith("FECHADO"))
			{
				// local fechou, devagar no pulling por 2 minutos
				logArquivo("Fechado");
				segundosADormir = SEGUNDOS_A_DORMIR_120s;
				log("Pulling em " + segundosADormir + " segundos");
				LocalMQTT.pub(this, "Turno fechado");
				return false;
			}
			if (!responseBody.startsWith("OK\n"))
			{
				// problemas na url
				logArquivo("Problemas na url", responseBody);
				log("Problemas na url: " + semToken(url));
				log("   Resposta: " + responseBody);
				LocalMQTT.pubErro(this, "Problemas na url: " + semToken(url) + " - [" + Str.left(responseBody,30) + "]");
				return false;
			}
			else
			{
				// deve ter items para imprimir
				VendaItem vi = (VendaItem) new VendaItem().fromProperties(responseBody);
				logArquivo("vi", Str.left(vi.toJson(),100).replace("\n", "\t"));
				imprime(nomeImpressora, vi);
				// marca como impresso, API no Servidor Web
				marcaComoImpresso(vi);
				segundosADormir = SEGUNDOS_A_DORMIR_3s;
				return true;
			}
		}
		catch (Exception e)
		{
			// Any failure, including print or confirmation errors, slows polling to 10 s.
			logArquivo("Exception", e.getMessage());
			segundosADormir = SEGUNDOS_A_DORMIR_10s;
			log(semToken(url) + " - Erro " + e.getClass().getName() + ": " + e.getMessage());
			LocalMQTT.pubException(this, "url:" + semToken(url), e);
		}
		return false;
	}

	/** confere se tem semaphoro sobrando e apaga-o */
	private void limpaSemaphoros()
	{
		try
		{
			// File.list() can return null; the loop would then throw, and the outer catch only
			// logs it.
			String[] ss = new File(".").list();
			for (String s : ss)
			{
				RegexMatch r = new RegexMatch(s, "producao\\-(\\d+)\\-(\\d+)\\-(\\d+)\\-(\\d+)\\.semaphoro");
				if (r.matched())
				{
					try
					{
						File f = new File(s);
						if (f.exists())
						{
							long tempo = new Date().getTime() - f.lastModified();
							if (tempo > TEMPO_SEMAPHORO)
							{
								// semaphoro antigo, apaga
								f.delete();
								System.out.print("[sem"+ tempo/1000 + "]");
							}
						}
					}
					catch (Exception e)
					{
						log("erro ao apagar semaphoro:" + s);
					}
				}
			}
		}
		catch (Exception e)
		{
			log("erro ao apagar semaphoros:" + e);
		}
	}
	
	/** retorna false se já existe um semaphoro recente para o item; senão cria o semaphoro e retorna true */
	private boolean semaphoro(int emp, int vd, int itm)
	{
		int loc = Str.strToInt(getParametro(LOC));
		// loc is part of the name, so two locals printing the same item do not block each other.
		// For example, emp 999, vd 1234, itm 2, loc 3 gives producao-999-1234-2-3.semaphoro.
		File f = new File("producao-" + emp + "-" + vd + "-" + itm + "-" + loc + ".semaphoro");
		if (f.exists())
		{
			System.out.println("\nex:" + f.getName());
			// existe; se for antigo (agente caiu no meio da impressão) não trava a impressão
			long tempo = new Date().getTime() - f.lastModified();
			if (tempo <= TEMPO_SEMAPHORO)
			{
				return false;
			}
			// semaphoro antigo, apaga e permite a impressão
			System.out.print("[semX"+ tempo/1000 + "]");
			try{f.delete();}catch(Exception e){LocalMQTT.pubException(this, "Nao pode excluir semaphoro " + f.getPath(), e);}
		}
		try
		{
			// Only the file's existence and modification time matter, not its content. A failed
			// save still returns true, so printing goes on.
			FileUtil.saveTextFile(f.getAbsolutePath(), "x");
		}
		catch (Exception e)
		{
			log("Nao pode salvar " + f.getPath() + "... " + e.getMessage());
			LocalMQTT.pubException(this, "Nao pode salvar semaphoro " + f.getPath(), e);
		}
		// semaphoro criado
		return true;
	}
	
	/**
	 * Builds the ticket (header, one block per item, footer) in one EscPos buffer and sends it
	 * only if at least one item passed its semaphore. Semaphores are not removed after printing;
	 * they expire after TEMPO_SEMAPHORO.
	 */
	public void imprime(String impressora, VendaItem vi) throws PrintException, ClientProtocolException, IOException
	{
		logArquivo("imprime()", "inicio");
		EscPos x = getImpressora();
		boolean clienteLancou = vi.isClienteLancou();
		boolean primeiroPedido = false;
		
		// lista de garçons
		String garcom = vi.getString("usr_nome");
		if (vi.getItm()==1)
		{
			primeiroPedido = true;
		}
		// Suffixed keys start at "_1" because the base item (no suffix) is covered by getItm() and
		// usr_nome above. The scan stops at the first itm that is missing or 0.
		for (int i = 1; i<100; i++)
		{
			int itm = vi.getInt("itm" + (i==0 ? "" : "_" + i));
			if (itm==0)
			{
				break;
			}
			
			if (itm==1)
			{
				primeiroPedido = true;
			}
			
			String nome = vi.getString("usr_nome" + "_" + i);
			if (!nome.isEmpty())
			{
				// A substring test removes repeats: "Ana" is skipped if "Mariana" is already in
				// the list.
				if (!garcom.contains(nome))
				{
					garcom += " / " + nome;
				}
			}
			// The ticket is flagged if any item in the batch was entered by the client.
			clienteLancou = clienteLancou || Boolean.parseBoolean(vi.getString("itm_clientelancou" + "_" + i).trim());
		}
		String nome = vi.getString("_usrabriu");
		if (!nome.isEmpty())
		{
			if (!garcom.contains(nome))
			{
				garcom += " / " + nome;
			}
		}
		
		String local = vi.getString("loc_desc");
		x.center();
		// CUPOM DA COZINHA
		
		if (vi.getQtd() < 0)
		{
			// A negative quantity marks the batch as a cancellation, shown as a banner at the top.
			x.style(56).print("CANCELAMENTO")._style();
			x.nl();
		}
		x.nl();
		x.nl();
		String hora = Datetime.toStr_DD_MM_YYYY_HH_MM_SS(vi.getHrLancamento());
		x.println(hora);x.nl();
		// horário de agendamento, se houver
		Date hrAgenda = vi.getDate("vd_hragendamento");
		if (hrAgenda != null)
		{
			x.print("Agendamento: ").print(Datetime.toStr_DD_MMM(hrAgenda) + " " + Datetime.toStr_HH_MM(hrAgenda));x.nl();
		}
		
		
		
		String mesaDesc = vi.getString("vd_mesadesc");
		x.print("Comanda: ");
		// The style depends on length: "Mesa 12" (7 chars) gets 24, while "12" gets 56.
		if (mesaDesc.length() > 6)
		{
			x.style(24);
		}
		else
		{
			x.style(56);
		}
		x.print(Str.noAccent(mesaDesc));
		x._style();
		String cliente = "";
		// The client label comes from the first non-empty of con_nome, cli_nome or cht_nome and is
		// dropped if the comanda text already contains it. A chat name with no letters is shown as
		// "ZAP".
		if (!vi.getString("con_nome").isEmpty())
		{
			String token = Str.firstToken(vi.getString("con_nome"));
			if (!mesaDesc.toLowerCase().contains(token.toLowerCase()))
			{
				cliente = token;
			}
		}
		else if (!vi.getString("cli_nome").isEmpty())
		{
			String token = Str.firstToken(vi.getString("cli_nome"));
			if (!mesaDesc.toLowerCase().contains(token.toLowerCase()))
			{
				cliente = token;
			}
		}
		else if (!vi.getString("cht_nome").isEmpty())
		{
			String token = vi.getString("cht_nome");
			if (Str.onlyLetters(token).isEmpty())
			{
				cliente = "ZAP";
			}
			else if (!mesaDesc.toLowerCase().contains(token.toLowerCase()))
			{
				cliente = token;
			}
		}
		if (!cliente.isEmpty())
		{
			if ((cliente+mesaDesc).length() > 12)
			{
				x.style(24);
			}
			else
			{
				x.style(56);
			}
			x.println(" " + cliente);
			x._style();
		}
		x.nl();
		String localizacao = Str.noAccent(vi.getString("vd_localizacao")).trim();
		if (!localizacao.isEmpty())
		{
			x.print("Localizacao: ");
			if (localizacao.length() > 6)
			{
				x.style(24);
			}
			else
			{
				x.style(56);
			}
			x.print(localizacao);
			x._style();x.nl();
		}
		if (clienteLancou)
		{
			x.style(24).println("LANCADO PELO CLIENTE");x._style();
			if (primeiroPedido)
			{
				x.println("ATENCAO: Primeiro pedido");
			}
		}
		x.style(24).print("G: " + Str.noAccent(garcom))._style();
		x.nl();

		// Printed only when the sale has an origin and that origin differs from its destination.
		if (vi.getVdOrig()!=0 && vi.getVdOrig()!=vi.getVdDest())
		{
			x.println("Transferido de " + Str.noAccent(vi.getString("_mesaorigem")));
		}
		x.nl().nl();
		
		
		String itms = "";
		String delim = "";
		boolean espaco = false;
		int count = 0;
		// Unlike the garçom loop, this one starts at i=0, so the base item is included.
		for (int i = 0; i<100; i++)
		{
			int itm = vi.getInt("itm" + (i==0 ? "" : "_" + i));
			if (itm==0)
			{
				break;
			}
			// The semaphore is checked before counting, so items printed in the last 60 s add
			// nothing to count or itms.
			if (!this.semaphoro(vi.getEmp(), vi.getVd(), itm))
			{
				System.out.println("semaphoro existente: " + vi.getEmp() + "-" + vi.getVd() + "-" + itm);
				continue;
			}
			count++;
			String adicionais = "";
			String desc0 = vi.getString("itm_desc" + (i==0 ? "" : "_" + i));
			// Text after '|' moves in front of the obs. "Burger|sem cebola" with obs "bem passado"
			// becomes desc0 "Burger" and obs "|sem cebola|bem passado", printed as two lines; the
			// empty first piece is skipped.
			if (desc0.contains("|"))
			{
				adicionais = desc0.substring(desc0.indexOf('|'));
				desc0 = desc0.substring(0, desc0.indexOf('|'));
			}
			
			String desc1 = vi.getString("prd_descproducao" + (i==0 ? "" : "_" + i));
			// prd_descproducao, when present, replaces the sale description on the ticket.
			String desc = desc1.isEmpty() ? desc0 : desc1;
			double qtd = vi.getDouble("itm_qtd" + (i==0 ? "" : "_" + i));
			String obs = vi.getString("itm_obs" + (i==0 ? "" : "_" + i));
			if (!adicionais.isEmpty())
			{
				if (!obs.isEmpty())
				{
					adicionais += "|";
				}
				obs = adicionais + obs;
			}
			// retira os acentos da obs
			obs = Str.noAccent(obs);
			if (espaco)
			{
				x.nl().println(Str.repl("-", x.getCharPerLine()));
			}
			espaco = true;
			x.style(56);
			x.println(Str.doubleNoDecimalsIf0(qtd) + "x " + Str.noAccent(desc));
			x._style();
			if (!obs.trim().isEmpty())
			{
				x.style(152);
				if (obs.contains("|"))
				{
					for (String o : obs.split("\\|"))
					{
						if (!o.isEmpty())
						{
							x.println(Str.noAccent(o));
						}
					}
				}
				else
				{
					x.println(Str.noAccent(obs));
				}
				// The underline is as long as the obs, capped at 20 dashes.
				int n = obs.length() > 20 ? 20 : obs.length();
				
				x._style();
				x.println(Str.repl("-", n));
			}
			// itms lists only the items printed this time and is used in the footer and in
			// ultimaImpressao. marcaComoImpresso lists every item in vi.
			itms += delim + itm;
			delim = ",";
			
			System.out.println("   Impresso em Producao: " + impressora + " / " + qtd + "x " + desc + "    Mesa:" + vi.get("vd_mesadesc") + "   [" + obs + "]");
			logArquivo("Impresso em Producao", "i=", i, "impressora", impressora, "qtd", qtd , "desc", desc);
			
			// avisa por mqtt, 1seg depois
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					JSONWrapper j = new JSONWrapper();
					j.put("vd", vi.get("vd"));
					j.put("itm", itm);
					j.put("msg", qtd + "x " + desc + " - vd:" + vi.get("vd") + " itm:" + itm + " - comanda:" + vi.get("vd_mesadesc"));
					LocalMQTT.pub(ImpressoraProducao.this, j);
				}
			};
			// Each printed item schedules its own MQTT notice. It captures that iteration's itm,
			// qtd and desc, which are effectively final.
			Tools.runOnce(runnable, 1000);
		}

		x.nl();
		x.println("Vd:" + vi.getVd() + "   Itm:" + itms + "    Local:" + local);
		x.println(Str.repl("-", x.getCharPerLine()));
		// The footer is always added to the buffer, but the buffer is discarded when count is 0.
		x.feedAndCut(2);
		
		if (count>0)
		{
			// impressao
			x.sendToPrinter(impressora);
			this.ultimaImpressao = "Vd:" + vi.getVd() + " Itm:" + itms + " Local:" + local;
			this.hrUltimaImpressao = new Date();
		}
		else
		{
			// não imprimiu
			log("count=0 **********");
		}
		logArquivo("imprime()", "fim");
	}
	
	/**
	 * The first character of the type, in upper case, picks the driver. The trailing space makes
	 * an empty value give ' ' and fall to the default EscPos, and "epson" selects Epson.
	 */
	private EscPos getImpressora()
	{
		String tipo = (this.getParametro(TIPO_IMPRESSORA)+" ").toUpperCase();
		switch (tipo.charAt(0))
		{
			case 'E': return new Epson();
			case 'F': return new Feasso();
			case 'D': return new Daruma();
			case 'W': return new WTY33char();
			default : return new EscPos();
		}
	}
	

	
	/**
	 * The URL gets _token, loc, vd and itms=a,b,c; for example vd 1234 with items 1 and 2 adds
	 * "&vd=1234&itms=1,2". It lists every item in vi, including those skipped by a semaphore.
	 */
	private void marcaComoImpresso(VendaItem vi) throws ClientProtocolException, IOException
	{
		logArquivo("marcaComoImpresso()", "inicio");
		String url = getParametro(SERVER_ENTRY_POINT);
		
		String delim = url.contains("?") ? "&" : "?";
		
		String token = getParametro(SERVER_TOKEN);
		if (token!=null && !token.isEmpty())
		{
			url += delim + "_token" + "=" + token;
			delim = "&";
		}
		
		int loc = Str.strToInt(getParametro(LOC));
		url += delim + LOC + "=" + loc;
		delim = "&";
		url += delim + "vd" + "=" + vi.getVd();
		
		delim = "&itms=";
		for (int i = 0; i<100; i++)
		{
			int itm = vi.getInt("itm" + (i==0 ? "" : "_" + i));
			if (itm==0)
			{
				break;
			}
			url += delim + itm;
			delim = ",";
		}
		
		// tenta duas vezes
		for (int i = 0; i<2; i++)
		{
			log("Confirmando que foi impresso: " + semToken(url));
			try
			{
				CloseableHttpClient client = getHttpClient(15);
				HttpGet get = new HttpGet(url);
				logArquivo("chamando", semToken(url));
				get.setHeader("charset", "UTF-8");
				
				CloseableHttpResponse response = client.execute(get);
				HttpEntity entity = response.getEntity();
				String responseBody = EntityUtils.toString(entity);
				if (responseBody.startsWith("OK"))
				{
					break;
				}
				logArquivo("Problemas na confirmação de impressão 1: ", semToken(url));
				log("Problemas na confirmação de impressão: " + semToken(url));
				log(responseBody);
			}
			catch (Exception e)
			{
				logArquivo("Problemas na confirmação de impressão 2: ", semToken(url), e.getMessage());
				log("Problemas na confirmação de impressão: " + semToken(url));
				log(e.getMessage());
				if (i==1)
				{
					throw e;
				}
			}
			try
			{
				logArquivo("sleep()", 1000);
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				logArquivo("InterruptedException: ", e.getMessage());
				e.printStackTrace();
			}
		}
		logArquivo("marcaComoImpresso()", "fim");
	}

	
	private Date hrInstancia = new Date();
	/**
	 * Status fields updated by run, processa and imprime and reported by getJ.
	 */
	private Date hrUltimaLeitura = null;
	private Date hrUltimaImpressao = null;
	private String ultimaImpressao = null;
	private Date hrUltimaException = null;
	private Exception ultimaException = null;

	/**
	 * Adds loc, printer name and epoch-millisecond times (as strings) to the base status. The
	 * printer's QueuedJobCount is added when present, and any failure reading it goes under "exc"
	 * instead of being thrown.
	 */
	@Override
	public JSONWrapper getJ()
	{
		JSONWrapper j = super.getJ();
		j.put("loc", this.loc);
		j.put("nomeImpressora", this.nomeImpressora);
		if (this.hrUltimaLeitura!=null)
		{
			j.put("hrUltimaLeitura", this.hrUltimaLeitura.getTime()+"");
		}
		if (this.hrUltimaImpressao!=null)
		{
			j.put("hrUltimaImpressao", this.hrUltimaImpressao.getTime()+"");
			j.put("ultimaImpressao", this.ultimaImpressao);
		}
		
		// quantidade de trabalhos na fila da impressora
		try
		{
			PrintService p = EscPos.getPrinter(nomeImpressora);
			PrintServiceAttributeSet attributes = p.getAttributes();
			Attribute queue = attributes.get(QueuedJobCount.class);
			if (queue!=null)
			{
				j.put("queue", queue);
			}
		}
		catch (Exception e)
		{
			j.put("exc", e.getMessage());
		}
		
		return j;
	}

}
