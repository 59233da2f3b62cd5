/*
 * Drives a Chrome browser through an invoice web portal to issue one invoice per pending sale and
 * send each issued invoice's XML back to a billing server. The constructor sets Chrome to download
 * into dir and opens the portal so an operator can log in with a certificate. It then enters
 * loopEmitir, which takes the next sale from getProxima, fills and signs the form in emite, and
 * passes the returned number to loopSalvar. loopSalvar calls getNNF, which searches that number,
 * downloads its XML and posts it through saveXML. All steps share one driver, its js executor and
 * the static primeira flag, and the run ends through System.exit.
 */
package acquire;

import renrenix.local.Servico;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.simple.parser.ParseException;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

import softlenz.json.JSONWrapper;
import softlenz.util.Datetime;
import softlenz.util.FileUtil;
import softlenz.util.Str;
import softlenz.util.Tools;
import softlenz.util.Util;

/**
 * A single instance owns one browser session, and all instance methods act on whatever page and
 * frame that session is on at the time.
 */
public class NFSe {
	/**
	 * Chrome's download folder; getNNF deletes every .xml file here before each download, so
	 * nothing else should be kept in it.
	 */
	public static File dir = new File("C:\\_\\nfse\\");
	/**
	 * Base of the billing server's command endpoints; each request appends a command name such as
	 * getProximaNFS, and the value can be overridden by a system property.
	 */
	private static final String URL_RENRENIX_CMD = System.getProperty("renrenix.nfse.servidor", "http://sw2.faturador.example/rest/renrenix.cmds.SystemCmd/");
    /**
     * Matches file names ending in .xml in any letter case, so a downloaded invoice is found
     * whatever casing its extension has.
     */
    private final static FilenameFilter fileFilter = new FilenameFilter() {
         public boolean accept(File dir, String name) {
        	return  name.toLowerCase().endsWith(".xml");
         }
      };
	private static final String URL_PORTAL = System.getProperty("renrenix.nfse.portal", "https://df.issnetonline.com.br/online/Default/Master.aspx");
	private static final String URL_WEBPKI = System.getProperty("renrenix.nfse.webpki", "https://get.webpkiplugin.com/");
    /**
     * Created once in the constructor and used by every step; if the browser window is closed, a
     * later call throws NoSuchWindowException, which the loops treat as the signal to exit.
     */
    private WebDriver driver;
	/**
	 * The same object as driver, cast once so scripts can clear fields and scroll elements into
	 * view.
	 */
	JavascriptExecutor js;
	/**
	 * Set to true only for the two Linux driver paths; nothing shown reads it, and the constructor
	 * never adds a headless option.
	 */
	public static boolean headless = false;
	static {
		// Runs once when the class loads, so the driver paths are set before the constructor
		// creates a ChromeDriver.
		setDriver();
	}
	/**
	 * Sets the driver.
	 */
	protected static void setDriver() {
	    // Probes fixed locations in order and uses the first that exists. If none exist, no
	    // property is set and the printed value below is null.
	    if (new File("C:\\_\\chromedriver.exe").exists()) {
	    	System.setProperty("webdriver.chrome.driver", "C:\\_\\chromedriver.exe");
			System.setProperty("webdriver.gecko.driver", "C:\\_\\chromedriver.exe");
			System.setProperty("webdriver.edge.driver", "C:\\_\\chromedriver.exe");
	    } else if (new File("C:\\_\\chrome-win64\\chrome.exe").exists()) {
	    	System.setProperty("webdriver.chrome.driver", "C:\\_\\chromedriver.exe");
			System.setProperty("webdriver.gecko.driver", "C:\\_\\chrome-win64\\chrome.exe");
			System.setProperty("webdriver.edge.driver", "C:\\_\\chrome-win64\\chrome.exe");
	    } else if (new File("chromedriver87.exe").exists()) {
	    	System.setProperty("webdriver.chrome.driver", "chromedriver87.exe");
			System.setProperty("webdriver.gecko.driver", "geckodriver.exe");
			System.setProperty("webdriver.edge.driver", "msedgedriver.exe");
	    } else if (new File("chromedriver").exists()) {
			System.setProperty("webdriver.chrome.driver", "chromedriver");
			headless = true;
		} else if (new File("/home/ubuntu/lib/chromedriver").exists()) {
			System.setProperty("webdriver.chrome.driver", "/home/ubuntu/lib/chromedriver");
			headless = true;
		}
	    // Prints the chosen chrome driver path, which is the quickest way to see which probe
	    // matched.
	    System.out.println("****  chromedriver = " + System.getProperty("webdriver.chrome.driver"));
	}

