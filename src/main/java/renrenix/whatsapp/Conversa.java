/*
 * Models one chat from the chat web page, driven through Selenium. The constructor reads a sidebar
 * row into nome, fone, foto, hora and ultima. descobreNomeFone opens the chat's contact panel to
 * fill in the name or phone. atualiza opens the chat and rebuilds dialogo from the visible
 * messages. toJson sends dialogo to the server, and responde types the server's reply into the
 * footer. These methods share the sidebar webElement, which each of them clicks first.
 * textoJaNoDialogo reads dialogo, and only atualiza assigns it, so atualiza must run before
 * responde.
 */
package renrenix.whatsapp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;

import softlenz.json.JSONWrapper;
import softlenz.util.Datetime;
import softlenz.util.Str;

public class Conversa {
	String hora = "";
	/**
	 * Set only when hora matches one of the formats the constructor parses; otherwise it stays
	 * null.
	 */
	Date ultima = null;
	String nome = "";
	String fone = "";
	String foto = "";
	String text = "";
	/**
	 * Null until atualiza runs; then it holds messages oldest first.
	 */
	ArrayList<Msg> dialogo;
	WebElement webElement;
	private BotZap bot;
	/**
	 * atualiza sets this true when the newest in/out row is an incoming message.
	 */
	boolean falouPorUltimo;
	Date ultimaAtualizacao;
	private String header;
	public boolean isGroup;
	public boolean enviouProServidor;

	public Conversa(BotZap bot, WebElement x) {
		webElement = x;
		this.bot = bot;
		text = x.getText();
		WebElement nome = BotZap.getFirst(x, BotZap.ELEMENTO_SIDE_NOME_OU_FONE.byClassName());
		WebElement hora = BotZap.getFirst(x, BotZap.ELEMENTO_SIDE_HR_ULTIMA_MSG.byClassName());
		WebElement foto = BotZap.getFirst(x, BotZap.ELEMENTO_SIDE_FOTO.byClassName());
		
		WebElement defaultGroup = BotZap.getFirst(x, By.cssSelector("span[data-icon='default-group']"));
		// isGroup stays false when the default-group icon is absent.
		if (defaultGroup != null) isGroup = true;
		
		if (nome != null) {
			this.nome = nome.getText();
			// A displayed name starting with "+" and two digits counts as a phone number: fone
			// gets its digits and nome is cleared.
			if (this.nome.matches("\\+\\d\\d.*")) {
				this.fone = Str.onlyDigits(this.nome);
				this.nome = "";
			}
		}
		if (foto != null) {
			this.foto = foto.getAttribute("src");
			// When fone is still empty, it is taken from the text after "&u=" in the photo URL,
			// cut at the first "%" and then at the first "&". For example, "...&u=5511999%40c&x"
			// gives "5511999".
			if (this.foto.contains("&u=")) {
				if (this.fone.isEmpty()) {
					this.fone = this.foto.substring(this.foto.indexOf("&u=") + "&u=".length());
					if (this.fone.contains("%")) this.fone = this.fone.substring(0,this.fone.indexOf("%"));
					if (this.fone.contains("&")) this.fone = this.fone.substring(0,this.fone.indexOf("&"));
				}
			} else {
				// Photo URLs without "&u=" are dropped, so foto stays empty.
				this.foto = "";
			}
		}
		if (hora != null) {
			this.hora = hora.getText().trim();
			// "HH:MM" means today at that time, "DD/MM/YYYY" means that date, "Ontem" means
			// yesterday, and a weekday name means the most recent such day.
			if (this.hora.matches("\\d\\d\\:\\d\\d")) {
				this.ultima = Datetime.toDate_YYYY_MM_DD_HH_MM_SS(Datetime.todayYYYY_MM_DD() + " " + this.hora+":00");
			} else if (this.hora.matches("\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d")) {
				this.ultima = Datetime.toDate_DD_MM_YYYY(this.hora);
	        } else if (this.hora.contains("Ontem")) {
	        	ultima = Datetime.getYesterday();
			} else if (!this.hora.isEmpty() && "Domingo|Segunda-feira|Terça-feira|Quarta-feira|Quinta-feira|Sexta-feira|Sábado|".contains(this.hora)) {
				int hoje = Datetime.dayOfWeek(new Date());
				int dow = this.hora.contains("Domingo") ?1:
					this.hora.contains("Sábado")?7:
						this.hora.contains("Segunda")?2:
							this.hora.contains("Terça")?3:
								this.hora.contains("Quarta")?4:
									this.hora.contains("Quinta")?5:
										this.hora.contains("Sexta")?6:0;
				// This counts days back, with hoje on the same Domingo=1 to Sábado=7 scale as dow.
				// For example, hoje=4 and "Sexta-feira" (dow=6) gives 7+4-6=5 days back; the same
				// weekday as today gives 0.
				int soma = dow > hoje ? (7+hoje -dow) : (hoje - dow);
				ultima = Datetime.sumDays(Datetime.getToday(),-soma);
			}
		}
	}

