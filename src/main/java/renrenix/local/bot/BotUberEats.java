/*
 * Watches an UberEats merchant page in Chrome and forwards each order's expanded HTML to a server
 * endpoint. logado polls the page's root element and rescans only when its text changes, letting
 * toques deal with any tap-to-accept prompt first. On each scan it posts orders whose details show
 * a total through processa, or clicks one unopened order header to expand it. processa builds the
 * target URL from the entry-point and token parameters and reports whether the server answered OK.
 * meusRecebimentos and minhasVendas are separate fixed click sequences through menu entries that
 * end in a CSV export.
 */
package renrenix.local.bot;

import renrenix.local.Command;
import renrenix.local.Parametro;
import renrenix.local.WebServer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

import softlenz.util.Datetime;
import softlenz.util.Logger;
import softlenz.util.Tools;

public class BotUberEats extends SeleniumBot {

	public static int TEMPO = 500;

	public static Logger LOGGER = Logger.getLogger();
	
	public static void main(String[] args) throws Exception	{
		Command cmd = getCommand("bot-uber");
		cmd.runAsDaemon();
	}

	@Override
	public Parametro[] getParametros()
	{
		return PARAMETROS;
	}

	private static final String CREDENCIAIS = "credenciais";
	private static final String SERVER_ENTRY_POINT = "server-entry-point";
	private static final String SERVER_TOKEN = "server-token";
	private static final String PASTA_TEMPORARIA = "pasta-temporaria";
	private static final String UBER_URL = "uber-url";
	/**
	 * The key constants above index these entries, and getParametro reads the configured values by
	 * those keys.
	 */
	private final Parametro[] PARAMETROS =
			{
					new Parametro(PASTA_TEMPORARIA, "Pasta temporária", "text", WebServer.path + "xxx", true),
					new Parametro(CREDENCIAIS, "Credenciais no Uber", "text", "usuario@empresa.example|<SENHA>", true),
					new Parametro(UBER_URL, "URL do Uber", "text", "https://auth.uber.com/login/", true),
					new Parametro(SERVER_ENTRY_POINT, "Entry-point no Servidor", "text", "https://servidor.example/rest/renrenix.a.UberCmd/uploadExtrato?emp=999", true),
					new Parametro(SERVER_TOKEN, "Token no Servidor", "text", "", true),
			};

	private String usuario;
	private String senha;

	/**
	 * Waits with no limit, in rounds of up to 10 seconds, until the in-preparation tab appears;
	 * exceptions are swallowed so the waiting goes on.
	 */
	protected void login() {
		while (true) {
			System.out.println("Esperando o login no UberEats");
			try {
				WebElement abaEmPreparo = waitFor(By.cssSelector("div[data-testid='in-prep-tab']"), 10);
				if (abaEmPreparo != null) {
					break;
				}
			} catch (Exception e) {
				// continua esperando
			}
		}
	}


	/**
	 * headersClicados holds order codes already opened once, and headersProcessados holds codes
	 * already posted, so each order is posted at most once per run. The loop ends only when an
	 * exception message mentions chrome not reachable.
	 */
	protected void logado() throws InterruptedException {

		List<String> headersClicados = new ArrayList<>();
		List<String> headersProcessados = new ArrayList<>();

		int count = 0;
		System.out.println("Esperando pedidos ");

		String textoAnterior = null;

		while (true) {
			try {

				WebElement root = null;
				String texto = null;
				// Waits while root is missing or a tap prompt is showing. It then breaks on the
				// first pass or when the text differs from the last scan, so an unchanged page is
				// never rescanned.
				while (true) {
					root = getFirst(By.id("root"));
					if (root == null)
						Tools.sleep(2000);
					else {
						texto = root.getText();
						if (toques()) {
							System.out.println(texto);
							Tools.sleep(1000);
						} else
							if (textoAnterior == null || !texto.equals(textoAnterior)) 
								break;
							else
								Tools.sleep(2000);
					}
				}
				textoAnterior = texto;

				List<WebElement> hh = getList(root, By.cssSelector("div[data-testid='order-details-header']"));
				WebElement headerAClicar = null;

				for (WebElement h : hh) {
					List<WebElement> hh2 = getList(h, By.cssSelector("div[dir='auto']"));
					// The order code is the second dir=auto element of the header; headers without
					// one are skipped.
					String codigo = hh2.size() >= 2 ? hh2.get(1).getText() : "";
					if (codigo.isEmpty()) continue;

					WebElement envelope = h.findElement(By.xpath("./../.."));
					String html = envelope.getAttribute("outerHTML");
					// Only an expanded order, whose envelope contains a Total cell, is posted. A
					// failed post keeps the code out of headersProcessados, so it is tried again
					// on the next change.
					if (html.contains(">Total<")) {
						if (headersProcessados.indexOf(codigo) == -1) {
							if (processa(codigo, html)) {
								headersProcessados.add(codigo);
								headerAClicar = h;
							}
						}
					}

					// At most one header is clicked per pass: the last one posted on this pass, or
					// failing that the first header never opened before.
					if (headerAClicar == null && headersClicados.indexOf(codigo) == -1) {
						headerAClicar = h;
						headersClicados.add(codigo);
					}
				}

				if (headerAClicar != null)
					headerAClicar.click();
					
			} catch (Exception e) {
				e.printStackTrace();
				// Appending an empty string turns a null message into "null", so contains cannot
				// fail here.
				if ((e.getMessage()+"").contains("chrome not reachable"))
					return;
			}

			count++;
			System.out.print("u");
			if (count > 100) {
				System.out.println();
				count = 0;
			}
			Tools.sleep(1000);

		}
	}

