package renrenix.local;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.mqttv5.client.IMqttMessageListener;
import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.MqttSubscription;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renrenix.local.mock.Balanca;

/** The agent's MQTT link against the broker on this machine (mosquitto on localhost:1883). */
class LocalMQTTTest {
	static final String TOPIC = "T3ST3/e433";
	static MqttClient ouvinte;
	static BlockingQueue<String[]> recebidas = new LinkedBlockingQueue<>();

	@BeforeAll
	static void inicia() throws Exception {
		ouvinte = new MqttClient("tcp://localhost:1883", "teste-" + System.nanoTime(), new MemoryPersistence());
		ouvinte.connect();
		IMqttMessageListener l = (t, m) -> recebidas.add(new String[] { t, new String(m.getPayload(), "UTF-8") });
		ouvinte.subscribe(new MqttSubscription[] { new MqttSubscription(TOPIC + "/#", 0) }, new IMqttMessageListener[] { l });
		Agente.inicia("mqtt", "classe=renrenix.local.LocalMQTT\ntopic=" + TOPIC + "\n");
		// The link announces itself once connected.
		assertNotNull(espera(TOPIC + "/AgenteLocal", "PING", 30));
	}

	@AfterAll
	static void fecha() throws Exception {
		ouvinte.disconnect();
	}

	static JSONObject espera(String topico, String chave, int segundos) throws InterruptedException {
		long fim = System.currentTimeMillis() + segundos * 1000L;
		while (System.currentTimeMillis() < fim) {
			String[] m = recebidas.poll(200, TimeUnit.MILLISECONDS);
			if (m != null && m[0].equals(topico) && m[1].startsWith("{") && new JSONObject(m[1]).has(chave))
				return new JSONObject(m[1]);
		}
		return null;
	}

	@Test
	void getPingIsAnsweredWithEveryService() throws Exception {
		recebidas.clear();
		ouvinte.publish(TOPIC + "/getPing/x", new MqttMessage("?".getBytes()));
		JSONObject ping = espera(TOPIC + "/AgenteLocal", "PING", 10);
		assertNotNull(ping);
		JSONArray services = ping.getJSONArray("services");
		assertEquals(1, services.length());
		assertEquals(Agente.porta, services.getJSONObject(0).getInt("port"));
		assertEquals("mqtt", ping.getJSONObject("instancia").getString("properties"));
	}

	@Test
	void servicePublishesReachTheirTopics() throws Exception {
		recebidas.clear();
		Balanca b = new Balanca();
		LocalMQTT.pub(b, "mensagem");
		JSONObject j = espera(TOPIC + "/AgenteLocal", "msg", 10);
		assertEquals("mensagem", j.getString("msg"));
		assertEquals("Balanca", j.getString("class"));
		LocalMQTT.pubErro(b, "falha");
		assertEquals("falha", espera(TOPIC + "/AgenteLocal", "erro", 10).getString("erro"));
		LocalMQTT.pubException(b, new IllegalStateException("quebrou"));
		assertEquals("IllegalStateException", espera(TOPIC + "/AgenteLocal", "exc", 10).getString("exc"));
		LocalMQTT.pubX("balanca/x", "{\"gramas\":10}");
		assertEquals(10, espera(TOPIC + "/balanca/x", "gramas", 10).getInt("gramas"));
	}

	@Test
	void dispatchAnswersTheRunningBrokerUri() throws Exception {
		assertEquals("tcp://localhost:1883", Agente.get("renrenix.local.LocalMQTT").body());
	}

	@Test
	void empComesFromTheTopic() {
		assertEquals(433, WebServer.emp);
	}
}
