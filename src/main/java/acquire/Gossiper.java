/*
 * Runs a Selenium-driven Chrome session that sits in an online game lobby, keeps records of the
 * multiplayer games and players it sees there, and reports them to an HTTP command service. The
 * constructor opens a lobby tab and a stats tab, then loop() repeats forever: it rereads the lobby
 * (verificaLobby, verificaJogos), sends the full game list at most every five minutes, watches
 * games whose rows changed, and POSTs player changes, finished or quit games and deletions. Game
 * and player records live in the static maps jogos and usuarios, and the steps talk to each other
 * through flags on those records such as toSave, saved and toDelete. When someone has left a game
 * in progress, watch() takes a stamped screenshot, uploads it, and later steps announce the quit
 * in global chat. Names queued in playersToReport have their stats-page HTML posted from the
 * second tab.
 */
package acquire;

import renrenix.local.Servico;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.WindowType;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

import softlenz.json.JSONWrapper;
import softlenz.util.Datetime;
import softlenz.util.FileUtil;
import softlenz.util.Str;
import softlenz.util.Tools;

/**
 * One instance owns the browser session, but the game, player and timing state is held in static
 * fields, so it is shared by every instance.
 */
public class Gossiper {

	/**
	 * When the property is set to an empty string, the constructor adds no --proxy-server
	 * argument.
	 */
	public static final String PROXY = System.getProperty("renrenix.acquire.proxy", "203.0.113.10:8080");

	/*
	 * Dados de login
	 */

	private static final String SENHA = "CHANGE_ME";

	/**
	 * getUsuario returns null for this name and playersReport skips it, so the bot's own login is
	 * never tracked or reported.
	 */
	public static final String USUARIO = "WatcherBot";

	private static final String URL_ACQUIRE_CMD = System.getProperty("renrenix.acquire.cmd", "http://sw1.service.example/rest/acquire.AcquireCmd/");
	private static final String URL_SITE = System.getProperty("renrenix.acquire.site", "https://site.example/");
	/**
	 * The constructor appends "stats" to this base to open the second tab.
	 */
	private static final String URL_JOGO = System.getProperty("renrenix.acquire.jogo", "https://acquire.game.example/");

	/**
	 * Created once in the constructor; every method uses this same session and switches between
	 * tab0 and tab1.
	 */
	private WebDriver driver;

	/**
	 * The same object as driver; used to run page scripts and to set input values without typing.
	 */
	JavascriptExecutor js;

	/**
	 * setDriver may replace this path before the constructor creates the directory.
	 */
	public static String profileDir = "C:\\_\\WatcherBot-chrome-profile";

	public static boolean headless = false;

	static {
		// Runs at class load, before main and the constructor, so the driver system properties,
		// profileDir and headless are already set when ChromeOptions are built.
		setDriver();
	}

	/**
	 * Tries four driver locations in order, and the first one that exists wins. Only the first
	 * branch and the last branch set profileDir. The bare "chromedriver" branch turns on headless
	 * but keeps the default profile path. When nothing matches, no property is set and the printed
	 * value is whatever was already there.
	 */
	protected static void setDriver() {
		if (new File("C:\\_\\chromedriver87.exe").exists()) {
			System.setProperty("webdriver.chrome.driver", "C:\\_\\chromedriver87.exe");
			System.setProperty("webdriver.gecko.driver", "C:\\_\\geckodriver.exe");
			System.setProperty("webdriver.edge.driver", "C:\\_\\msedgedriver.exe");
			profileDir = "C:\\_\\WatcherBot-chrome-profile";
		} else if (new File("chromedriver87.exe").exists()) {
			System.setProperty("webdriver.chrome.driver", "chromedriver87.exe");
			System.setProperty("webdriver.gecko.driver", "geckodriver.exe");
			System.setProperty("webdriver.edge.driver", "msedgedriver.exe");
		} else if (new File("chromedriver").exists()) {
			System.setProperty("webdriver.chrome.driver", "chromedriver");
			headless = true;
		}
		else if (new File("/home/ubuntu/lib/chromedriver").exists()) {
			System.setProperty("webdriver.chrome.driver", "/home/ubuntu/lib/chromedriver");
			profileDir = "/home/ubuntu/lib/WatcherBot-chrome-profile";
			headless = true;
		}
		System.out.println("****  chromedriver = " + System.getProperty("webdriver.chrome.driver"));
	}

	public static void main(String[] args) throws InterruptedException, IOException {
		// Sets UTC as the thread timezone for the Datetime helpers before any timestamp is made.
		// The watermark code separately stamps the literal label "UTC".
		Datetime.setThreadTimezone(TimeZone.getTimeZone("UTC"));

		// The constructor ends in loop(), which never returns normally, so this call occupies the
		// main thread for the life of the process.
		new Gossiper();
	}

	/**
	 * Lobby tab; most methods assume it is the current window.
	 */
	String tab0 = "";
	/**
	 * Stats tab; used only by playersReport, which switches back to tab0 when it finishes.
	 */
	String tab1 = "";

	/**
	 * Creates the profile directory, starts Chrome with the chosen options, clears cookies, opens
	 * the site and then the game page, opens the stats tab, records both handles and hands control
	 * to loop().
	 */
	public Gossiper() throws InterruptedException, IOException {

		File f = new File(profileDir);
		if (!f.exists()) {
			Files.createDirectories(f.toPath());
		}
		ChromeOptions options = new ChromeOptions();
		if (headless) {
			System.out.println("headless");
			options.addArguments("--headless=new");
		}
		// The profile directory persists between runs, so browser state other than the cookies
		// deleted below survives restarts.
		options.addArguments("user-data-dir=" + f.getAbsolutePath());
		System.out.println("user-data-dir=" + f.getAbsolutePath());

		if (!PROXY.isEmpty()) {
			options.addArguments("--proxy-server" + "=" + PROXY);
		}

		System.out.println("iniciando driver");
		driver = new ChromeDriver(options);
		System.out.println("driver iniciado");

		js = (JavascriptExecutor) driver;
		js.executeScript("window.onbeforeunload = function() {};");
		js.executeScript("window.alert = function() {};");
		js.executeScript("window.prompt = function() {};");

		System.out.println("Clear");
		WebDriver.Options web = driver.manage();
		web.deleteAllCookies();

		System.out.println(URL_SITE);
		driver.get(URL_SITE);
		Tools.sleep(1000);

		System.out.println(URL_JOGO);
		driver.get(URL_JOGO);
		driver.switchTo().newWindow(WindowType.TAB);
		driver.get(URL_JOGO + "stats");
		Set<String> hh = driver.getWindowHandles();
		// tab0 keeps the first handle iterated and tab1 ends as the last. For example, handles
		// iterated as A then B give tab0 = A and tab1 = B.
		for (String h : hh) {
			System.out.println("Tab: " + h);
			tab1 = h;
			tab0 = tab0.isEmpty() ? h : tab0;
		}
		driver.switchTo().window(tab0);

		loop();

	}