	/**
	 * Maps each prompt's text to the time it was first seen.
	 */
	private Hashtable<String,Date> toques = new Hashtable<String, Date>();

	private boolean toques() {
		boolean result = false;

		// The first sighting only records the time, and a later pass clicks once more than 3
		// seconds have gone by. A more specific label is clicked if present, otherwise the prompt
		// itself. When the prompt is gone the map is cleared, so the next prompt waits again.
		WebElement toque = getFirst(By.xpath("//div[text()='Toque em qualquer local para aceitar']"));

		if (toque != null) {
			System.out.println(toque.getText());
			
			// another label: the prompt itself is tapped
			WebElement prompt = toque;
			toque = getFirst(By.xpath("//div[text()='Pedido agendado']"));
			if (toque == null)
				toque = getFirst(By.xpath("//div[text()='Novo pedido']"));
			if (toque == null)
				toque = getFirst(By.xpath("//div[text()='Novos pedidos']"));
			if (toque == null)
				toque = prompt;

			Date d = toques.get(toque.getText());
			if (d == null)
				toques.put(toque.getText(), new Date());
			else
				if (Datetime.secondsUntilNow(d) > 3)
					try {
						toque.click();
					} catch (Exception e) {
						e.printStackTrace();
					}
			result = true;
		}

		if (!result)
			toques.clear();
		return result;

	}

	private boolean processa(String codigo, String html) throws Exception {

		// String.length counts UTF-16 characters, not the UTF-8 bytes that are posted.
		int bytes = html.length();
		String url = getParametro(SERVER_ENTRY_POINT);
		
		// With an entry point ending ?emp=1 and token abc, the URL becomes
		// ?emp=1&_token=abc&itg_id=code&itg_tipo=UberEats&itg_valor=N.
		String delim = url.contains("?") ? "&" : "?";
		
		String token = getParametro(SERVER_TOKEN);
		if (token != null && ! token.isEmpty()) {
			url += delim+"_token"+"="+URLEncoder.encode(token, "UTF-8");
			delim = "&";
		}

		url += delim+"itg_id"+"="+URLEncoder.encode(codigo, "UTF-8");delim = "&";
		url += delim+"itg_tipo"+"=UberEats";delim = "&";
		url += delim+"itg_valor"+"="+bytes;

		CloseableHttpClient client = getHttpClient(15);

		HttpPost post = new HttpPost(url);
		post.setHeader("charset", "UTF-8");
		HttpEntity entity = new ByteArrayEntity(html.getBytes("UTF-8"));
		post.setEntity(entity);

		try {
			CloseableHttpResponse response = client.execute(post);
			entity = response.getEntity();

			String responseBody = EntityUtils.toString(entity);
			// Any reply not starting with OK counts as failure, and the token is masked before the
			// URL is logged.
			if (! responseBody.startsWith("OK")) {
				// o token não vai para o log
				String urlLog = token != null && ! token.isEmpty() ? url.replace(token, "***") : url;
				log("Não conseguiu postar o pedido "+codigo+" em "+urlLog);
				log("   Resposta: "+responseBody);
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		System.out.print("["+codigo+"]");
		return true;
	}

	/**
	 * Clicks through a fixed menu path with fixed pauses, waiting up to 10 seconds for each later
	 * element.
	 */
	private void meusRecebimentos(WebElement menuRecebiveis, WebElement navBar)
	{
		clickAndLog(menuRecebiveis);

		WebElement menuMeusRecebimentos = getFirst(navBar, By.linkText("Meus Recebimentos"));
		clickAndLog(menuMeusRecebimentos);
		sleep(2000);

		WebElement conteudo = waitFor(By.className("conteudo"), 10);

		WebElement detalhado = getFirst(conteudo, By.className("ci-switch-opt"));
		clickAndLog(detalhado);
		sleep(5000);

		WebElement todosComprovantes = waitFor(conteudo, By.id("btnAllSales"), 10);
		clickAndLog(todosComprovantes);
		sleep(5000);

		WebElement exportar = waitFor(By.id("btnExportar"), 10);
		clickAndLog(exportar);
		sleep(1000);

		WebElement csv = waitFor(By.id("btnCSV"), 10);
		clickAndLog(csv);
		sleep(5000);
	}

	/**
	 * Goes to the sales history, opens its export popup, picks the cancellationCSV option and
	 * confirms with the primary button.
	 */
	public void minhasVendas(WebElement menuVendas, WebElement navBar) {
		clickAndLog(menuVendas);

		WebElement menuMinhasVendas = getFirst(navBar, By.linkText("Minhas Vendas"));
		clickAndLog(menuMinhasVendas);
		sleep(2000);

		WebElement historicoDeVendas = waitFor(By.id("historySales"), 10);
		clickAndLog(historicoDeVendas);

		WebElement historySales = waitFor(By.tagName("history-sales"), 10);
		WebElement exportar = getFirst(historySales, By.className("icon"));
		clickAndLog(exportar);
		sleep(2000);

		WebElement popup = waitFor(By.className("flui-modal-content"), 10);
		WebElement csv = getFirst(popup, By.cssSelector("label[for='cancellationCSV']"));
		clickAndLog(csv);

		WebElement flui = getFirst(popup, By.cssSelector("flui-button[theme='primary']"));
		clickAndLog(flui);
		sleep(5000);
	}

}