	public static void main(String[] args) throws InterruptedException, IOException, ParseException {
		// Sets the thread time zone to UTC before anything starts, so dates the helpers parse and
		// format on this thread use UTC.
		Datetime.setThreadTimezone(TimeZone.getTimeZone("UTC"));
		new NFSe();
	}

	public NFSe() throws InterruptedException, IOException, ParseException {
		// Without the download folder the XML could not be saved, so the program ends before any
		// browser opens.
		if (!dir.exists()) {
			System.out.println("Diretorio inexistente: " + dir.toString());
			System.exit(0);
		}
		final ChromeOptions options = new ChromeOptions();
		final HashMap<String, Object> chromePrefs = new HashMap<>();
		// Blocks pop-ups, downloads into dir without a save prompt, and keeps safe browsing on
		// while the switches below stop it blocking downloaded files.
		chromePrefs.put("profile.default_content_settings.popups", 0);
		chromePrefs.put("download.default_directory", dir.getAbsolutePath());
		chromePrefs.put("download.prompt_for_download", false);
		chromePrefs.put("safebrowsing.enabled", true);
		options.addArguments("--safebrowsing-disable-download-protection");
		options.addArguments("--safebrowsing-disable-extension-blacklist");
		options.addArguments("safebrowsing-disable-extension-blacklist");
		// Allows the driver's control connection from any origin.
		options.addArguments("--remote-allow-origins=*");
		options.setExperimentalOption("prefs", chromePrefs);
		System.out.println("iniciando driver");
		try {
			driver = new ChromeDriver(options);
			System.out.println("driver iniciado");
			js = (JavascriptExecutor) driver;
			// Stubs out leave-page prompts, alert and prompt on the page loaded at that moment.
			js.executeScript("window.onbeforeunload = function() {};");
			js.executeScript("window.alert = function() {};");
			js.executeScript("window.prompt = function() {};");
			System.out.println(URL_WEBPKI);
			// The plugin page is opened first so the operator can allow the signing extension; the
			// portal is then loaded in the same tab.
			this.driver.get(URL_WEBPKI);
			System.out.println("\n\nCLIQUE em USAR no CHROME");
			System.out.println(URL_PORTAL);
			this.driver.get(URL_PORTAL);
			System.out.println("\n\nUtilize o Certificado Faturador");
			System.out.println("\n\nProssiga até a primeira assinatura e clique em NAO ME PERGUNTAR MAIS");
			// Blocks here for the rest of the run; loopEmitir loops forever and only ends the
			// process through System.exit.
			loopEmitir();
		} catch (Exception e) {
			// The empty string is appended so a null message becomes "null" and contains() cannot
			// throw a NullPointerException.
			String msg = e.getMessage() + "";
			// A driver and browser version mismatch shows up as a failure in the ChromeDriver
			// constructor. The browser version is cut from the message so a matching driver can be
			// downloaded. The original exception is still rethrown so the start-up fails.
			if (msg.contains("version")) {
				String version = Str.between(msg, "Current browser version is ", " ");
				System.out.println("\n\nVersão do Chrome: " + version);
				downloadChromeDriver(version);
			}
			throw e;
		}
	}

	/**
	 * Reads the known-good versions list as JSON and looks for the win64 chromedriver build of the
	 * given version. It saves that archive as c:\_\chromedriver-<version>.zip and ends the
	 * process. Unzipping and installing the archive is left to the operator. If the exact version
	 * is missing, the second loop uses the first listed version that sorts after it.
	 */
	private void downloadChromeDriver(String version) throws MalformedURLException, IOException, UnsupportedEncodingException {
		URL url = new URL(System.getProperty("renrenix.nfse.versoes", "https://googlechromelabs.github.io/chrome-for-testing/known-good-versions-with-downloads.json"));
		System.out.println("Buscando versoes: "+url);
		InputStream is = url.openStream();
		String s = FileUtil.loadStringInputStream(is, "UTF-8");
		is.close();
		JSONWrapper j = new JSONWrapper(s);
		// Each entry of "versions" has a "version" string and a "downloads" object whose
		// "chromedriver" array lists one {platform, url} per platform.
		JSONArray jVV = j.getJSONArray("versions");
		for (Object o : jVV) {
			JSONWrapper jV = new JSONWrapper(o);
			// Only an exact string match counts here, so "120.0.6099.109" will not match
			// "120.0.6099.110".
			if (jV.getString("version").equals(version)) {
				JSONArray jUU = jV.getJSONWrapper("downloads").getJSONArray("chromedriver");
				for (Object o2 : jUU) {
					JSONWrapper jU = new JSONWrapper(o2);
					if (jU.getString("platform").equals("win64")) {
						url = new URL(jU.getString("url"));
						System.out.println("\n\nBaixando nova versão do Chrome Driver:\n\n"+url);
						is = url.openStream();
						byte[] bytes = FileUtil.loadBinInputStream(is);
						String filename = "c:\\_\\chromedriver-" + jV.getString("version") + ".zip";
						FileUtil.saveBinFile(filename, bytes);
						System.out.println("\n\n"+filename);
						is.close();
						// Ends the whole process right after the first matching download, so any
						// later entries are never looked at.
						System.exit(0);
					}
				}
			}
		}
		System.out.println("Não encontrou versao: "+version);
		// sem a versao exata, baixa a primeira versao posterior
		for (Object o : jVV) {
			JSONWrapper jV = new JSONWrapper(o);
			// String compareTo order is used, not numeric version order. Entries that sort at or
			// before the browser version are skipped, and a null version makes every entry a
			// candidate.
			if (version != null && jV.getString("version").compareTo(version) <= 0)
				continue;
			JSONArray jUU = jV.getJSONWrapper("downloads").getJSONArray("chromedriver");
			for (Object o2 : jUU) {
				JSONWrapper jU = new JSONWrapper(o2);
				if (jU.getString("platform").equals("win64")) {
					url = new URL(jU.getString("url"));
					System.out.println("\n\nBaixando versão mais recente do Chrome Driver:\n\n"+url);
					is = url.openStream();
					byte[] bytes = FileUtil.loadBinInputStream(is);
					String filename = "c:\\_\\chromedriver-" + jV.getString("version") + ".zip";
					FileUtil.saveBinFile(filename, bytes);
					System.out.println("\n\n"+filename);
					is.close();
					System.exit(0);
				}
			}
		}
	}

