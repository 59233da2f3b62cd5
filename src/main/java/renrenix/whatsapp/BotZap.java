/*
 * Drives WhatsApp Web in Chrome through Selenium and relays chats between it and a backend
 * supplied by subclasses. The constructor opens the page and runs loop(), which polls the chat
 * list, learns a chat row's DOM classes once via discoverChats(), tracks chats by phone in
 * chatsConhecidos and passes chats where the contact spoke last to sendToServer(). Replies arrive
 * through enqueueOut() and loop() types them with envia().
 */
package renrenix.whatsapp;

import renrenix.local.bot.SeleniumBot;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeOptions;

import softlenz.json.JSONWrapper;
import softlenz.util.Datetime;
import softlenz.util.FileUtil;
import softlenz.util.Str;

public abstract class BotZap extends SeleniumBot {

	/**
	 * beforeInit() runs before the browser exists. If the driver cannot start, or once loop()
	 * returns, the process waits ten seconds and exits with status 2.
	 */
	public BotZap() throws Exception {
		beforeInit();

		int i = 0;

		while (true) {
			i++;

			ChromeOptions options = getOptions(false);
			try {
				initDriver(options, URL_WHATSAPP);
			} catch (Exception e) {
				log("");
				e.printStackTrace();
				Thread.sleep(1000 * 10);
				log("FINALIZANDO");
				System.exit(2);
			}

			Thread.sleep(2000);
			disableAlertPrompt();
			log("\n\n\nloop(" + i + ")\n\n\n");
			resetConstantes();
			loop();
			loopStop();
			log("\n\n\nMorreu no loop() ...............\n\n\n");
			Thread.sleep(1000 * 10);
			log("FINALIZANDO");
			System.exit(2);
		}
	}

	public void resetConstantes() {
		// Clearing the learned templates makes the next pass run discoverChats() again.
		BotZap.ELEMENTO_SIDE_CHAT = null;
		BotZap.ELEMENTO_SIDE_FOTO = null;
		BotZap.ELEMENTO_SIDE_HR_ULTIMA_MSG = null;
		BotZap.ELEMENTO_SIDE_NOME_OU_FONE = null;

	}

	protected abstract void loopStop();

	/**
	 * Chats whose last message is older than this many minutes are skipped; 1440 is one day.
	 */
	public static int MINUTES_TO_IGNORE = 1440;
	/** WhatsApp Web's address (a setting, so runs can point it at the stand-in). */
	static final String URL_WHATSAPP = System.getProperty("renrenix.zap.url", "https://web.whatsapp.com/");
	/**
	 * Known chats keyed by phone; an updated chat replaces its entry with the newer Conversa.
	 */
	private Hashtable<String, Conversa> chatsConhecidos = new Hashtable<>();
	public static int TEMPO = 500;

	public String fone;
	Date ultimoLoop = new Date();
	/**
	 * Phone of the chat updated most recently; its queued replies are sent first.
	 */
	private String chatCorrente;