	/**
	 * Opens the chat, takes a phone number from its header if the header starts with "+", then
	 * clicks the header to open the contact panel. It scans that panel's span[dir=auto] texts: the
	 * last one starting with "+" gives fone. When the header held the phone, the span right after
	 * the phone span gives nome if it starts with two word characters. Returns true only if it set
	 * nome or filled an empty fone, and false as soon as an expected element is missing.
	 */
	public boolean descobreNomeFone() throws InterruptedException {
		webElement.click();
		Thread.sleep(1000);
		WebElement main = bot.getFirst(By.id("main"), 3);
		if (main==null) {
			BotZap.log("MAIN não encontrado");
			return false;
		}
		
		String nome = null;
		String fone = null;
		WebElement wHeader = BotZap.getFirst(main, By.tagName("header"));				
		if (wHeader == null) {
			BotZap.log("header não encontrado");
			return false;
		}
		nome = wHeader.getText();
		boolean achouFoneNoHeader = false;
		if (nome.matches("\\+\\d.*")) {
			fone = Str.onlyDigits(nome);
			achouFoneNoHeader = true;
			nome = null;
		}
		wHeader.click();
		Thread.sleep(100);
		
		WebElement wThree=bot.getFirst(By.className("three"));
		if (wThree == null) {
			BotZap.log("three não encontrado");
			return false;
		}	
		WebElement w = BotZap.getFirst(wThree, By.xpath(".//div[(@data-animate-drawer-title = 'true')]"));
		if (w == null) {
			BotZap.log("data-animate não encontrado");
			return false;
		}
		// The drawer title's parent must be a header; its parent in turn holds the spans scanned
		// below.
		w = w.findElement(By.xpath("./.." ));
		if (w.getTagName().equals("header")==false) {
			BotZap.log("header não encontrado");
			return false;
		}
		WebElement wRight = w.findElement(By.xpath("./.." ));
		List<WebElement> list = BotZap.getList(wRight, By.xpath(".//span[(@dir = 'auto')]"));
		int c = 0;
		int achouFone = 0;
		for (WebElement x : list) {
			c++;
			String s = x.getText();	
			if (s.startsWith("+")) {
				fone = Str.onlyDigits(s);
				achouFone = c;
			} else {
				// While no "+" span has been seen, achouFone is 0, so only the first span can
				// qualify. With spans ["+55 11...", "Atendimento"], c=1 sets achouFone=1, and c=2
				// picks "Atendimento".
				if (c==achouFone+1 && achouFoneNoHeader && s.matches("\\w\\w+.*")) {
					nome = s;
					break;
				}
			}
		}
		boolean result = false;
		if (nome!=null && !nome.isEmpty()) {
			this.nome = nome;
			result = true;
		}
		if (fone!=null && !fone.isEmpty()) {
			// A phone from the panel only fills an empty fone, so a phone read in the constructor
			// is kept; nome is overwritten whenever one is found.
			if (this.fone.isEmpty()) {
				this.fone = fone;					
				result = true;
			}
		}
		// This closes the panel by its x icon. Because the XPath starts with "//", it matches
		// anywhere in the document, not only inside wHeader.
		w = BotZap.getFirst(wHeader, By.xpath("//span[(@data-icon = 'x')]"));
		if (w != null) {
			w.click();
		}
		return result;
	}