	/**
	 * Saves the invoices numbered n0 to n1 one by one. For each number it reloads the portal,
	 * opens the side menu and the Nota Eletrônica group, clicks its rtMid entry and hands the
	 * number to getNNF. Any error other than a closed window stops the whole range, not just that
	 * number.
	 */
	public void loopSalvar(int n0, int n1) throws InterruptedException {
		for (int nnf = n0; nnf <= n1; nnf++) {
			try {
				this.driver.switchTo().defaultContent();
				// A refresh resets the portal to its top page, so each number starts from the same
				// menu state.
				this.driver.navigate().refresh();
				WebElement body = this.driver.findElement(By.tagName("body"));
				WebElement b0;
				// If the menu toggle is missing, the session has logged out. The certificate login
				// is clicked, and nnf is decremented before continue so the same number is tried
				// again after login. A failed login repeats this without limit.
				try {
					b0 = body.findElement(By.id("menu-toggle"));
				} catch (Exception e) {
					System.out.println("LOGIN ************************");
					b0 = body.findElement(By.id("btnAcionaCertificado"));
					b0.click();
					Tools.sleep(10000);
					nnf--;
					continue;
				}
				WebElement wrapper = body.findElement(By.id("wrapper"));
				String s = wrapper.getAttribute("class");
				// The menu is opened only when the wrapper lacks the "toggled" class; clicking it
				// again would close it.
				if (!s.contains("toggled")) {
					b0.click();
					Tools.sleep(1000);
				}
				// Walks two levels up from the menu label to its list item, because the submenu ul
				// is a sibling of the label, not a child.
				WebElement b1 = body.findElement(By.xpath("//span[text()='Nota Eletrônica']"));
				b1 = b1.findElement(By.xpath("./.."));
				WebElement li = b1.findElement(By.xpath("./.."));
				WebElement ul = li.findElement(By.tagName("ul"));
				String style = ul.getAttribute("style");
				// The submenu's inline style shows whether it is collapsed; it is expanded only
				// then, because another click would collapse it.
				if (style.contains("display: none")) {
					js.executeScript("arguments[0].scrollIntoView(true);", b1);
					b1.click();
					Tools.sleep(1000);
				}
				WebElement b2 = ul.findElement(By.className("rtMid"));
					b2.click();
					getNNF(nnf);
					Tools.sleep(1000);
					continue;
			} catch (NoSuchWindowException e) {
				e.printStackTrace();
				System.out.println("\n\nFINALIZANDO\n\n");
				System.exit(0);
			} catch (Exception e) {
				e.printStackTrace();
				Thread.sleep(1000);
				return;
			}
		}
	}
	