	protected void loop() throws InterruptedException {
		boolean inicio = false;
		int proximaEspera = TEMPO * 2;
		ultimoLoop = new Date();
		while (true) {
			System.out.print(".");
			// Waits TEMPO plus a random share of proximaEspera: with TEMPO 500, 500–1500 ms at
			// first, 500 ms after a busy pass, 500–2500 ms after an idle one.
			Thread.sleep((long) (TEMPO + Math.random() * proximaEspera));

			try {
				WebElement paneSide = getFirst(By.id("pane-side"));
				// No chat pane means the QR screen, a session still loading before the first full
				// pass, or, once started, a lost session that ends the loop.
				if (paneSide == null) {
					WebElement landingMain = getFirst(By.className("landing-main"));
					if (landingMain != null) {
						log("Aguardando leitura do QR");
						continue;
					} else if (!inicio) {
						log("Aguardando estabelecer sessão");
						continue;
					} else {
						log("\\n\\n\\nParece que morreu no meio.\\n\\n\\n");
						break;
					}
				}
				// Templates are learned once per page load; until a row with a profile photo is
				// found nothing else runs.
				if (ELEMENTO_SIDE_CHAT==null) {
					log("Discovering em 2s");
					Thread.sleep(2000);
					discoverChats(paneSide);
					if (ELEMENTO_SIDE_CHAT==null) {
						log("Não descoberto ainda");
						continue;
					}
				}
				
				
				if (!inicio) {
					afterInit();
					inicio = true;
				}
				if (!serverIsUp()) {
					System.out.print("E");
					continue;
				}


				// The bot's own number comes from the profile image: for a src ending
				// "&u=559999999999%40x&t=1", the text after "&u=" is cut at "%", then at "&", and
				// kept as digits, giving 559999999999.
				if (fone==null) {
					WebElement w = getFirst(By.id("side"));
					if (w==null) {
						log("Não encontrou 'side'");
						continue;
					}
					w = getFirst(w,By.tagName("header"));
					if (w==null) {
						log("Não encontrou 'header'");
						continue;
					}
					w = getFirst(w,By.tagName("img"));
					if (w==null) {
						log("Não encontrou Imagem de Perfil");
						continue;
					}
					String s = w.getAttribute("src");
					if (!s.contains("&u=")) {
						log("Imagem sem '&u='   " + s);
						continue;
					}
					s = s.substring(s.indexOf("&u=") + "&u=".length());
					if (s.contains("%")) {
						s=s.substring(0,s.indexOf("%"));
					}
					if (s.contains("&")) {
						s=s.substring(0,s.indexOf("&"));
					}
					s=Str.onlyDigits(s);
					if (s.isEmpty()) {
						log("Imagem sem número");
						continue;
					}
					fone = s;
					log("Fone deste whatsapp: "+fone);
				}
				boolean fezAlgo = false;
				List<WebElement> chats = getList(paneSide, ELEMENTO_SIDE_CHAT.byClassName());
				for (int i = 0; i < chats.size(); i++) {
					WebElement x = chats.get(i);
					Conversa c = new Conversa(this, x);
					if (c.ultima==null) {
						log("Chat sem ultima msg"+x.getText());
						continue;
					}
					// Rows older than MINUTES_TO_IGNORE and group chats are ignored.
					if (c.ultima.before(Datetime.sumMinutes(new Date(), -MINUTES_TO_IGNORE))) {
						continue;
					}
					if (c.isGroup) {
						continue;
					}

					// A row is matched by phone, then by identical photo; only if both fail is
					// name and phone read, and a row still lacking a phone is skipped.
					Conversa c0 = null;

					if (!c.fone.isEmpty()) {
						c0 = chatsConhecidos.get(c.fone);
					}
					if (c0 == null) {
						c0 = getChatPelaImagem(c);
					}
					if (c0==null) {
						if (c.fone.isEmpty() ||  c.nome.isEmpty()) {
							c.descobreNomeFone();
						}
						if (c.fone.isEmpty()) {
							log("Chat sem telefone");
							continue;
						}
						c0 = chatsConhecidos.get(c.fone);
						if (c0==null) {
							chatsConhecidos.put(c.fone,c);
							c0=c;
							log("Novo chat:"+c0);
							fezAlgo = true;
						} else {
							c0.webElement = x;
						}
					}
					// The row replaces the stored chat when new, newer, never updated or showing
					// different text; it inherits the stored header before atualiza() and becomes
					// the current chat.
					if (c0 == c || c.ultima.after(c0.ultima) || c0.ultimaAtualizacao == null || !c.text.equals(c0.text)) {
						log("Atualizando: " + c0);
						if (c0 != null) {
							c.setHeader(c0.getHeader());
						}
						c.atualiza();
						chatCorrente = c.fone;
						chatsConhecidos.put(c.fone, c);
						fezAlgo = true;
					}
				}
				// A failed send leaves enviouProServidor false, so the next pass retries.
				for (Conversa c : chatsConhecidos.values()) {
					if (c.falouPorUltimo && !c.enviouProServidor) {
						if (sendToServer(c)) {
							c.enviouProServidor = true;
							fezAlgo = true;
						}
					}
				}
				if (queueOut.size() > 0) {
					// Only the entries marked "enviado" (and those without a TO) leave the queue;
					// the others are tried again, and after a reload the sent ones are skipped.
					synchronized (queueOut) {
						// primeiro manda pro atual
						for (JSONObject jO : queueOut) {
							JSONWrapper jW = new JSONWrapper(jO);
							String to = jW.getString("to");
							// Two passes put the current chat's replies ahead of others while the
							// list is locked against enqueueOut().
							if (to.equals(chatCorrente) && !jO.optBoolean("enviado")) {
								envia(jO);
								fezAlgo = true;
							}
						}
						for (JSONObject jO : queueOut) {
							JSONWrapper jW = new JSONWrapper(jO);
							String to = jW.getString("to");
							if (!to.equals(chatCorrente) && !jO.optBoolean("enviado")) {
								envia(jO);
								fezAlgo = true;
							}
						}
						queueOut.removeIf(jO -> jO.optBoolean("enviado") || jO.optString("to").isEmpty());
					}
				}

				// After any work the next wait is exactly TEMPO; an idle pass adds up to four
				// TEMPO.
				proximaEspera = fezAlgo ? 0 : TEMPO * 4;

			} catch (Exception e) {
				log("exc:" + e.getMessage());
				String msg = e.getMessage();
				if (msg != null) {
					// "It may have died." ends the loop and with it the process; other errors
					// reload the page, wait five seconds and clear the templates.
					if (msg.contains("It may have died.")) {
						break;
					}
				}
				e.printStackTrace();

				log("Reload para recuperar");
				js.executeScript("document.location.reload();");
				Thread.sleep(5000);
				resetConstantes();
			}
			ultimoLoop = new Date();
		}
	}

