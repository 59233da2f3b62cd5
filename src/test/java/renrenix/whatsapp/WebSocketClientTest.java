/*
 * Runs WebSocketClient.main on a daemon thread against a local Servidor, waits until a message
 * whose body is {"x":20} shows up, then checks the recorded WS requests: a ping first on a
 * five-digit /canal/ path, then x from 0 to 20 in order.
 */
package renrenix.whatsapp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import renrenix.local.Servidor;

/** WebSocketClient's main against the chat-server stand-in. */
class WebSocketClientTest {

	@Test
	void mainSendsNumberedMessagesInOrder() throws Exception {
		Servidor servidor = Servidor.inicia();
		System.setProperty("renrenix.chat.url", "ws://127.0.0.1:" + servidor.porta);
		Thread t = new Thread(() -> {
			try {
				WebSocketClient.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// Daemon, so a main that never returns cannot keep the JVM alive once the test ends.
		t.setDaemon(true);
		t.start();
		assertNotNull(servidor.espera(r -> r.getString("body").equals("{\"x\":20}"), 20));
		List<JSONObject> ws = servidor.requisicoes().toList().stream().map(o -> new JSONObject((java.util.Map<?, ?>) o))
				.filter(r -> r.getString("method").equals("WS")).collect(Collectors.toList());
		assertTrue(ws.get(0).getString("path").matches("/canal/\\d{5}"));
		assertTrue(new JSONObject(ws.get(0).getString("body")).getBoolean("ping"));
		// Index 0 is the ping, so the message carrying x = i sits at index i + 1.
		for (int i = 0; i <= 20; i++)
			assertEquals(i, new JSONObject(ws.get(i + 1).getString("body")).getInt("x"));
	}
}