	/**
	 * Issues invoices without end. Each round reloads the portal, logs in again if needed, opens
	 * the rtTop entry under Nota Eletrônica and calls emite. A positive return is an issued, or
	 * still unsaved, invoice number that is saved right away through loopSalvar. The loop ends
	 * only through a System.exit in emite or on a closed window.
	 */
	public void loopEmitir() throws InterruptedException {
		while (true) {
			try {
				this.driver.switchTo().defaultContent();
				this.driver.navigate().refresh();
				WebElement body = this.driver.findElement(By.tagName("body"));
				WebElement b0;
				// After a login click the round starts again with continue, so the menu is looked
				// up again on the logged-in page.
				try {
					b0 = body.findElement(By.id("menu-toggle"));
				} catch (Exception e) {
					System.out.println("LOGIN ************************");
					b0 = body.findElement(By.id("btnAcionaCertificado"));
					b0.click();
					Tools.sleep(10000);
					continue;
				}
				WebElement wrapper = body.findElement(By.id("wrapper"));
				String s = wrapper.getAttribute("class");
				if (!s.contains("toggled")) {
					// Scrolls to the top first so the toggle button is in view when it is clicked.
					js.executeScript("window.scrollTo(0,0);");
					b0.click();
					Tools.sleep(1000);
				}
				WebElement b1 = body.findElement(By.xpath("//span[text()='Nota Eletrônica']"));
				b1 = b1.findElement(By.xpath("./.."));
				WebElement li = b1.findElement(By.xpath("./.."));
				WebElement ul = li.findElement(By.tagName("ul"));
				String style = ul.getAttribute("style");
				if (style.contains("display: none")) {
					b1.click();
					Tools.sleep(1000);
				}
				WebElement b2 = ul.findElement(By.className("rtTop"));
					b2.click();
					Tools.sleep(1000);
					// A result of 0 means the customer is not registered on the portal; nothing is
					// saved, and the next round asks the server for the next sale.
					int nnf = emite();
					if (nnf > 0) {
      					loopSalvar(nnf, nnf);
					}
					Tools.sleep(1000);
			} catch (NoSuchWindowException e) {
				e.printStackTrace();
				System.out.println("\n\nFINALIZANDO\n\n");
				System.exit(0);
			} catch (Exception e) {
				e.printStackTrace();
				Thread.sleep(1000);
			}
		}
	}

