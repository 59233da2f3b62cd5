/*
 * Runs the WhatsApp Web bot against a backend reached over HTTP for health pings and over a
 * WebSocket for traffic. main applies command-line overrides to static settings, then the
 * constructor starts the inherited loop. Each pass calls serverIsUp(), which pings at most once
 * per PING_SECONDS and opens or reopens the socket. Chats go out through sendToServer(), and
 * socket messages are queued with enqueueOut() for the loop to type into WhatsApp.
 */
package renrenix.whatsapp;

import renrenix.local.Servico;

import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import softlenz.util.Datetime;
import softlenz.util.RegexMatch;
import softlenz.util.Str;

public class BotGulahub extends BotZap implements WebSocketClient.WebSocketConsumer {

	private static String SERVER_ENTRY_POINT = "ws://localhost/renrenix/zapbot/433/559999999999/abc";
	private static String SERVER_PING_ENTRY_POINT = System.getProperty("renrenix.zap.ping", "http://localhost/renrenix/rest/gulahub.ZapCmd/ping?emp=433&numero=559999999999");

	public static void main(String[] args) throws Exception {
		Datetime.setThreadTimezone(TimeZone.getDefault());

		for (String arg : args) {
			// Arguments take the form NAME=value; the greedy first group splits at the last '=',
			// so a value containing '=' lands in the name and matches no case. Names are
			// upper-cased, values kept as given, unknown names ignored.
			RegexMatch r = new RegexMatch(arg, "(\\w+.*)\\=(.*)");
			if (r.matched()) {
				String variavel = r.getToken().toUpperCase();
				String valor = r.getToken();
				switch (variavel) {
				case "SERVER_ENTRY_POINT":
					SERVER_ENTRY_POINT = valor;
					break;
				case "WORKING_DIR":
					WORKING_DIR = valor;
					break;
				case "MINUTES_TO_IGNORE":
					int x = Str.strToInt(valor);
					// Only 1..1439 is accepted; zero, negatives or a full day or more keep the
					// current value.
					if (x < 24 * 60 && x > 0) {
						MINUTES_TO_IGNORE = x;
					}
					break;
				case "PING_SECONDS":
					x = Str.strToInt(valor);
					// Accepted range is 1..119, with anything under 10 raised to 10:
					// PING_SECONDS=5 becomes 10, while 120 is ignored.
					if (x < 2 * 60 && x > 0) {
						if (x < 10) {
							x = 10;
						}
						PING_SECONDS = x;
					}
					break;
				}
			}
		}
		log("Inicializando robo com os parametros:\n\nSERVER_ENTRY_POINT=" + SERVER_ENTRY_POINT + "\nWORKING_DIR=" + WORKING_DIR + "\nMINUTES_TO_IGNORE=" + MINUTES_TO_IGNORE + "\n");

		new BotGulahub();
	}

	public BotGulahub() throws Exception {
	}

	@Override
	protected void beforeInit() throws Exception {
	}

	@Override
	protected void afterInit() {
	}

	@Override
	public void onWebSocketOpen(WebSocketClient client) {
		log("Conexão com o servidor estabelecida");
	}

	@Override
	public void onWebSocketClose(WebSocketClient client) {
		log("Perdeu conexão com o servidor");
	}

	@Override
	public void onWebSocketError(WebSocketClient client, Throwable e) {
		log("Erro na conexão com o servidor: " + e.getMessage());
	}

	@Override
	public void onWebSocketMessage(WebSocketClient client, JSONObject payload) {
		// Payloads with a non-null "ping" key only print P; everything else goes to the chat
		// loop's outgoing queue.
		if (!payload.isNull("ping")) {
			System.out.print("P");
			return;
		}
		enqueueOut(payload);
	}

	@Override
	protected void loopStop() {
		log("****** loopStop");
	}

	@Override
	public boolean sendToServer(Conversa c) throws Exception {
		// Up to ten reconnects one second apart; returning false leaves the chat unmarked, so the
		// loop retries it next pass.
		if (!websocketClient.isOpen()) {
			for (int i = 0; i < 10; i++) {
				log("tentando reconectar no servidor " + i);
				websocketClient.reconnect();
				Thread.sleep(1000);
				if (websocketClient.isOpen()) {
					break;
				}
			}
		}
		if (!websocketClient.isOpen()) {
			return false;
		}

		websocketClient.send(c.toJson());
		return true;
	}

	@Override
	public boolean ackToServer(int sms) {
		try {
			if (!websocketClient.isOpen()) {
				for (int i = 0; i < 10; i++) {
					log("tentando reconectar no servidor " + i);
					websocketClient.reconnect();
					Thread.sleep(1000);
					if (websocketClient.isOpen()) {
						break;
					}
				}
			}
			if (!websocketClient.isOpen()) {
				return false;
			}
			// The acknowledgement is {"ack":true,"sms":n}; any exception while reconnecting or
			// sending yields false.
			websocketClient.send(new JSONObject().put("ack", true).put("sms", sms));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static int PING_SECONDS = 60;
	/**
	 * Set only after a successful check, so a failed check is repeated on the next loop pass
	 * rather than after PING_SECONDS.
	 */
	Date ultimoPing = null;
	WebSocketClient websocketClient = null;

	@Override
	protected boolean serverIsUp() {
		boolean result = true;
		// Between pings the result is true with no network check.
		if (ultimoPing == null || Datetime.untilNowInSecond(ultimoPing) > PING_SECONDS) {
			// Once the bot knows its own number, both configured URLs must contain it; a mismatch
			// fails before any request is made.
			if (fone != null && fone.isEmpty() == false) {
				if (!SERVER_PING_ENTRY_POINT.contains(fone)) {
					log("Número do whatsapp não coincidente com o parâmetro SERVER_PING_ENTRY_POINT: " + fone + "\n    " + SERVER_PING_ENTRY_POINT + "\n");
					result = false;
				}
				if (!SERVER_ENTRY_POINT.contains(fone)) {
					log("Número do whatsapp não coincidente com o parâmetro SERVER_ENTRY_POINT: " + fone + "\n    " + SERVER_ENTRY_POINT + "\n");
					result = false;
				}
			}
			if (result) {
				try {
					CloseableHttpClient client = Servico.getHttpClient(15);
					HttpGet get = new HttpGet(SERVER_PING_ENTRY_POINT);
					CloseableHttpResponse response = client.execute(get);
					HttpEntity entity = response.getEntity();
					String responseBody = EntityUtils.toString(entity);
					// Status codes above 300 count as down.
					if (response.getStatusLine().getStatusCode() > 300) {
						log("Servidor respondeu com: " + responseBody);
						result = false;
					} else {
						// The socket is created on the first successful ping and later reopened
						// only when closed, waiting up to five seconds to open.
						if (websocketClient == null) {
							websocketClient = new WebSocketClient(SERVER_ENTRY_POINT, this);
						} else if (websocketClient.isClosed()) {
							System.out.print("R");
							websocketClient.reconnect();
							for (int i = 0; i < 5; i++) {
								if (websocketClient.isOpen()) {
									break;
								}
								Thread.sleep(1000);
							}
							result = websocketClient.isOpen();
						}
					}
					ultimoPing = result ? new Date() : ultimoPing;
				} catch (Exception e) {
					result = false;
				}
			}
		}
		return result;
	}

}
