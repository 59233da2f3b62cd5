/*
 * Drives a card-sales portal in a browser to export sales and receivables as CSV. login splits the
 * credentials parameter into three parts, submits the first in the login field and the third in
 * the password field, then waits for the navigation bar. logado finds the sales and receivables
 * menus by their visible text and runs minhasVendas, then meusRecebimentos, with pauses in
 * between. The browser helpers (waitFor, getFirst, clickAndLog, sleep) are inherited from
 * SeleniumBot, and the ids and class names used here must match the portal's markup.
 */
package renrenix.local.bot;

import renrenix.local.Command;
import renrenix.local.Parametro;
import renrenix.local.WebServer;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;

import softlenz.util.Logger;
import softlenz.web.ToInterfaceException;

@SuppressWarnings("serial")
public class BotCielo extends SeleniumBot {

	public static int TEMPO=500;
	
	public static Logger LOGGER=Logger.getLogger();
		
	private static final String CREDENCIAIS="credenciais";
	private static final String SERVER_ENTRY_POINT="server-entry-point";
	private static final String SERVER_TOKEN="server-token";
	private static final String PASTA_TEMPORARIA="pasta-temporaria";
	private static final String CIELO_URL="cielo-url";

	
	public static void main(String[] args) throws Exception {
		Command cmd=getCommand("bot-cielo");
		cmd.runAsDaemon();
	 }

	@Override
	public Parametro[] getParametros() {
		return PARAMETROS;
	}
	
	/**
	 * The credentials default shows the layout that login expects: three values joined by |.
	 */
	private final Parametro[] PARAMETROS=new Parametro[] {	
		
 		new Parametro(PASTA_TEMPORARIA, "Pasta temporária", "text", 
 				WebServer.path+"xxx",
 				true),
	
		new Parametro(CREDENCIAIS, "Credenciais na Cielo", "text", 
				"ec|usuario|senha",
				true),

		new Parametro(CIELO_URL, "URL da Cielo", "text", 
				"https://minhaconta2.cielo.com.br/login/",
				true),

		new Parametro(SERVER_ENTRY_POINT, "Entry-point no Servidor", "text", 
				"https://sp.servidor.example/rest/renrenix.cmds.CieloCmd/uploadExtrato?emp=999",
				true),

		new Parametro(SERVER_TOKEN, "Token no Servidor", "text", 
				"",
				true),
			
    } ;
	
	private String ec, usuario, senha;

	protected void login() {

		// If there are fewer than three parts separated by |, the indexing below throws
		// ArrayIndexOutOfBoundsException.
		String[] credenciais=getParametro(CREDENCIAIS).split("\\|");
		ec=credenciais[0];
		usuario=credenciais[1];
		senha=credenciais[2];

		// Return after the first value moves the page on to the password step; the pauses give the
		// page time to change before the password field is looked up.
		WebElement inputLogin=waitFor(By.id("loginMain"),10);

		inputLogin.sendKeys(ec);
		
		sleep(1000);
		
		inputLogin.sendKeys(Keys.RETURN);
		
		sleep(2000);

		WebElement inputPass=getFirst(By.id("loginPassword"));
		
		// A missing password field becomes an interface error with a readable message, not a
		// NullPointerException further on.
		if (inputPass==null) {
			
			throw new ToInterfaceException("Não achou 'loginPassword'");

		} else {

			inputPass.sendKeys(senha);

			sleep(1000);

			inputPass.sendKeys(Keys.RETURN);

			// Login counts as done only when the navigation bar appears within the wait limit.
			waitFor(By.id("navbar"),10);
		}
			
	}
	
	
	protected void logado() throws InterruptedException {
		
		WebElement menuVendas=null, menuRecebiveis=null;
		
		try {
			
			WebElement navBar=getFirst(By.id("navbar"));

			// Menu entries are matched on trimmed text with case ignored, so the labels must read
			// Vendas and Recebíveis; if two entries match, the last one wins.
			List<WebElement> list=getList(navBar, By.className("main-menu"));

			for (WebElement w : list) {
				
				log(w.getText());
				
				if (w.getText().trim().equalsIgnoreCase("vendas")) { 
					menuVendas=w;
				} else if (w.getText().trim().equalsIgnoreCase("recebíveis")) {
					menuRecebiveis=w;
				}
				
			}
			
			// Any failure here, including a missing menu, is caught below and printed, so logado
			// returns normally and logs the end marker.
			if (menuVendas==null) {
				
				throw new ToInterfaceException("Vendas não encontrado");
				
			} if (menuRecebiveis==null) {
				
				throw new ToInterfaceException("Recebiveis não encontrado");

			} else {
		
				minhasVendas(menuVendas, navBar);
				
				Thread.sleep(3000);
				
				meusRecebimentos(menuRecebiveis, navBar);
				
				Thread.sleep(3000);
				
			}

		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		log("-----------------  FIM");
		
	}

	
	/**
	 * Opens the receivables page, switches it to the detailed view, selects all receipts and
	 * exports them as CSV; each sleep lets the page settle before the next element is looked up.
	 */
	private void meusRecebimentos(WebElement menuRecebiveis, WebElement navBar) {
		
		clickAndLog(menuRecebiveis);

		WebElement menuMeusRecebimentos=getFirst(navBar, By.linkText("Meus Recebimentos"));

		clickAndLog(menuMeusRecebimentos);

		sleep(2000);
		
		WebElement conteudo=waitFor(By.className("conteudo"),10);
		
		WebElement detalhado=getFirst(conteudo, By.className("ci-switch-opt"));
		
		clickAndLog(detalhado);

		sleep(5000);

		WebElement todosComprovantes=waitFor(conteudo, By.id("btnAllSales"),10);
		
		clickAndLog(todosComprovantes);

		sleep(5000);

		WebElement exportar=waitFor(By.id("btnExportar"),10);

		clickAndLog(exportar);

		sleep(1000);
		
		WebElement csv=waitFor(By.id("btnCSV"),10);

		clickAndLog(csv);

		sleep(5000);
		
	}

	
	/**
	 * Opens the sales history, opens the export dialog from its icon, picks the option labelled
	 * for cancellationCSV and confirms with the primary button.
	 */
	public void minhasVendas(WebElement menuVendas, WebElement navBar) {

		clickAndLog(menuVendas);

		WebElement menuMinhasVendas=getFirst(navBar, By.linkText("Minhas Vendas"));

		clickAndLog(menuMinhasVendas);

		sleep(2000);
		
		WebElement historicoDeVendas=waitFor(By.id("historySales"),10);
		
		clickAndLog(historicoDeVendas);
		
		WebElement historySales=waitFor(By.tagName("history-sales"),10);

		WebElement exportar=getFirst(historySales, By.className("icon"));
		
		clickAndLog(exportar);
		
		sleep(2000);
		
		WebElement popup=waitFor(By.className("flui-modal-content"),10);
		
		WebElement csv=getFirst(popup, By.cssSelector("label[for='cancellationCSV']"));
		
		clickAndLog(csv);

		WebElement flui=getFirst(popup, By.cssSelector("flui-button[theme='primary']"));
		
		clickAndLog(flui);

		sleep(5000);
		
	}

}