	/**
	 * Fills the issuance form inside the portal's iframe for the next pending sale and signs it
	 * with the certificate. It returns the number the new invoice is expected to have. It returns
	 * 0 when the customer must first be registered on the portal. When the portal's last number
	 * shows an earlier invoice was never saved, it returns that number without issuing anything.
	 * It ends the process when the server has no more sales.
	 */
	public int emite() {
		// A fetch error leaves as an exception and is retried by loopEmitir; only a null or empty
		// reply ends the run.
		JSONWrapper j = getProxima();
		if ((j == null) || (j.isEmpty())) {
			System.out.println("Acabou");
			System.exit(0);
		}
		String desc = j.getString("vd_mesadesc");
		String cnpj = j.getString("cli_cpf");
		String nome = j.getString("cli_nome");
		String cep = j.getString("cli_cep");
		String numero = j.getString("cli_numero");
		String endereco = j.getString("cli_endereco");
		double valor = j.getDouble("vd_vrpagamentos");
		int vd = j.getInt("vd");
		Date dtGerencial = j.getDate("vd_dtgerencial");
		System.out.println("--------------------------");
		System.out.println("Vd:"+vd);
		System.out.println(desc);
		System.out.println(nome);
		System.out.println("cnpj: "+cnpj);
		System.out.println("cep: "+cep);
		System.out.println("endereco: "+endereco);
		System.out.println("numero: "+numero);
		System.out.println(Str.money("R$",valor));
		Tools.sleep(2000);
		// All form fields live inside the element with id "iframe", so the driver switches into it
		// before any lookups.
		WebElement iF = this.driver.findElement(By.id("iframe"));
		this.driver.switchTo().frame(iF);
		new WebDriverWait(this.driver, Duration.ofSeconds(10)).until(
		ExpectedConditions.presenceOfElementLocated(By.id("lblUltimaNota")));
		WebElement body = this.driver.findElement(By.tagName("body"));
		WebElement inp = body.findElement(By.id("lblUltimaNota"));
		String s = inp.getText();
		int nnf = Str.strToInt(s);
		// Example: if the last note shown is 3001 and the sale's nf_nnf is 3000, then 3001 is
		// returned to be saved first, and this sale is offered again on a later round. The
		// issuance happens only when the shown number is not above both values.
		if ((nnf > j.getInt("nf_nnf")) && (nnf > 2472)) {
			System.out.println("NF nao salva: "+nnf);
			return nnf;
		}
		// The new invoice should take the next number after the last one shown; that number is
		// returned at the end and used to find the invoice for saving.
		nnf++;
		WebElement inp1 = body.findElement(By.id("txtCpfCnpj"));	
		js.executeScript("arguments[0].scrollIntoView(true);", inp1);
		js.executeScript("arguments[0].value='';", inp1);
		// Only digits are typed; the TAB leaves the field so the portal looks up the customer and
		// fills the related fields.
		inp1.sendKeys(Str.onlyDigits(cnpj));
		inp1.sendKeys(Keys.TAB);
		// acha o body
		Tools.sleep(2000);
		new WebDriverWait(this.driver, Duration.ofSeconds(10)).until(
		ExpectedConditions.presenceOfElementLocated(By.tagName("body")));
		body = this.driver.findElement(By.tagName("body"));
		// The dialog appears only for an unknown document number. Its absence raises an exception
		// that is ignored, so the form filling goes on.
		try { // aparece apenas se ainda nao cadastrado
			WebElement div = body.findElement(By.className("bootbox-body"));
			if (div.getText().contains("Deseja cadastrá-lo agora?")) {
				System.out.println("CADASTRAR ******* ");
				return 0;
			}
		} catch (Exception e) {
		}
		// Falls back to the financial-summary address when the customer has no email of their own.
		String email = j.getString("cli_email");
		if (email.isEmpty())
			email = j.getString("EMAIL_RESUMO_FINANCEIRO");
		if (!email.isEmpty()) {
			String[] parts = email.split("[,|\\s]");
			email = "";
			for (String s1 : parts) {
				if (!s1.isEmpty()) {
					if (!Tools.isEMail(s1)) {
						System.out.println("email inválido:"+s1);
					} else {
						// Addresses with this suffix are never used as the recipient, so the next
						// candidate is tried.
						if (s1.contains(".faturador@mail.example"))
							continue;
						email = s1;
						break;
					}
				}
			}
		}
		if (!email.isEmpty()) {
			Tools.sleep(2000);
			new WebDriverWait(this.driver, Duration.ofSeconds(10)).until(
			ExpectedConditions.presenceOfElementLocated(By.id("txtEmail")));
			body = this.driver.findElement(By.tagName("body"));
			try {
				WebElement inp2 = body.findElement(By.id("txtEmail"));
				String e = inp2.getAttribute("value");
				System.out.println(e+" "+email);
				// Keeps the email the portal filled in when it is not empty, not of the excluded
				// suffix, and contained in the chosen address; otherwise the field is overwritten
				// with the chosen address.
				if (!e.isEmpty() && (!e.contains(".faturador@mail.example")) && (email.contains(e))) {
					// ok certo
				} else {
					js.executeScript("arguments[0].scrollIntoView(true);", inp2);
					js.executeScript("arguments[0].value='';", inp2);
					inp2.sendKeys(email);
					inp2.sendKeys(Keys.TAB);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Tools.sleep(2000);
		new WebDriverWait(this.driver, Duration.ofSeconds(10)).until(
		ExpectedConditions.presenceOfElementLocated(By.id("txtDescServicos")));
		body = this.driver.findElement(By.tagName("body"));
		WebElement inp2 = body.findElement(By.id("txtDescServicos"));	
		js.executeScript("arguments[0].scrollIntoView(true);", inp2);
		js.executeScript("arguments[0].value='';", inp2);
		// Example: for sale 512 the description reads "Sistema Faturador vd #512 " followed by the
		// month and year of dtGerencial as Datetime.toStr_MMM_YYYY formats them.
		inp2.sendKeys("Sistema Faturador vd #"+vd+" "+Datetime.toStr_MMM_YYYY(dtGerencial));
		inp2.sendKeys(Keys.TAB);
		// Each dropdown is chosen by its exact visible text; a change in the portal's wording
		// makes selectByVisibleText throw and the round fails.
		Select sel = new Select(this.driver.findElement(By.name("ddllistaitemservico")));
		sel.selectByVisibleText("(2%) - 01.05 - Licenciamento ou cessão de direito de uso de programas de computação.");
		Tools.sleep(2000);
		new WebDriverWait(this.driver, Duration.ofSeconds(10)).until(
		ExpectedConditions.presenceOfElementLocated(By.name("ddlCodigoNBS")));
		// The portal shows a modal-load overlay while it reloads dependent fields. Waiting for it
		// to disappear stops the next select from acting on stale options. A timeout is only
		// printed, and the code goes on.
		try {
			WebDriverWait wait =  new WebDriverWait(this.driver, Duration.ofSeconds(10));
			wait.until(ExpectedConditions.invisibilityOfElementLocated(By.className("modal-load")));
		} catch (Exception e) {
			e.printStackTrace();			
		}
		sel = new Select(this.driver.findElement(By.name("ddlCodigoNBS")));
		sel.selectByVisibleText("1.1103.22.00-Licenciamento de direitos de uso de programas de computador (software)");
		Tools.sleep(2000);
		new WebDriverWait(this.driver, Duration.ofSeconds(10)).until(
		ExpectedConditions.presenceOfElementLocated(By.name("ddlAtividade")));
		try {
			WebDriverWait wait =  new WebDriverWait(this.driver, Duration.ofSeconds(10));
			wait.until(ExpectedConditions.invisibilityOfElementLocated(By.className("modal-load")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		sel = new Select(this.driver.findElement(By.name("ddlAtividade")));
		sel.selectByVisibleText("105 - (2%) 1.05 - Licenciamento ou cessão de direito de uso de programas de computação.");
		Tools.sleep(2000);
		//  txtInformacoesComplementares
		new WebDriverWait(this.driver, Duration.ofSeconds(10)).until(
		ExpectedConditions.presenceOfElementLocated(By.id("txtInformacoesComplementares")));
		body = this.driver.findElement(By.tagName("body"));
		WebElement inp3 = body.findElement(By.id("txtInformacoesComplementares"));		
		js.executeScript("arguments[0].scrollIntoView(true);", inp3);
		js.executeScript("arguments[0].value='';", inp3);
		inp3.sendKeys(desc);
		inp3.sendKeys(Keys.TAB);
		//  ddllistaitemservico
		WebElement inp4 = body.findElement(By.id("ddllistaitemservico"));		
		js.executeScript("arguments[0].scrollIntoView(true);", inp4);
		sel = new Select(inp4);
		// Selects the option by position, after the same list was already set by text above, so
		// this depends on the order of the portal's options.
		sel.selectByIndex(3);
		Tools.sleep(2000);
		//  txtAliq
		new WebDriverWait(this.driver, Duration.ofSeconds(10)).until(
		ExpectedConditions.presenceOfElementLocated(By.id("txtAliq")));
		body = this.driver.findElement(By.tagName("body"));
		WebElement inp5 = body.findElement(By.id("txtAliq"));		
		js.executeScript("arguments[0].scrollIntoView(true);", inp5);
		js.executeScript("arguments[0].value='';", inp5);
		inp5.sendKeys("2");
		inp5.sendKeys(Keys.TAB);
		Tools.sleep(2000);
		//  txtTotal
		new WebDriverWait(this.driver, Duration.ofSeconds(10)).until(
		ExpectedConditions.presenceOfElementLocated(By.id("txtTotal")));
		body = this.driver.findElement(By.tagName("body"));
		WebElement inp6 = body.findElement(By.id("txtTotal"));		
		js.executeScript("arguments[0].scrollIntoView(true);", inp6);
		js.executeScript("arguments[0].value='';", inp6);
		// The amount is typed as a whole number of cents. Example: 1234.50 times 100 gives 123450
		// after Util.round0, and that is what is typed.
		int v = Util.round0(valor*100);
		inp6.sendKeys(v+"");
		inp6.sendKeys(Keys.TAB);
		Tools.sleep(2000);
		//  btnAssinarEnviarEmail
		new WebDriverWait(this.driver, Duration.ofSeconds(10)).until(
		ExpectedConditions.presenceOfElementLocated(By.id("btnAssinarEnviarEmail")));
		try {
			WebDriverWait wait =  new WebDriverWait(this.driver, Duration.ofSeconds(10));
			wait.until(ExpectedConditions.invisibilityOfElementLocated(By.className("modal-load")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		new WebDriverWait(this.driver, Duration.ofSeconds(10)).until(
		ExpectedConditions.presenceOfElementLocated(By.tagName("body")));
		body = this.driver.findElement(By.tagName("body"));
		WebElement inp7 = body.findElement(By.id("btnAssinarEnviarEmail"));	
		if (inp7 == null)
			inp7 = body.findElement(By.id("btnAssinar"));
		js.executeScript("arguments[0].scrollIntoView(true);", inp7);
		inp7.click();
		Tools.sleep(2000);
		// acha o body agora
		new WebDriverWait(this.driver, Duration.ofSeconds(10)).until(
		ExpectedConditions.presenceOfElementLocated(By.tagName("body")));
		body = this.driver.findElement(By.tagName("body"));
		// After the first signing button, the portal brings up a second certificate-signing
		// button, which has to appear before it is clicked.
		new WebDriverWait(this.driver, Duration.ofSeconds(10)).until(
		ExpectedConditions.presenceOfElementLocated(By.id("btnAssinaCert")));
		WebElement inp8 = body.findElement(By.id("btnAssinaCert"));		
		js.executeScript("arguments[0].scrollIntoView(true);", inp8);
		inp8.click();
		Tools.sleep(3000);
		// seta no ListBox dentro dos iframes
		escolheCertificado();
		Tools.sleep(3000);
		// Any alert that follows the signing is accepted; when there is none, switchTo().alert()
		// throws and the catch only waits for the page body again.
		try {
			Alert x = this.driver.switchTo().alert();
			if (x != null) {
				x.accept();
			} else {
				System.out.println("sem alert");
				Tools.sleep(2000);
				// acha o body
				new WebDriverWait(this.driver, Duration.ofSeconds(10)).until(
				ExpectedConditions.presenceOfElementLocated(By.tagName("body")));
				body = this.driver.findElement(By.tagName("body"));
				System.out.println(email);
			}
		} catch (Exception exception) {
			System.out.println(exception.getMessage());
			Tools.sleep(2000);
			// acha o body
			new WebDriverWait(this.driver, Duration.ofSeconds(10)).until(
				ExpectedConditions.presenceOfElementLocated(By.tagName("body")));
			body = this.driver.findElement(By.tagName("body"));
			System.out.println(email);
		}
		Tools.sleep(2000);
		// The number is returned even if signing did not succeed; loopSalvar then finds nothing
		// under that number and saves nothing.
		return nnf;
	}

	/**
	 * Shared by every instance, so the long confirmation pause below happens once per process.
	 */
	private static boolean primeira = true;
	
	/**
	 * Selects the company certificate by its exact list text and confirms with btnGravarAssinado.
	 * The first time in a run it waits ten seconds so the operator can accept the signing prompt.
	 */
	private void escolheCertificado() {
		WebElement body = driver.findElement(By.tagName("body"));
		Select sel = new Select(driver.findElement(By.name("certificados")));
		sel.selectByVisibleText("EMPRESA FATURADOR LTDA:00000000000000 (emitido por AC DIGITALSIGN RFB G3)");
		WebElement inp  = body.findElement(By.id("btnGravarAssinado"));
		js.executeScript("arguments[0].scrollIntoView(true);", inp);
		inp.click();
		if (primeira) {
			System.out.println("\n\nACEITE\n\n");
			Tools.sleep(10000);
			primeira = false;
		}
	}

	/**
	 * Searches the portal's invoice list for one number and downloads that invoice's XML into dir.
	 * It sends the XML together with the number, customer document, amount and date from the
	 * result row to the server. It returns null on every path, so callers learn nothing from the
	 * result. Failures print the page source and are rethrown to loopSalvar.
	 */
	public JSONWrapper getNNF(int nnf) throws Exception {
		WebElement body = null;
		try {
			// Removing old XML files first is what lets the single file found after the download
			// be taken as this invoice's XML.
			File ff[] = dir.listFiles(fileFilter);
			for (File f : ff)
				f.delete();
			this.driver.switchTo().defaultContent();
			WebElement iF = this.driver.findElement(By.id("iframe"));
			this.driver.switchTo().frame(iF);
			// acha o body
			new WebDriverWait(this.driver, Duration.ofSeconds(10)).until(
			ExpectedConditions.presenceOfElementLocated(By.tagName("body")));
			body = this.driver.findElement(By.tagName("body"));
			// Clicks the menu toggle inside the frame when one exists; its absence is ignored.
			try {
				WebElement b0 = body.findElement(By.id("menu-toggle"));
				b0.click();
				Tools.sleep(1000);
			} catch (Exception e) {
			}
			new WebDriverWait(this.driver, Duration.ofSeconds(10)).until(
			ExpectedConditions.presenceOfElementLocated(By.id("txtNumIni")));
			WebElement inp = body.findElement(By.id("txtNumIni"));	
			js.executeScript("arguments[0].scrollIntoView(true);", inp);
			js.executeScript("arguments[0].value='';", inp);
			inp.sendKeys(nnf + "");
			inp.sendKeys(Keys.TAB);
			WebElement inp1 = body.findElement(By.id("txtNumFinal"));	
			js.executeScript("arguments[0].scrollIntoView(true);", inp1);
			js.executeScript("arguments[0].value='';", inp1);
			inp1.sendKeys(nnf + "");
			inp1.sendKeys(Keys.TAB);
			WebElement inp2 = body.findElement(By.id("btnLocalizar2"));	
			inp2.click();
			Tools.sleep(3000);
			// acha o body
			new WebDriverWait(this.driver, Duration.ofSeconds(10)).until(
			ExpectedConditions.presenceOfElementLocated(By.tagName("body")));
			body = this.driver.findElement(By.tagName("body"));
			WebElement tbody = body.findElement(By.tagName("tbody"));
			List<WebElement> tt = tbody.findElements(By.tagName("tr"));
			// Exactly three rows are expected, one of them being the single matching invoice. Any
			// other count means no match or several, and nothing is saved.
			if (tt.size() != 3) {
				System.out.println("NADA ENCONTRADO"); // ou mais de uma linha
				return null;
			}
			// Result columns by index: 0 number, 1 amount, 5 date, 6 customer document, which is
			// reduced to its digits. The title read from column 7 is not used afterwards.
			WebElement tr = tt.get(1);
			tt = tr.findElements(By.tagName("td"));
			int nnf2 = Str.strToInt(tt.get(0).getText());
			// Guards against the search returning a different invoice than the one asked for.
			if (nnf != nnf2) {
				System.out.println("NAO EH " + nnf + " - " + nnf2);
				return null;
			}
			String s = tt.get(1).getText();
			double valor = Str.strToDouble(s);
			String d = tt.get(5).getText();
			s = tt.get(6).getText();
			String cnpj = Str.onlyDigits(s);
			s = tt.get(7).getAttribute("title");
			WebElement inp3 = tr.findElement(By.className("nc-file-code"));	
			js.executeScript("arguments[0].scrollIntoView(true);", inp3);
			inp3.click();
			Tools.sleep(3000);
			// o XML baixado deve ser o unico arquivo no diretorio
			ff = dir.listFiles(fileFilter);
			// If the download is not complete within three seconds, or other XML files are
			// present, the count is not 1 and this invoice is skipped without an error.
			if (ff.length == 1) {
				String xml = FileUtil.loadTextFile(ff[0]);
				saveXML(nnf, cnpj, valor, d, xml);
			}
			return null;
		} catch (Exception e) {
			System.out.println("Erro " + e);
			if (body != null)
				System.out.println("\n\n" + this.driver.getPageSource());
			throw e;
		}
	}
	
	/**
	 * Posts an invoice XML for a sale and invoice number to the saveNFS command; a non-200 status
	 * or any failure is only printed.
	 */
	private void saveNF(int vd, int nnf, String xml) {
		CloseableHttpClient client = Servico.getHttpClient(60);
		// vd and nnf are integers, so they need no URL encoding.
		String url = URL_RENRENIX_CMD + "saveNFS" + "?" + "vd" + "=" + vd +"&" + "nf_nnf" + "=" + nnf;
		HttpPost post = new HttpPost(url);
		post.setHeader("charset", "UTF-8");
		HttpEntity entity = new ByteArrayEntity(xml.getBytes(StandardCharsets.UTF_8));
		post.setEntity(entity);
		try {
			CloseableHttpResponse response = client.execute(post);
			entity = response.getEntity();
			String responseBody = EntityUtils.toString(entity);
			if (response.getStatusLine().getStatusCode() == 200) {
				JSONWrapper j = new JSONWrapper(responseBody);
				System.out.println("Salvo "+j.toString());
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Posts the downloaded XML as the UTF-8 request body to saveNfseXML, with number, customer
	 * document, amount and date as query parameters. Only the date is URL-encoded, because it is
	 * the one free-text value. A non-200 reply or an exception is printed, and the invoice is not
	 * retried.
	 */
	private void saveXML(int nnf, String cnpj, double valor, String d, String xml) {
		CloseableHttpClient client = Servico.getHttpClient(60);
		String url = URL_RENRENIX_CMD + "saveNfseXML" + "?" + "nf_nnf" + "=" + nnf + "&" + "cli_cpf" + "=" + cnpj + "&" + "nf_vrtotal" + "=" + valor + "&" + "nf_dtcontabil" + "=" + URLEncoder.encode(d, StandardCharsets.UTF_8);
		HttpPost post = new HttpPost(url);
		post.setHeader("charset", "UTF-8");
		HttpEntity entity = new ByteArrayEntity(xml.getBytes(StandardCharsets.UTF_8));
		post.setEntity(entity);
		try {
			CloseableHttpResponse response = client.execute(post);
			entity = response.getEntity();
			String responseBody = EntityUtils.toString(entity);
			if (response.getStatusLine().getStatusCode() == 200) {
				JSONWrapper j = new JSONWrapper(responseBody);
				System.out.println("Beleza "+ j.toString());
			} 
		} catch (Exception e) {
			System.out.println(e.getMessage());
		} 
	}

	/**
	 * Asks the server for the next pending sale as one JSON object, and returns it even when it is
	 * empty, because emite treats an empty result as the end of the work.
	 */
	private JSONWrapper getProxima() {
		CloseableHttpClient client = Servico.getHttpClient(60);
		HttpGet get = new HttpGet(URL_RENRENIX_CMD + "getProximaNFS");
		get.setHeader("charset", "UTF-8");
		try {
			CloseableHttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();
			String responseBody = EntityUtils.toString(entity);
			// A non-200 status is turned into an exception, so an error page is never parsed as a
			// sale.
			if (response.getStatusLine().getStatusCode() != 200) 
				throw new IllegalStateException("getProximaNFS: HTTP " + response.getStatusLine().getStatusCode());
			return new JSONWrapper(responseBody);
		} catch (Exception e) {
			// a failed fetch is retried by the caller's loop; only an empty reply ends the work
			System.out.println(e.getMessage());
			throw new IllegalStateException(e);
		} 
	}

}