	protected abstract boolean ackToServer(int sms);

	protected abstract boolean serverIsUp();

	private void discover(String innerHTML) throws IOException {
		FileUtil.saveTextFile("c:\\_\\x.html", innerHTML);

	}

	protected abstract void beforeInit() throws Exception;

	protected abstract void afterInit() throws Exception;

	private void discoverChats(WebElement paneSide) {
		// Rows are scanned from last to first; the first whose image comes from pps.whatsapp.net
		// supplies templates for row, photo, name-or-phone span and time element, the next sibling
		// of the span's parent. With no match the templates stay null; exceptions are printed and
		// swallowed.
		WebElement ariaLabel = getFirst(paneSide, By.cssSelector("div[aria-label='Lista de conversas']"));
		List<WebElement> listChats = getList(ariaLabel, By.xpath("./child::*"));
		
		
		String classe = "!@#";
		try {
			for (int i=listChats.size()-1;i>=0;i--) {
				WebElement wE = listChats.get(i);
				WebElement wImg = getFirst(wE, By.tagName("img"));
				// a row with the default avatar has no image
				if (wImg == null) continue;
				String src = wImg.getAttribute("src");
				if (src.matches("https.*pps.whatsapp.net.*")) {
					System.out.println(wImg.getAttribute("src"));
					String s = wE.getAttribute("class");
					ELEMENTO_SIDE_CHAT = new Elemento().setClasse(s).setTag(wE.getTagName());
					ELEMENTO_SIDE_FOTO = new Elemento().setClasse(wImg.getAttribute("class")).setTag(wImg.getTagName()).setText(src);
					
					WebElement wFone = getFirst(wE, By.cssSelector("span[dir='auto']"));
					ELEMENTO_SIDE_NOME_OU_FONE = new Elemento().setClasse(wFone.getAttribute("class")).setTag(wFone.getTagName()).setText(wFone.getText());
					
					WebElement w = wFone.findElement(By.xpath("./.."));
					WebElement wHora = w.findElement(By.xpath("following-sibling::*"));
					ELEMENTO_SIDE_HR_ULTIMA_MSG = new Elemento().setClasse(wHora.getAttribute("class")).setTag(wHora.getTagName()).setText(wHora.getText());
					System.out.println("ELEMENTO_SIDE_CHAT:"+ELEMENTO_SIDE_CHAT);
					System.out.println("ELEMENTO_SIDE_FOTO:"+ELEMENTO_SIDE_FOTO);
					System.out.println("ELEMENTO_SIDE_NOME_OU_FONE:"+ELEMENTO_SIDE_NOME_OU_FONE);
					System.out.println("ELEMENTO_SIDE_HR_ULTIMA_MSG:"+ELEMENTO_SIDE_HR_ULTIMA_MSG);
					return;
				}
			}
		} catch (Exception e) {
			System.out.println(e);
		}
		System.out.println("BLZ");

	}