	/**
	 * Incremented once per full pass and stamped into each player record by getUsuario.
	 */
	private long loop = 0;

	public void loop() throws InterruptedException {
		for (;;) {
			try {

				// While the lobby element is hidden or absent, the pass only tries to log in.
				// After a successful login the next pass starts at once; otherwise it waits one
				// second.
				if (!temBotaoCriar()) {
					if (fazLogin()) {
						continue;
					}
					Tools.sleep(1000);
					continue;
				}

				loop++;

				// Reset each pass so getUsuario collects only the players present now; salvaIPs
				// compares against it to decide who left.
				jTodosPlayers = new JSONWrapper();

				driver.switchTo().window(tab0);
				// verificaLobby and verificaJogos must run before the later steps, because they
				// rebuild jTodosGames and register new games that watchJogos reads.
				verificaLobby();
				verificaJogos();

				todosJogos();

				watchJogos();
				// Runs after watchJogos so the presence data and the quit replies reflect this
				// pass.
				salvaIPs();
				salvaJogos();
				deletaJogos();
				playersReport();
				Tools.sleep(1000);
			} catch (NoSuchWindowException e) {
				e.printStackTrace();
				System.out.println("\n\nFINALIZANDO\n\n");
				System.exit(0);
			} catch (Exception e) {
				e.printStackTrace();
				Thread.sleep(10000);
			}
		}
	}

	/**
	 * Static time of the next full-list send; it starts at class load, so the first send can
	 * happen on the first pass.
	 */
	private static Date proximoTodos = new Date();