	/**
	 * Walks the message rows from newest to oldest and stops at the first incoming message after
	 * an outgoing one has been kept. If the rows, oldest first, are in A, out B, out C, in D, in
	 * E, then dialogo becomes [B, C, D, E]. Returns false only when #main is not found.
	 */
	public boolean atualiza() throws InterruptedException {
		this.webElement.click();
		WebElement main = bot.getFirst(By.id("main"), 3);
		if (main==null) {
			BotZap.log("MAIN não encontrado");
			return false;
		}
		List<WebElement> list = BotZap.getList(main, By.className("focusable-list-item"));

		falouPorUltimo = false;
		int c = 0;
		dialogo = new ArrayList<Msg>();
		boolean jaTeveOut = false;
		
		for (int i=list.size()-1; i>=0;i--) {
			WebElement wMsg = list.get(i);
			
			String x = wMsg.getAttribute("class");
			boolean in = x.contains("message-in");
			boolean out = x.contains("message-out");
			if (!in && !out) {	
				BotZap.log("Mensagem nao eh In/Out:"+wMsg.getText());
				continue;
			}
			// c==0 only for the first in/out row seen, which is the newest one. Rows skipped
			// further down still increment c.
			if (c==0) {
				if (in) {
					falouPorUltimo = true;
					this.enviouProServidor = false;
				}
			}
			if (in) {
				if (jaTeveOut) {
					break;
				}
			}
			c++;
			
			Msg mm = new Msg(in);
			WebElement w = BotZap.getFirst(wMsg, By.className("copyable-text"));
			if (w != null) {
				mm.hora = w.getAttribute("data-pre-plain-text");
			}
			w = BotZap.getFirst(wMsg, By.className("selectable-text"));
			if (w != null) {
				mm.setMsg(w.getText());
			}
			w = BotZap.getFirst(wMsg, By.className("quoted-mention"));
			if (w != null) {
				mm.inReplyTo = w.getText();
			}
			
			// A map image is stored in maps, and the image and viewer steps below are then
			// skipped.
			WebElement wImg = BotZap.getFirst(wMsg, By.cssSelector("img[crossorigin='anonymous']"));
			if (wImg != null) {
				String src = wImg.getAttribute("src");
				if (src.startsWith("https://maps.googleapis.com")) {
					BotZap.log("Maps:"+src);
					mm.maps = src;
				}
			}
			if (mm.maps==null) {
				wImg = BotZap.getFirst(wMsg, By.tagName("img"));
				if (wImg != null) {
					// An image with a button opens the media viewer. The click goes to the last
					// displayed img with a blob: source, or to the button itself when there is
					// none.
					w = BotZap.getFirst(wMsg, By.xpath(".//div[(@role = 'button')]"));
					if (w != null) {
						// procura a última imagem visível carregada como blob para abrir no visualizador
						List<WebElement> listImg = BotZap.getList(wMsg, By.tagName("img"));
						WebElement clicarEm = null;
						for (int j=listImg.size()-1;j>=0;j--) {
							WebElement wI = listImg.get(j);
							if (wI.isDisplayed()==false) continue;
							String src = wI.getAttribute("src");
							if (src.startsWith("blob:")==false) continue;
							clicarEm = wI;
							break;
						}
						if (clicarEm!=null) {
							clicarEm.click();
						} else {
							w.click();
						}
						
						Thread.sleep(1000);
						WebElement wViewer = bot.getFirst(By.xpath(".//div[(@data-animate-media-viewer = 'true')]"));
						if (wViewer != null) {
							WebElement wThumb = bot.getFirst(By.xpath(".//img[(@crossorigin = 'anonymous')]"));
							// The full image is the first img two levels above the viewer's
							// thumbnail. Its src is kept only when it is a data:image URI.
							w = BotZap.getParent(wThumb,2);
							wImg = BotZap.getFirst(w, By.tagName("img"));
							String src = wImg.getAttribute("src");
							if (src.startsWith("data:image")) {
								mm.img = src;
							}
							
							// The bubble icon closes the viewer and returns to the chat.
							w = BotZap.getFirst(wViewer, By.xpath(".//span[(@data-icon = 'bubble')]"));
							w.click();
							
							// A time missing from data-pre-plain-text is taken from the first span
							// showing "HH:MM", or else from the last non-empty span text.
							if (mm.semHora()) {
								List<WebElement> listSpan = BotZap.getList(wMsg, By.xpath(".//span[(@dir = 'auto')]"));
								String ultimo = null;
								for (WebElement wSpan : listSpan) {
									String s = wSpan.getText();
									if (s.matches("\\d\\d\\:\\d\\d")) {
										mm.hora = s;
										break;
									}
									if (s.isEmpty()==false) {
										ultimo = s;
									}
								}
								if (mm.semHora()) {
									if (ultimo != null) {
										mm.hora = ultimo;
									}
								}
							}
						} else {
							// o visualizador não abriu: fecha o que estiver aberto
							w = bot.getFirst(By.xpath(".//span[(@data-icon = 'x')]"));
							if (w != null) {
								w.click();
							} else {
								w = bot.getFirst(By.xpath(".//div[(@data-animate-modal-popup = 'true')]"));
								if (w != null) {
									w.sendKeys(Keys.ESCAPE);
								} else {
									w = bot.getFirst(By.tagName("body"));
									w.sendKeys(Keys.ESCAPE);						
								}
							}
						}
					}
					// Image messages still without a time are left out of dialogo. Because this
					// happens before jaTeveOut is set, such an outgoing image does not end the
					// scan.
					if (mm.semHora()) {
						System.out.println(wMsg.getAttribute("innerHTML"));
						BotZap.log("Mensagem sem hora");
						continue;
					}
				}
			}
			// Inserting at index 0 keeps dialogo oldest first while the rows are walked newest
			// first.
			dialogo.add(0,mm);
			if (in) {
				w = BotZap.getFirst(wMsg, By.className("quoted-mention"));
				if (w != null && w.getText().isEmpty()==false) {
					// For an incoming message that quotes another, reply keeps the first 200
					// characters of the whole row's text.
					mm.reply = Str.left(wMsg.getText(), 200);
				}
			}
			else if (out) {
				jaTeveOut = true;
				w = BotZap.getFirst(wMsg, By.xpath(".//span[(@data-icon = 'msg-dblcheck')]"));
				if (w!=null) {
					// visto is 2 with the double-check icon and 1 otherwise, the same numbers as
					// ENTREGUE and ENVIADO; incoming messages keep 0.
					mm.visto = 2;
				} else {
					w = BotZap.getFirst(wMsg, By.xpath(".//span[(@data-icon = 'msg-check')]"));
					mm.visto = 1;
				}
			} 
		}
		// Set only when the walk completes.
		ultimaAtualizacao = new Date();
		return true;
	}