	public abstract boolean sendToServer(Conversa c) throws Exception;

	public static Elemento ELEMENTO_SIDE_CHAT = null;
	public static Elemento ELEMENTO_SIDE_NOME_OU_FONE = null;
	public static Elemento ELEMENTO_SIDE_HR_ULTIMA_MSG = null;
	public static Elemento ELEMENTO_SIDE_FOTO = null;

	private boolean envia(JSONObject jO) throws InterruptedException, UnsupportedEncodingException {
		JSONWrapper jW = new JSONWrapper(jO);
		// Returns false only for a missing destination. For a known chat, enviado is set only when
		// responde() succeeds, so a failed reply stays queued.
		String fone = jW.getString("to");
		String text = jW.getString("text");
		if (fone.isEmpty()) {
			log("Ignorando msg sem TO: " + jW);
			return false;
		}
		Conversa c = chatsConhecidos.get(fone);
		if (c != null) {
			if (c.responde(jO)) {
				jO.put("enviado", true);
			}
			return true;
		}
		log("Enviando msg para chat que nao ta na lista: " + fone);

		// An unknown number is opened through the send URL with the URL-encoded text, and unload,
		// alert and prompt handlers are replaced with no-ops.
		this.driver.get(URL_WHATSAPP + "send?phone=" + fone + "&text=" + URLEncoder.encode(text, "UTF8"));
		
		js.executeScript("window.onbeforeunload = function() {};");
		js.executeScript("window.alert = function() {};");
		js.executeScript("window.prompt = function() {};");
		

		WebElement w = getFirst(By.id("action-button"), 10);
		if (w == null) {
			log("Botão ENVIA não encontrado ");
		} else {
			// the send page's button opens the chat, whose compose box holds the text
			w.click();
		}
		w = getFirst(By.id("main"), 3);
		if (w == null) {
			log("MAIN não encontrado");
			return false;
		}
		w = getFirst(w, By.tagName("footer"));
		if (w == null) {
			log("FOOTER não encontrado");
			return false;
		}

		w = getFirst(w, By.xpath(".//div[(@contenteditable = 'true')]"));
		String digitado = w.getText();
		// An empty compose box is typed line by line; otherwise the text is already there and
		// Return sends it.
		if (digitado.isEmpty()) {
			digitaNoChatEEnvia(text, w, js);
		} else {
			digitado = w.getText();
			System.out.println("Digitou: '" + digitado + "'");
			w.sendKeys(Keys.RETURN);
		}

		// Once the footer is found the entry is marked sent, whichever branch ran.
		jO.put("enviado", true);
		return true;

	}

	public static void digitaNoChatEEnvia(String text, WebElement w, JavascriptExecutor js) {
		// Each line becomes its own message; carriage returns left in a line become newlines.
		// After innerHTML sets the line, a typed and erased dot gives the editor a keystroke
		// before Return.
		for (String line : text.split("\n")) {
			line = line.replace('\r', '\n');
			js.executeScript("arguments[0].innerHTML=arguments[1];", w, line);
			w.click();
			w.sendKeys(".");
			w.sendKeys(Keys.BACK_SPACE);
			w.sendKeys(Keys.RETURN);
			System.out.println("\nDigitando:\n'" + line + "'");
		}

	}

	/**
	 * Linear scan returning the first known chat with the same photo, or null.
	 */
	private Conversa getChatPelaImagem(Conversa c0) {
		Collection<Conversa> cc = chatsConhecidos.values();
		for (Conversa c : cc) {
			if (c.foto.equals(c0.foto)) {
				return c;
			}
		}
		return null;

	}

	/**
	 * enqueueOut() and the sending passes in loop() lock this list while changing or walking it.
	 */
	List<JSONObject> queueOut = new ArrayList<>();

	public void enqueueOut(JSONObject msg) {
		synchronized (queueOut) {
			queueOut.add(msg);
		}
	}

}
