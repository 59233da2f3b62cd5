/*
 * Base for bots that drive a Chrome browser. run builds the options, starts the driver on the
 * start page and then calls login and logado, which are empty here. The static helpers look up
 * elements without throwing when none is found. The instance helpers use the driver that
 * initDriver set, so they work only once run has reached that point.
 */
package renrenix.local.bot;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

import renrenix.local.Parametro;
import renrenix.local.Servico;
import softlenz.util.Datetime;
import softlenz.util.Tools;

/**
 * A service that drives Chrome through chromedriver. run() opens the start page (the parameter
 * whose name ends in "-url"), then calls login() and logado(), which the bots define.
 */
public class SeleniumBot extends Servico {
	/** Where the bots keep their Chrome profile and downloads. */
	public static String WORKING_DIR = curDir();

	/**
	 * null until initDriver runs.
	 */
	protected WebDriver driver;
	public JavascriptExecutor js;

	/** headless: no window. Each bot class has its own profile under WORKING_DIR and downloads there. */
	protected ChromeOptions getOptions(boolean headless) {
		ChromeOptions options = new ChromeOptions();
		if (headless)
			options.addArguments("--headless=new");
		// The profile folder is named after the class, so two bot classes never share one Chrome
		// profile: a class named MyBot uses WORKING_DIR + "chrome-MyBot".
		options.addArguments("--user-data-dir=" + WORKING_DIR + "chrome-" + getClass().getSimpleName(),
				"--no-first-run", "--disable-background-networking");
		Map<String, Object> prefs = new HashMap<>();
		prefs.put("download.default_directory", WORKING_DIR);
		prefs.put("download.prompt_for_download", false);
		options.setExperimentalOption("prefs", prefs);
		return options;
	}

	protected void initDriver(ChromeOptions options, String url) {
		driver = new ChromeDriver(options);
		js = (JavascriptExecutor) driver;
		driver.get(url);
	}

	/** window.alert, prompt and onbeforeunload stop blocking the page. */
	protected void disableAlertPrompt() {
		// The overrides live in the current page's scripts, so they must be applied again after
		// each navigation.
		js.executeScript("window.onbeforeunload = function() {};");
		js.executeScript("window.alert = function() {};");
		js.executeScript("window.prompt = function() {};");
	}

	@Override
	public void run() {
		try {
			String url = "about:blank";
			for (Parametro p : getParametros())
				if (p.variavel.endsWith("-url")) url = getParametro(p.variavel);
			// The browser is always started with a window.
			initDriver(getOptions(false), url);
			login();
			logado();
		} catch (Exception e) {
			// The failure is stored for getJ to report, and the thread then ends.
			ultimaException = e;
			timeUltimaException = new java.util.Date();
			log("Falhou: " + e);
			e.printStackTrace();
		}
	}

	protected void login() {
	}

	protected void logado() throws InterruptedException {
	}

	/** The first element found, null when there is none. */
	public static WebElement getFirst(WebDriver driver, By by) {
		return first(driver, by);
	}

	public static WebElement getFirst(WebElement parent, By by) {
		return first(parent, by);
	}

	private static WebElement first(SearchContext c, By by) {
		// A null context gives null rather than throwing, so lookups can be chained.
		if (c == null) return null;
		List<WebElement> l = c.findElements(by);
		return l.isEmpty() ? null : l.get(0);
	}

	public static List<WebElement> getList(WebElement parent, By by) {
		return parent == null ? Collections.emptyList() : parent.findElements(by);
	}

	/** The ancestor "levels" up. */
	public static WebElement getParent(WebElement w, int levels) {
		for (int i = 0; i < levels; i++)
			w = w.findElement(By.xpath("./.."));
		return w;
	}

	public static void log(String s) {
		System.out.println(Datetime.nowHH_MM_SS() + " " + s);
	}

	public WebElement getFirst(By by) {
		return first(driver, by);
	}

	/** The first element found within "secs" seconds, null when none came. */
	public WebElement getFirst(By by, int secs) {
		// The loop polls every 100 ms: secs 2 makes 21 tries, each failed try followed by a sleep,
		// about 2.1 s in all.
		for (int i = 0; i <= secs * 10; i++) {
			WebElement w = getFirst(by);
			if (w != null) return w;
			sleep(100);
		}
		return null;
	}

	/** Waits up to "secs" seconds for the element; throws TimeoutException when it doesn't come. */
	public WebElement waitFor(By by, int secs) {
		// The element only needs to be present in the page, not visible.
		return new WebDriverWait(driver, Duration.ofSeconds(secs)).until(ExpectedConditions.presenceOfElementLocated(by));
	}

	public WebElement waitFor(WebElement parent, By by, int secs) {
		// A null result keeps the wait going, so a null parent waits the full time and then throws
		// TimeoutException.
		return new WebDriverWait(driver, Duration.ofSeconds(secs)).until(d -> first(parent, by));
	}

	public void sleep(int ms) {
		Tools.sleep(ms);
	}

	public void clickAndLog(WebElement w) {
		log("click: " + w.getText());
		w.click();
	}
}
