/*
 * Runs BotGulahub.main on a daemon thread with a WebSocket entry point on the Zap server. The test
 * reads the chats the bot sent over WS from the request log. It then writes JSON replies into the
 * server's ws folder and checks that the bot sends them into chats, in order and once each.
 */
package renrenix.whatsapp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import renrenix.local.Servidor;
import renrenix.local.bot.SeleniumBot;

/** BotGulahub from its main against the WhatsApp Web and chat-server stand-ins (Chromium, DISPLAY). */
class BotGulahubTest {

	/**
	 * Waits up to 60 for a WS request whose body holds that phone, and returns the parsed body, or
	 * null if none came.
	 */
	static JSONObject chat(Servidor servidor, String fone) throws Exception {
		JSONObject r = servidor.espera(x -> x.getString("method").equals("WS") && x.getString("body").contains("\"fone\":\"" + fone + "\""), 60);
		return r == null ? null : new JSONObject(r.getString("body"));
	}

	@Test
	void sendsWaitingChatsAndTypesTheServerReplies() throws Exception {
		Servidor servidor = Zap.inicia();
		String ws = "ws://127.0.0.1:" + servidor.porta + "/renrenix/zapbot/433/559999999999/abc";
		Thread t = new Thread(() -> {
			try {
				BotGulahub.main(new String[] { "SERVER_ENTRY_POINT=" + ws, "WORKING_DIR=" + SeleniumBot.WORKING_DIR });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// A daemon thread lets the test JVM exit while the bot is still running.
		t.setDaemon(true);
		t.start();

		JSONObject maria = chat(servidor, "5585999990001");
		assertNotNull(maria);
		assertEquals("Maria", maria.getString("nome"));
		JSONArray d = maria.getJSONArray("dialogo");
		assertEquals("Oi, tem pizza?", d.getJSONObject(0).getString("msg"));
		assertTrue(d.getJSONObject(0).getBoolean("in"));
		// The second chat opens with an outgoing message, followed by the incoming one.
		JSONArray j = chat(servidor, "5585999990002").getJSONArray("dialogo");
		assertEquals(2, j.length());
		assertFalse(j.getJSONObject(0).getBoolean("in"));
		assertEquals("Quero um lanche", j.getJSONObject(1).getString("msg"));

		File ws1 = new File(servidor.dir, "ws/1.json");
		ws1.getParentFile().mkdirs();
		// The text's \n escape makes two lines, which are expected as two separate sends.
		Files.writeString(ws1.toPath(), "{\"to\":\"5585999990001\",\"text\":\"Temos sim!\\nQual sabor?\",\"sms\":1}");
		// a reply of two lines goes out as two messages, each once and in order
		assertNotNull(servidor.espera(r -> r.getString("body").equals("Qual sabor?"), 30));
		List<String> enviadas = new ArrayList<>();
		for (Object o : servidor.requisicoes())
			if (Servidor.req("ZapSite/enviada", "fone", "5585999990001").test((JSONObject) o)) enviadas.add(((JSONObject) o).getString("body"));
		assertEquals(List.of("Temos sim!", "Qual sabor?"), enviadas);

		// A number with no open chat still gets the message.
		Files.writeString(new File(servidor.dir, "ws/2.json").toPath(), "{\"to\":\"5585988887777\",\"text\":\"Oferta do dia\",\"sms\":2}");
		JSONObject novo = servidor.espera(Servidor.req("ZapSite/enviada", "fone", "5585988887777"), 40);
		assertEquals("Oferta do dia", novo.getString("body"));
	}
}