	@Override
	public String toString() {
		String result = "";
		if (nome.isEmpty()==false) result += nome;
		if (fone.isEmpty()==false) result += "  "+fone;
		if (ultima!=null) result += " - "+Datetime.toStr_DD_MM_YYYY_HH_MM_SS(ultima);
		return result.trim();
	}

	/**
	 * One chat message: its direction, hora, text, and an optional map URL, image data URI, quoted
	 * text and delivery mark.
	 */
	public static class Msg {
		public String inReplyTo;
		public String img;
		public String caption;

		public Msg(boolean in) {
			this.in = in;
		}

		/**
		 * True for both null and empty hora, since either can reach here from a missing attribute
		 * or span.
		 */
		public boolean semHora() {
			if (this.hora==null || this.hora.isEmpty()) return true;
			return false;
		}

		public void setMsg(String text) {
			this.msg = text;
		}

		public Msg(boolean in, String hora, String msg) {
			this.in = in;
			this.hora = hora;
			this.msg = msg;
		}

		boolean in;
		String hora;
		String msg;
		String maps;
		public String reply;
		public int id;
		public final static int ENVIADO = 1;
		public final static int ENTREGUE = 2;
		public final static int VISTO = 3;
		int visto = 0;
		String fone;
		public Observer observer;
		@Override
		public String toString() {
			return in+" "+hora+" "+msg;
		}
	}
	