	/**
	 * Skipped when jTodosGames is empty, meaning the last lobby read failed or was already sent,
	 * or when the next send time has not come yet. The next time is set five minutes ahead before
	 * posting, so a failed POST also waits five minutes. After a 200 reply, jTodosGames is
	 * cleared, which turns off the vanished-game check in watchJogos for the rest of this pass.
	 */
	private void todosJogos() {
		if (jTodosGames.isEmpty()) {
			return;
		}
		if (proximoTodos.after(new Date())) {
			return;
		}
		proximoTodos = Datetime.minutesFromNow(5);
		System.out.println("\n\n----- Informando Todos os Jogos " + Datetime.nowYYYY_MM_DD_HH_MM_SS());

		final CloseableHttpClient client = Servico.getHttpClient(60);
		final HttpPost post = new HttpPost(URL_ACQUIRE_CMD + "todosJogos");
		post.setHeader("charset", "UTF-8");

		// String.getBytes() without an argument encodes with the platform default charset. The
		// "charset" header is an ordinary header, not part of Content-Type.
		HttpEntity entity = new ByteArrayEntity(jTodosGames.toString().getBytes());

		post.setEntity(entity);

		try {
			final CloseableHttpResponse response = client.execute(post);
			entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				System.out.println("Falhou HTTP:" + responseBody);
			} else {
				for (String key : jTodosGames.jsonObject.keySet()) {
					// Keys for teams, starting or single-player games are sent too, but
					// verificaJogos never stores those in jogos, so they print "SEM jG".
					JSONWrapper jG = jogos.get(key);
					if (jG == null) {
						System.out.println(key + " SEM jG");
						continue;
					}
					System.out.println(gameString(jG));
				}
				jTodosGames = new JSONWrapper();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("-----------------");
	}

	/**
	 * Builds a one-line log summary of a game record. Each boolean flag appears only when it is
	 * true.
	 */
	private String gameString(JSONWrapper jG) {
		return jG.getString("key")
				+ " [" + jG.getString("vezDe") +"]"
				+ " tiles=" + jG.getString("tiles")
				+ (jG.getBoolean("saved") ? " saved" : "")
				+ (jG.getBoolean("toSave") ? " toSave" : "")
				+ (jG.getBoolean("toDelete") ? " toDelete" : "")

				+ (jG.getBoolean("completed") ? " COMPLETED" : "")
				+ (jG.getBoolean("inProgress") ? " InPROGRESS" : "")

				+ (jG.getBoolean("alguemSaiu") ? " alguemSaiu" : "")
				+ (jG.getBoolean("todosSairam") ? " todosSairam" : "")

				+ (jG.getBoolean("tiles") ? " todosSairam" : "")

				+ (jG.getBoolean("temMaiorQue40") ? " >40" : "")
				+ (jG.getBoolean("temMaiorQue10") ? " >10" : "")

				+ (jG.getBoolean("temMenorQue10") ? " <10" : "")

				+ (jG.has("foto") ? " foto" : "")

				+ " hrSaiu=" + jG.getString("hrSaiu")
				+ " hrWatch=" + jG.getString("hrWatch")
				+ " hrTodosNoJogo=" + jG.getString("hrTodosNoJogo");
	}

	/**
	 * Sends every toDelete record to setGames with its flag, and only after a 200 reply removes
	 * those records from jogos. On failure the records stay flagged and are sent again on the next
	 * pass.
	 */
	private void deletaJogos() {
		JSONArray jj = new JSONArray();
		for (Map.Entry<String, JSONWrapper> x : jogos.entrySet()) {
			if (!x.getValue().getBoolean("toDelete")) {
				continue;
			}
			jj.put(x.getValue());
			System.out.println("vai deletar: " + gameString(x.getValue()));
		}
		if (jj.length() == 0) {
			return;
		}
		System.out.println("\n\n----- Deleta " + Datetime.nowYYYY_MM_DD_HH_MM_SS());

		final CloseableHttpClient client = Servico.getHttpClient(60);
		final HttpPost post = new HttpPost(URL_ACQUIRE_CMD + "setGames");
		post.setHeader("charset", "UTF-8");

		HttpEntity entity = new ByteArrayEntity(jj.toString().getBytes());

		post.setEntity(entity);

		try {
			final CloseableHttpResponse response = client.execute(post);
			entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				System.out.println("Falhou HTTP:" + responseBody);
			} else {
				// JSONArray.put(Object) stores the object itself, so iteration returns the same
				// JSONWrapper instances and the cast holds. Removing entries here, rather than
				// inside the entrySet loop above, avoids changing the map while iterating it.
				for (Object x : jj) {
					JSONWrapper jG = (JSONWrapper) x;
					jogos.remove(jG.getString("key"));
					System.out.println("remove " + gameString(jG));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("-----------------");
	}

	/**
	 * Picks records that are completed or marked toSave and do not yet have a "saved" key, so each
	 * game is posted at most once after a successful reply.
	 */
	private void salvaJogos() {
		JSONArray jj = new JSONArray();
		for (Map.Entry<String, JSONWrapper> x : jogos.entrySet()) {
			JSONWrapper jG = x.getValue();
			if (!jG.getBoolean("completed") && !jG.getBoolean("toSave")) {
				continue;
			}
			if (jG.has("saved")) {
				continue;
			}
			jj.put(x.getValue());
		}
		if (jj.length() == 0) {
			return;
		}
		System.out.println("\n\n-----------  Salva " + Datetime.nowYYYY_MM_DD_HH_MM_SS());

		final CloseableHttpClient client = Servico.getHttpClient(60);
		final HttpPost post = new HttpPost(URL_ACQUIRE_CMD + "setGames");
		post.setHeader("charset", "UTF-8");

		HttpEntity entity = new ByteArrayEntity(jj.toString().getBytes());

		post.setEntity(entity);

		try {
			final CloseableHttpResponse response = client.execute(post);
			entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				System.out.println("Falhou HTTP:" + responseBody);
			} else {
				for (Object x : jj) {
					JSONWrapper jG = (JSONWrapper) x;
					// Setting saved and dropping toSave is what keeps the selection above from
					// sending this game again.
					jG.put("saved", true);
					jG.remove("toSave");
					if (jG.has("foto")) {
						// quitterPosicao is only set for non-early quits, and position 1 is the
						// one labelled _AS_FIRST in watch(). So quits by the leader, and early
						// quits, get no chat announcement.
						if (jG.getInt("quitterPosicao") > 1 && !jG.getBoolean("early")) {
							String url = jG.getString("foto");
							chat("[" + jG.getString("quitter") + "] quit registered: " + url);
							String usuario = jG.getString("quitter");
							// Spaces become underscores and the listed punctuation becomes dashes;
							// Str.only then filters against the allowed list. For example, "Al's
							// game!" becomes "Al-s_game-".
							usuario = usuario.replace(' ', '_').replace('>', '-').replace('<', '-').replace('\'', '-')
									.replace('&', '-').replace(':', '-').replace('=', '-').replace('@', '-')
									.replace('!', '-').replace('?', '-').replace('$', '-').replace('+', '-')
									.replace('"', '-');
							usuario = Str.only(usuario,
									"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789áãàâäéêëíïóôõöúüçñÑÁÃÀÂÄËÉÊÍÖÓÔÕÚÜÇ._-");
							chat("Players report: [ https://acquire-reports.example/players/<username-here>.html ]");
							// The report path is the photo URL up to and including "cloud/",
							// followed by "players/<name>.html", so it assumes the upload URL
							// contains "cloud/".
							String report = url.substring(0, url.indexOf("cloud/") + "cloud/".length())
									+ "players/" + usuario + ".html";
							chat("For example, this quit may be visited after some minutes, here: [" + report
									+ "]");
						}

					}
					System.out.println("salvou " + gameString(jG));
					// Queues the quitter for playersReport, which skips blank names.
					playersToReport.add(jG.getString("quitter"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("-----------------");
	}

	/**
	 * Types the message into the global chat box and presses Enter. Any failure, such as the input
	 * not being on the page, is printed and swallowed so announcements never stop the loop.
	 */
	private void chat(String m) {
		try {
			WebElement chat = driver.findElement(By.cssSelector("input[placeholder='Global Chat']"));
			if (chat != null) {
				chat.sendKeys(m);
				chat.sendKeys(Keys.RETURN);
				System.out.println(m);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as chat, but uses the in-game chat box, which exists only while a game is open.
	 */
	private void chatGame(String m) {
		try {
			WebElement chat = driver.findElement(By.cssSelector("input[placeholder='Game Chat']"));
			if (chat != null) {
				chat.sendKeys(m);
				chat.sendKeys(Keys.RETURN);
				System.out.println(m);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*---------------------
	 *      WATCH
	 *---------------------*/

	private void watchJogos() {
		// For each tracked game, decides whether to flag it for deletion, skip it this pass, or
		// open it with watch(). Failures for one game do not stop the others unless the bot turns
		// out to be inside a game view.
		for (Map.Entry<String, JSONWrapper> x : jogos.entrySet()) {
			try {
				JSONWrapper jG = x.getValue();

				// When the latest lobby read produced a key map and that map does not mark this
				// key true, the game is taken as gone from the lobby.
				if (!jTodosGames.isEmpty() && !jTodosGames.getBoolean(jG.getString("key"))) {
					jG.put("toDelete", true);
					System.out.println("toDelete " + gameString(jG));
					continue;
				}

				if (jG.getBoolean("toDelete")) {
					continue;
				}
				if (jG.getBoolean("saved")) {
					continue;
				}

				// Finds the row by game number only; the key check below catches a number reused
				// by a different set of players.
				WebElement g = getGame(jG.getString("game"));
				if (g == null) {
					continue;
				}

				JSONWrapper gi = getGameInfoFromLobby(g);
				if (gi == null) {
					continue;
				}
				// Teams or starting games, fewer than two players, or a player list different from
				// the stored key all retire the record.
				if (gi.getBoolean("teams") || gi.getBoolean("starting") || gi.getInt("nPlayers") < 2
						|| !gi.getString("key").equals(jG.getString("key"))) {
					System.out.println("toDelete " + gameString(jG));
					if (gi != null) {
						System.out.println(gi.getString("key") + " " + jG.getString("key"));
					}
					jG.put("toDelete", true);
					continue;
				}

				if (jG.getBoolean("saved")) {
					continue;
				}

				String game = jG.getString("game");
				String html = gi.getString("innerHTML");
				// The stored innerHTML is only updated after a successful watch, or when the
				// record was first created from gi, so "changed" means changed since then.
				boolean mudouHtml = !html.equals(jG.getString("innerHTML"));

				if (!mudouHtml) {
					// With an unchanged row, a completed game stops being watched once more than
					// two minutes have passed since its row last changed (hrWatch0).
					if (jG.getBoolean("completed")) {
						Date h = jG.getDate("hrWatch0");
						if (h != null) {
							long sec = Datetime.secondsUntilNow(h);
							if (sec > 2 * 60) {
								System.out.println("Completo " + sec + "sec " + gameString(jG));
								continue;
							}
						}
					} else if (!jG.getBoolean("alguemSaiu") && !jG.getBoolean("completed")) {
						// A game nobody has left that was fully seen less than ten minutes ago is
						// skipped. For example, 4 minutes skips it; at 12 minutes it logs "Viu faz
						// tempo" and goes on to the two-minute check below.
						if (jG.has("hrTodosNoJogo")) {
							Date h = jG.getDate("hrTodosNoJogo");
							if (h != null) {
								long sec = Datetime.secondsUntilNow(h);
								if (sec < 10 * 60) {
									continue;
								}
								System.out.println("   Viu faz tempo " + sec + "sec " + gameString(jG));
							}
						}
					}
					// Any unchanged game watched less than two minutes ago is skipped.
					Date h = jG.getDate("hrWatch");
					if (h != null) {
						long sec = Datetime.secondsUntilNow(h);
						if (sec < 2 * 60) {
							continue;
						}
						System.out.println("    " + sec + "sec " + gameString(jG));
					}
				} else {
					// Marks when the row last changed; the completed-game cutoff above measures
					// from here.
					jG.put("hrWatch0", new Date());
				}

				{
					Date d = jG.getDate("hrUltimoWatch");
					if (d == null) {
						// A missing timestamp counts as yesterday, so the 30-second gate below
						// always lets the first watch through.
						d = Datetime.getYesterday();
					}
					boolean viu = false;
					if (Datetime.secondsUntilNow(d) > 30) {
						viu = watch(jG, g);
						if (viu) {
							jG.put("hrUltimoWatch", new Date());
							jG.put("innerHTML", html);
							// hrTodosNoJogo is kept only while nobody has left, so the ten-minute
							// skip never hides a game that has a leaver.
							if (!jG.getBoolean("alguemSaiu")) {
								jG.put("hrTodosNoJogo", new Date());
							} else {
								jG.remove("hrTodosNoJogo");

							}
						} else {
							System.out.println("*** NAO VIU " + gameString(jG));
						}
					} else {
						System.out.println("Viu recente: " + gameString(jG));
					}
				}
			} catch (NaoTaNoLobby e) {
				// If a leave button was found and pressed, the bot was inside a game view, and the
				// pass ends so the next one starts from the lobby. Otherwise the exception goes on
				// to loop(), which waits ten seconds.
				if (leaveGame()) {
					System.out.println("Tava num Jogo - abortando");
					return; // recomeça livre
				}
				throw e;
			} catch (Exception e) {
				if (leaveGame()) {
					System.out.println("Tava num Jogo - abortando");
					return; // recomeça livre
				}
				// Other failures are printed and the next game is tried, unless leaving a game
				// ends the pass.
				e.printStackTrace();
				System.out.print(e);
			}
		}
	}

	/**
	 * Fala para assitir o jogo e carrega a info na estrutura jG
	 * 
	 * @param jG
	 * @param g
	 */
	private boolean watch(JSONWrapper jG, WebElement g) {
		String game = jG.getString("game");
		// Presses the watch button with the space key. The finally block below always presses
		// leave, so the lobby is restored whether or not the sheet could be read.
		WebElement b = g.findElement(By.className("button-watch-game"));
		if (b == null) {
			throw new NaoTaNoLobby();
		}
		b.sendKeys(Keys.SPACE);

		try {
			System.out.println("Watching " + gameString(jG) + " " + jG.toString());
			Tools.sleep(1000);

			WebElement score = driver.findElement(By.id("score-sheet"));
			if (score == null) {
				return false;
			}

			List<WebElement> players = score.findElements(By.className("score-sheet-player"));

			Ranking r = new Ranking();
			String vezDe = "";

			// Hidden rows and rows with blank names are skipped. Net worth is the last
			// space-separated token of the row text; for example, text ending in " 42000" gives
			// 42000.
			for (WebElement p : players) {
				String classe = p.getAttribute("class");
				String style = p.getAttribute("style");
				String ss = p.getText();

				if (style != null && style.contains("display: none")) {
					continue;
				}
				WebElement nome = p.findElement(By.className("name"));
				if (nome == null) {
					System.out.println("Nao achou nome de usuario " + gameString(jG) + " " + jG);
					break;
				}
				String usuario = nome.getText();
				if (usuario.trim().isEmpty()) {
					continue;
				}

				String ip = nome.getAttribute("title");
				// The title is expected as "name (X)"; the text between the last "(" and the
				// following ")" is taken, and "missing" becomes empty.
				ip = Str.rightOfLast(ip, "(");
				ip = Str.leftOf(ip, ")");
				if (ip.equalsIgnoreCase("missing")) {
					ip = "";
				}
				int net = Str.strToInt(Str.rightOfLast(ss, " "));

				// The first row whose class has both "my" and "turn" sets whose turn it is. A
				// later row that also has "sub" replaces it.
				if (classe.contains("my") && classe.contains("turn") && (classe.contains("sub") || vezDe.isEmpty())) {
					vezDe = usuario;
				}
				r.add(usuario, net);

				// Finished games queue every listed player for the stats report.
				if (jG.getBoolean("completed")) {
					playersToReport.add(usuario);
				}
			}
			// Without a current-turn player the sheet is not treated as read, and watchJogos does
			// not update its watch timestamps.
			if (vezDe.isEmpty()) {
				return false;
			}

			WebElement chain = score.findElement(By.id("score-sheet-chain-size"));
			if (chain == null) {
				return false;
			}

			List<WebElement> tds = chain.findElements(By.tagName("td"));
			boolean temMaiorQue40 = false;
			boolean temMenorQue10 = false;
			boolean temMaiorQue10 = false;
			int tiles = 0;
			int empresas = 0;

			// <td style="background-color: rgb(214, 65, 137);"><div>13</div></td>
			for (int i = 1; i <= 7; i++) {
				WebElement td = tds.get(i);
				String sn = td.getText();
				int n = Str.strToInt(sn);

				tiles += n;
				if (n > 0) {
					empresas++;
				}

				if (n > 10) {
					temMaiorQue10 = true;
				}

				if (n > 40) {
					temMaiorQue40 = true;
				}
				if (n > 0 && n < 11) {
					temMenorQue10 = true;
				}
			}

			jG.put("tiles", tiles);
			jG.put("empresas", empresas);
			jG.put("vezDe", vezDe);
			jG.put("temMaiorQue10", temMaiorQue10);
			jG.put("temMaiorQue40", temMaiorQue40);
			jG.put("temMenorQue10", temMenorQue10);
			jG.put("ranking", r.toArray());
			jG.put("hrWatch", new Date());

			// Only games in progress go on to quit handling; the others return after storing the
			// stats above.
			if (!jG.getBoolean("inProgress")) {
				return true;
			}

			// hrSaiu may already have been stamped by verificaJogos. The first sighting here
			// stamps it otherwise, and nothing more happens until it is over 60 seconds old.
			if (jG.getBoolean("alguemSaiu")) {
				Date d = jG.getDate("hrSaiu");
				if (d == null) {
					jG.put("hrSaiu", new Date());
				} else if (Datetime.untilNowInSecond(d) > 60) {
					long tempo = Datetime.untilNowInSecond(d);
					jG.put("tempoSaiu", tempo);
					// The game is marked for saving once everyone has left or the leaver has been
					// gone over ten minutes.
					if (jG.getBoolean("todosSairam") || tempo > 10 * 60) {
						jG.put("toSave", true);
					}
					// The enclosing test already guarantees tempo > 60, so this block runs every
					// time that branch is reached.
					if (jG.getBoolean("toSave") || tempo > 1 * 60) {
						String quit = "QUIT";

						// Fewer than 20 tiles on the board counts as an early quit, and no quitter
						// or position is recorded.
						if (jG.getInt("tiles") < 20) {
							quit += "_EARLY";
							jG.put("early", true);
						} else {

							int posicaoDaVez = 0;
							for (int i = 0; i < r.toArray().length; i++) {
								JSONWrapper jU = r.toArray()[i];
								String usuario = jU.getString("usuario");
								if (vezDe.equals(usuario)) {
									// Position is nPlayers minus the quitter's index in the
									// ranking array. With 4 players, index 0 gives 4 (_AS_LAST),
									// index 1 gives 3 (_AS_3rd), and index 3 gives 1 (_AS_FIRST).
									posicaoDaVez = jG.getInt("nPlayers") - i;
								}
							}
							jG.put("resultado", r.toString());
							jG.put("quitterPosicao", posicaoDaVez);
							jG.put("quitter", vezDe);
							if (posicaoDaVez == jG.getInt("nPlayers")) {
								quit += "_AS_LAST";
							} else if (posicaoDaVez == 1) {
								quit += "_AS_FIRST";
							} else {
								quit += "_AS_" + posicaoDaVez +
										(posicaoDaVez == 2 ? "nd"
												: posicaoDaVez == 3 ? "rd" : "th");
							}
							jG.put("quit", quit);
						}

						// For example, game 53409 with 4 players, quitter Bob and QUIT_AS_3rd
						// gives ".g53409.4p.Bob.QUIT_AS_3rd.png" once filtered.
						String fileKey = ".g" + jG.getString("game") + "." +
								jG.getString("nPlayers") + "p" + "." + vezDe
								+ "." + quit;

						fileKey = Str.only(fileKey,
								"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_./-");
						fileKey += ".png";

						// mesmo arquivo: reaproveita a chave da foto ja enviada
						if (jG.has("foto") && jG.getString("foto").endsWith(fileKey)) {
							fileKey = jG.getString("foto");
							fileKey = Str.rightOf(fileKey, "cloud/");
						} else {
							fileKey = Datetime.toStr_YYYY_MM_DD(new Date()).replace('-', '/')
									+ "." + Datetime.toStr_HH_MM(new Date()).replace(':', '-')
									+ fileKey;
						}

						byte[] bytes = null;
						try {
							chatGame("smile :-)");
							Tools.sleep(1000);
							S3RenreNix s3 = S3RenreNix.getDefaultInstance();
							// The screenshot file is read into bytes, decoded, stamped with date,
							// time and "UTC", encoded again as PNG, and uploaded. The temporary
							// file is deleted only when every step succeeds.
							File f = ((TakesScreenshot) driver).getScreenshotAs(OutputType.FILE);
							bytes = FileUtil.loadBinFile(f);

							ByteArrayInputStream in = new ByteArrayInputStream(bytes);
							BufferedImage img = ImageIO.read(in);

							FileUtil
									.waterMark(img, Datetime.toStr_YYYY_MM_DD(new Date()), new Font("Monospaced", Font.BOLD, 32),
											Color.RED, 150, 240);
							FileUtil
									.waterMark(img, Datetime.toStr_HH_MM_SS(new Date()), new Font("Monospaced", Font.BOLD, 32),
											Color.RED, 110, 240);
							FileUtil.waterMark(img, "UTC", new Font("Monospaced", Font.BOLD, 32), Color.RED, 70, 240);

							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							ImageIO.write(img, "png", baos);

							// informa nome do arquivo e ja retorna url publica
							String url = s3.putImage(fileKey, baos.toByteArray());
							System.out.println("Screenshot: " + f.getPath() + "   " + url);

							jG.put("foto", url);
							jG.put("ranking", r.toArray());

							f.delete();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					System.out.println("QUIT **** " + gameString(jG));
				}
			}
		} finally {
			leaveGame();// LEAVE
		}
		return true;
	}

	/**
	 * A set, so a name queued by several steps is looked up once; it is cleared only after a full
	 * report pass completes.
	 */
	private Set<String> playersToReport = new HashSet<String>();
	/**
	 * Starts at class load, so the first duplicate-IP hint in chat comes at least ten minutes
	 * after startup.
	 */
	private static Date lastSameIPReport = new Date();

	/**
	 * Switches to the stats tab and, for each queued name, submits the lookup form and waits for
	 * the page to show that player. It posts the games HTML through salvaReport and then returns
	 * to the lobby tab.
	 */
	private void playersReport() {
		if (playersToReport.size() == 0) {
			return;
		}
		driver.getWindowHandles();
		driver.switchTo().window(tab1);
		try {
			for (String usuario : playersToReport) {
				if (usuario.trim().isEmpty()) {
					continue;
				}
				if (usuario.equals(USUARIO)) {
					System.out.println(USUARIO);
					continue;
				}
				WebElement userInput = driver.findElement(By.id("form-username"));
				try {
					String s = usuario;
					if (usuario.contains("'")) {
						s = s.replaceAll("\\'", "@@@");
						s = s.replaceAll("\\@\\@\\@", "\\'");
					}
					// o nome vai como argumento, nao dentro do script
					js.executeScript("arguments[0].value=arguments[1];", userInput, s);
					userInput.sendKeys(Keys.RETURN);
				} catch (Exception e) {
					continue;
				}
				WebElement username = null;
				WebElement divGames = null;
				int segundos = 0;
				// Stops as soon as the page shows this exact name, or after ten one-second waits.
				// Clearing both elements on a mismatch keeps the previous player's page from being
				// reported under this name.
				for (;;) {
					try {
						username = driver.findElement(By.id("user-name"));
						divGames = driver.findElement(By.id("games"));
						if (username != null && divGames != null) {
							if (username.getText().equals(usuario)) {
								break;
							} else {
								username = null;
								divGames = null;
							}
						}
					} catch (Exception e) { }
					Tools.sleepSeconds(1);
					if (++segundos >= 10 /* segundos */) {
						break;
					}
				}
				if (username != null && divGames != null) {
					// A games container with no child divs is treated as having no report.
					List<WebElement> games = divGames.findElements(By.tagName("div"));
					if (games.size() == 0) {
						System.out.println("Nao tem report: " + usuario);
					} else {
						String html = divGames.getAttribute("innerHTML");
						salvaReport(usuario, html);
					}
				} else {
					System.out.println("Nao tem report: " + usuario);
				}
			}

			playersToReport.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		driver.switchTo().window(tab0);
	}

	/**
	 * Name-to-record map of players seen with an IP. salvaIPs removes entries absent for two
	 * minutes.
	 */
	private static HashMap<String, JSONWrapper> usuarios = new HashMap<String, JSONWrapper>();

	/**
	 * Key-to-record map of tracked games. The key joins the game number with each player name, so
	 * a reused number with different players gets a separate entry.
	 */
	private static HashMap<String, JSONWrapper> jogos = new HashMap<String, JSONWrapper>();

	/**
	 * Parses one lobby row into a fresh info record. The game number is the text after "#" up to
	 * the next space, and the status flags come from substrings of the row text. Watchers are
	 * passed through getUsuario only to register presence. For players Ann and Bob in game 53409,
	 * the key is "#53409|Ann|Bob". A row listing the bot itself, or a player getUsuario cannot
	 * read, yields null.
	 */
	private JSONWrapper getGameInfoFromLobby(WebElement g) {
		if (g == null) {
			return null;
		}

		String s = g.getText();
		String html = g.getAttribute("innerHTML").trim();

		String game = Str.leftOf(Str.rightOf(s, "#"), " "); // "#53409 (14:23:31)
															// Teams - In Progress -
															// Restore Saved Gameâ€”3
															// Players");
		boolean singles = s.contains("Singles");
		boolean starting = s.contains("Starting");
		boolean completed = s.contains("Completed");
		boolean inProgress = s.contains("In Progress");
		boolean teams = s.contains("Teams");

		WebElement watchers = g.findElement(By.className("watchers"));
		List<WebElement> ww = watchers.findElements(By.tagName("div"));

		for (WebElement w : ww) {
			getUsuario(w);
		}

		List<WebElement> players = g.findElements(By.className("player"));

		String key = "#" + game;
		String sairam = "";
		int n = 0;
		int nSairam = 0;

		for (WebElement p : players) {
			JSONWrapper jU = getUsuario(p);
			if (jU == null) {
				return null;
			}
			if (jU.getBoolean("saiu")) {
				sairam += "|" + jU.getString("usuario");
				nSairam++;
			}
			key += "|" + jU.getString("usuario");
			n++;
		}

		if (key.contains("||")) {
			return null; // aguardando login
		}

		JSONWrapper result = new JSONWrapper();
		result
				.put("game", game)
				.put("singles", singles)
				.put("starting", starting)
				.put("completed", completed)
				.put("inProgress", inProgress)
				.put("teams", teams)
				.put("key", key)
				.put("inProgress", inProgress)
				.put("nPlayers", n)
				.put("nSairam", nSairam)
				.put("sairam", sairam)
				.put("innerHTML", html)
				.put("ninguemSaiu", nSairam == 0)
				.put("alguemSaiu", nSairam > 0)
				.put("todosSairam", nSairam == n);

		// Teams and starting rows are returned without a link to a stored record.
		if (teams || starting) {
			return result;
		}

		// Attaches the stored record under "jG" unless it is marked for deletion, so callers can
		// tell new games from known ones.
		JSONWrapper jG = jogos.get(key);
		if (jG != null && !jG.getBoolean("toDelete")) {
			result.put("jG", jG);
		}
		return result;
	}

	/**
	 * Game keys from the last lobby read in which every row parsed. Empty means unknown, which
	 * turns off the full-list send and the vanished-game check.
	 */
	private static JSONWrapper jTodosGames = new JSONWrapper();

	/**
	 * Names seen present during the current pass, filled by getUsuario.
	 */
	private static JSONWrapper jTodosPlayers = new JSONWrapper();

	/**
	 * Signals that the expected lobby elements are missing; watchJogos handles it by trying to
	 * leave a game.
	 */
	private class NaoTaNoLobby extends RuntimeException {
	}

	private WebElement getGame(String game) {
		WebElement lobby = driver.findElement(By.id("lobby-games"));
		if (lobby == null) {
			throw new NaoTaNoLobby();
		}
		List<WebElement> games = lobby.findElements(By.className("lobby-section"));

		for (WebElement g : games) {
			String s = g.getText();
			// The trailing space keeps "#534" from matching a row for "#5340".
			if (s.contains("#" + game + " ")) {
				return g;
			}
		}
		return null;
	}

	/**
	 * Tracks departures only when this pass saw someone. A stored player absent now is first
	 * stamped with hrSaiu and is removed once absent two minutes or more; a present player has the
	 * stamp cleared. Then the toSave records are posted, and the reply is turned into chat
	 * messages.
	 */
	private void salvaIPs() {
		JSONWrapper jjDelete = new JSONWrapper();
		JSONArray jj = new JSONArray();
		for (Map.Entry<String, JSONWrapper> x : usuarios.entrySet()) {
			JSONWrapper jU = x.getValue();

			if (!jTodosPlayers.isEmpty()) {
				if (!jTodosPlayers.getBoolean(jU.getString("usuario"))) {
					Date hr = jU.getDate("hrSaiu");
					if (hr == null) {
						jU.put("hrSaiu", new Date());
						continue;
					}
					if (Datetime.secondsUntilNow(hr) < 2 * 60) {
						continue;
					}
					jjDelete.put(jU.getString("usuario"), true);
				} else {
					jU.remove("hrSaiu");
				}
			}

			if (jU.getBoolean("toSave")) {
				jj.put(jU);
			}
		}

		// Removal happens after the loop, so usuarios is not changed while its entries are
		// iterated.
		if (!jjDelete.isEmpty()) {
			for (String u : jjDelete.jsonObject.keySet()) {
				usuarios.remove(u);
				System.out.println("Removendo  [" + u + "]");
			}
		}

		if (jj.length() == 0) {
			return;
		}

		final CloseableHttpClient client = Servico.getHttpClient(60);
		final HttpPost post = new HttpPost(URL_ACQUIRE_CMD + "setUsuarios");
		post.setHeader("charset", "UTF-8");
		System.out.println("\n\nIPs:" + jj.toString(2));
		HttpEntity entity = new ByteArrayEntity(jj.toString().getBytes());

		post.setEntity(entity);

		try {
			final CloseableHttpResponse response = client.execute(post);
			entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				System.out.println("Falhou HTTP:" + responseBody);
			} else {
				// After a 200 reply, toSave is cleared on every stored player.
				for (Map.Entry<String, JSONWrapper> x : usuarios.entrySet()) {
					if (x.getValue().getBoolean("toSave")) {
						x.getValue().remove("toSave");
					}
				}
				// The reply is a JSON object. Keys starting with "quit" carry a player name after
				// "_" and a text value. Keys starting with "ip" become "Same ..." lines. Every
				// message is sent to global chat in reply order.
				JSONWrapper j = new JSONWrapper(responseBody);
				if (!j.isEmpty()) {
					boolean temSameIP = false;
					String temQuitter = null;
					Iterator<String> keys = j.jsonObject.keys();
					ArrayList<String> msgs = new ArrayList<String>();
					while (keys.hasNext()) {
						String key = keys.next();
						String s = j.getString(key);
						if (key.startsWith("quit")) {
							// A value shaped like " [abc]" is rewritten as " [ abc ]".
							if (s.startsWith(" [") && s.endsWith("]")) {
								s = " [ " + Str.between(s, "[", "]") + " ]";
							}
							temQuitter = Str.rightOf(key, "_");
							msgs.add("[" + Str.rightOf(key, "_") + "] quitting: " + s);
							playersToReport.add(Str.rightOf(key, "_"));

							// The player-report link is added only when the quit key is the last
							// key in the reply.
							if (!keys.hasNext()) {
								String usuario = Str.rightOf(key, "_");
								usuario = Str.only(usuario,
										"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789áãàâäéêëíïóôõöúüçñÑÁÃÀÂÄËÉÊÍÖÓÔÕÚÜÇ._-");
								msgs.add("Player report: [ https://acquire-reports.example/players/" + usuario
										+ ".html ]");
							}
							continue;
						}
						if (key.startsWith("ip")) {
							msgs.add("Same " + key + ": " + s);
							temSameIP = true;
							continue;
						}
					}

					if (!msgs.isEmpty()) {
						for (String m : msgs) {
							chat(m);
						}
					}
					// The duplicate-IP hint goes out at most once every ten minutes, however many
					// replies report shared IPs.
					if (temSameIP && Datetime.secondsUntilNow(lastSameIPReport) > 10 * 60) {
						chat("You can find a full report on duplicate IPs here: "
								+ "[ https://acquire-reports.example/players/SameIP$.html ]");
						temSameIP = false;
						lastSameIPReport = new Date();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the player name, a newline, then the games HTML. The reply status is not checked, and
	 * failures are only printed.
	 */
	private void salvaReport(String usuario, String html) {
		final CloseableHttpClient client = Servico.getHttpClient(60);
		final HttpPost post = new HttpPost(URL_ACQUIRE_CMD + "report");
		post.setHeader("charset", "UTF-8");
		System.out.println("\n\nReport:" + usuario);
		html = usuario + "\n" + html;
		HttpEntity entity = new ByteArrayEntity((html).getBytes());

		post.setEntity(entity);

		try {
			final CloseableHttpResponse response = client.execute(post);
			entity = response.getEntity();
			EntityUtils.consume(entity);
			response.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*---------------------------------------------
	 *   FUNCOES 
	 *--------------------------------------------- */

	private void verificaLobby() {
		// Registers every client shown in the lobby through getUsuario, filling usuarios and
		// jTodosPlayers. A hidden lobby adds nothing, and every exception is swallowed.
		try {
			WebElement lobby = driver.findElement(By.id("clients-in-lobby"));
			if (lobby == null) {
				System.out.println(Datetime.nowYYYY_MM_DD_HH_MM_SS() + "\n" + "Lobby de clientes nao encontrado");
				return;
			}
			String style = lobby.getAttribute("style");
			String innerHTML = lobby.getAttribute("innerHTML");

			if (innerHTML == null || (style != null && style.contains("display: none"))) {
				return;
			}

			// lobby-client online-IP005 login-anonymous_player001
			List<WebElement> divs = lobby.findElements(By.tagName("div"));
			for (WebElement d : divs) {
				getUsuario(d);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Rereads every lobby row, creates or refreshes game records, and rebuilds jTodosGames. The
	 * key map is published only if no row failed; a row whose info is null throws at getString and
	 * counts as a failure.
	 */
	private void verificaJogos() {
		try {
			WebElement lobby = driver.findElement(By.id("lobby-games"));
			if (lobby == null) {
				return; // ainda nao informou o USERNAME
			}
			String style = lobby.getAttribute("style");
			String innerHTML = lobby.getAttribute("innerHTML");

			if (innerHTML == null || (style != null && style.contains("display: none"))) {
				return;
			}

			List<WebElement> games = lobby.findElements(By.className("lobby-section"));

			// Cleared first, so a read that fails part way leaves it empty rather than stale.
			jTodosGames = new JSONWrapper();
			JSONWrapper jGamesLidos = new JSONWrapper();
			boolean teveErro = false;
			for (WebElement g : games) {
				try {
					JSONWrapper gi = getGameInfoFromLobby(g);

					jGamesLidos.put(gi.getString("key"), true);

					if (gi.getBoolean("teams") || gi.getBoolean("starting") || gi.getInt("nPlayers") < 2) {
						continue;
					}
					String game = gi.getString("game");

					JSONWrapper jG = gi.getJSONWrapper("jG");
					if (jG != null && !jG.getString("key").equals(gi.getString("key"))) {
						System.out.println("Nao é o mesmo [" + gi.getString("key") + " - " + jG.getString("key") + "]");
						jG.put("toDelete", true);
						jG = null;
						gi.remove("jG");
					}

					// A new game uses the info record itself as its stored record, stamped with
					// hr0. Known games get hr1 on each pass.
					if (jG == null) {
						System.out.println("Novo #" + game + "  jogos.size()=" +  jogos.size());
						jG = gi;
						jG.put("hr0", new Date());
						jogos.put(jG.getString("key"), jG);
					} else {
						jG.put("hr1", new Date());
					}

					// The status fields are copied every pass, even when the row is unchanged.
					jG.put("completed", gi.getBoolean("completed"));
					jG.put("inProgress", gi.getBoolean("inProgress"));
					jG.put("sairam", gi.getString("sairam"));
					jG.put("starting", gi.getBoolean("starting"));
					jG.put("nPlayers", gi.getInt("nPlayers"));
					jG.put("ninguemSaiu", gi.getBoolean("ninguemSaiu"));
					jG.put("alguemSaiu", gi.getBoolean("alguemSaiu"));
					jG.put("todosSairam", gi.getBoolean("todosSairam"));

					// Runs only for new games or rows whose HTML differs from the stored copy. A
					// row where someone has left stamps hrSaiu once, which starts the 60-second
					// and ten-minute timers in watch().
					if (!gi.has("jG") || !gi.getString("innerHTML").equals(jG.getString("innerHTML"))) {

						if (gi.getBoolean("completed")) {
							jG.remove("foto");
							jG.put("jaTeveTodoMundo", true);
						}
						// Once nobody is missing, the leave time and photo are cleared, so a later
						// leave starts fresh.
						if (gi.getBoolean("ninguemSaiu")) {
							jG.remove("hrSaiu");
							jG.remove("foto");
							jG.put("jaTeveTodoMundo", true);
							continue;
						}
						if (gi.getBoolean("alguemSaiu") && !jG.has("hrSaiu")) {
							jG.put("hrSaiu", new Date());
						}
					}
				} catch (Exception e) {
					teveErro = true;
					continue;
				}
			}
			if (!teveErro) {
				jTodosGames = jGamesLidos;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the name from the element text and the IP from the last "(...)" in its title; an IP
	 * containing "missing" means the player left. A new present player is stored with toSave. A
	 * new absent player is returned but not stored. A known player whose IP changed is marked
	 * toSave again. The bot's own name, or any exception, returns null.
	 */
	public JSONWrapper getUsuario(WebElement p) {
		try {
			String usuario = p.getText();
			String ip = p.getAttribute("title");
			if (usuario.equals(USUARIO)) {
				return null;
			}
			// title no formato: nome (ip)
			ip = Str.rightOfLast(ip, "(");
			ip = Str.leftOf(ip, ")");

			boolean saiu = ip.contains("missing");
			if (!saiu) {
				jTodosPlayers.put(usuario, true);
			}

			JSONWrapper jU = usuarios.get(usuario);

			if (jU == null) {
				jU = new JSONWrapper().put("usuario", usuario);
				if (!saiu) {
					jU.put("ip", ip).put("hr0", new Date()).put("toSave", true);
					usuarios.put(usuario, jU);
				}
			} else if (!saiu && !jU.getString("ip").equals(ip)) {
				jU.put("ip", ip).put("toSave", true);
				System.out.println("Trocou IP:" + usuario + " | " + ip);
			}
			jU.put("saiu", saiu);
			jU.put("loop", loop);

			return jU;
		} catch (Exception e) {
			return null;
		}
	}

	private boolean temBotaoCriar() {
		try {
			WebElement lobby = driver.findElement(By.id("lobby"));
			if (lobby == null) {
				return false; // ainda nao informou o USERNAME
			}
			String style = lobby.getAttribute("style");
			if (style == null) {
				style = "";
			}
			// The lobby counts as visible unless the style has "display:" followed by "none". For
			// example, "display: none;" gives false, and an empty style gives true.
			if (!style.contains("display:") || !Str.rightOf(style, "display:").trim().startsWith("none")) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Fills both fields by script, then presses Enter. If Enter fails, it tries to leave a game.
	 * Returns true a second after any attempt in which the form was found. Selenium's findElement
	 * throws when the form is absent, so that case reaches loop(), which waits ten seconds.
	 */
	public boolean fazLogin() throws InterruptedException {
		/* LOGIN */
		WebElement loginInput = driver.findElement(By.id("login-form-username"));
		if (loginInput != null) {
			System.out.println();
			System.out.println(Datetime.nowYYYY_MM_DD_HH_MM_SS() + " Login " + USUARIO);
			System.out.println();
			WebElement passInput = driver.findElement(By.id("login-form-password"));
			js.executeScript("arguments[0].value='" + USUARIO + "';", loginInput);
			js.executeScript("arguments[0].value='" + SENHA + "';", passInput);
			try {
				passInput.sendKeys(Keys.RETURN);
			} catch (Exception e) {
				Thread.sleep(1000);
				if (!leaveGame()) {
					System.out.println("Erro no login");
					return false;
				}
			}
			Thread.sleep(1000);
			return true;
		}
		return false;
	}

	public boolean leaveGame() {
		try {
			// Returns true only when the leave button was found and pressed, then waits half a
			// second. Callers read true as "the bot was inside a game view".
			WebElement leave = driver.findElement(By.id("button-leave-game"));
			if (leave == null) {
				return false;
			}
			leave.sendKeys(Keys.SPACE);
			Tools.sleep(500);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

}