	/**
	 * The chat as the server takes it: fone, nome and the dialogo's messages, oldest first, each
	 * with its text, hora and direction (in: received).
	 */
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		result.put("fone", fone);
		result.put("nome", nome);
		JSONArray msgs = new JSONArray();
		// Before atualiza runs, dialogo is null and an empty array is sent.
		if (dialogo != null) {
			for (Msg m : dialogo) {
				msgs.put(new JSONObject().put("msg", m.msg == null ? "" : m.msg).put("hora", m.hora == null ? "" : m.hora).put("in", m.in));
			}
		}
		result.put("dialogo", msgs);
		return result;
	}

	/**
	 * The highest sms number already typed into the chat; -1 lets sms 0 through.
	 */
	int lastSMS = -1;
	/**
	 * Returns true without typing when sms is not above lastSMS, or when the text's last line
	 * already is the last outgoing message. With lastSMS=4, sms 4 is skipped and sms 5 is typed,
	 * raising lastSMS to 5. A false return leaves lastSMS unchanged, so the same sms can be tried
	 * again.
	 */
	public boolean responde(JSONObject jO) throws InterruptedException {
		JSONWrapper jW = new JSONWrapper(jO);
		int sms = jW.getInt("sms");
		if (sms <= this.lastSMS) {
			BotZap.log("SMS já enviado anteriormente: " + sms);
			return true;
		}
		String text = jW.getString("text");
		if (textoJaNoDialogo(text)) {
			BotZap.log("Texto já foi a ultima mensagem:"+text);
			return true;		
		}
		this.webElement.click();
		WebElement main = bot.getFirst(By.id("main"), 3);
		if (main==null) {
			BotZap.log("MAIN não encontrado");
			return false;
		}
		WebElement footer = BotZap.getFirst(main, By.tagName("footer"));
		if (footer==null) {
			BotZap.log("FOOTER não encontrado");
			return false;
		}
		WebElement w = BotZap.getFirst(footer, By.xpath(".//div[(@contenteditable = 'true')]"));
		BotZap.digitaNoChatEEnvia(jW.getString("text"),w,bot.js);
		this.lastSMS = sms > this.lastSMS ? sms : this.lastSMS;
		return true;
	}

	// compara a última linha não vazia do texto com a última mensagem enviada
	private boolean textoJaNoDialogo(String text) {
		// This takes the last non-empty line, so "Oi\n\nTchau" gives "Tchau"; text with no
		// non-empty line gives "". That line is compared, ignoring case, only with a last message
		// that is outgoing.
		String[] ss = text.split("\n");
		String s = "";
		for (int i=ss.length-1;i>=0;i--) {
			s = ss[i];
			if (s.isEmpty()==false) break;
		}
		Msg m = null;
		if (this.dialogo.isEmpty()==false) {
			Msg m2 = this.dialogo.get(this.dialogo.size()-1);
			if (m2.in == false) {
				m = m2;
			}
		}
		if (m!=null && s.equalsIgnoreCase(m.msg)) return true;
		return false;
	}

	public void setHeader(String s) {
		this.header = s;
	}

	public String getHeader() {
		return this.header;
	}

}
