/*
 * Starts the agent with a LocalMQTT service on the topic T3ST3/e433 and a listener subscribed
 * under that topic, then checks the link from outside. A getPing request must get a PING listing
 * the services; the pub helpers must land as JSON on the AgenteLocal subtopic or on their own
 * subtopic; the broker URI must be served over HTTP; and WebServer.emp must be parsed from the
 * topic. Setup waits for the first PING, so no test runs before the link is connected. The
 * listener is shared, so tests clear its received list before waiting.
 */
package renrenix.local;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renrenix.local.mock.Balanca;

/** The agent's MQTT link against the broker on this machine (mosquitto on localhost:1883). */
class LocalMQTTTest {
	/**
	 * The digits after "e" in the last segment are what WebServer.emp is expected to hold, 433.
	 */
	static final String TOPIC = "T3ST3/e433";
	/**
	 * Created before the agent starts, so the PING sent on connect is not missed.
	 */
	static OuvinteMqtt ouvinte;

	@BeforeAll
	static void inicia() throws Exception {
		ouvinte = new OuvinteMqtt(TOPIC);
		Agente.inicia("mqtt", "classe=renrenix.local.LocalMQTT\ntopic=" + TOPIC + "\n");
		// The link announces itself once connected.
		assertNotNull(espera(TOPIC + "/AgenteLocal", "PING", 30));
	}

	static JSONObject espera(String topico, String chave, int segundos) throws InterruptedException {
		return ouvinte.espera(topico, chave, null, segundos);
	}

	@Test
	void getPingIsAnsweredWithEveryService() throws Exception {
		// Clearing drops the startup PING, so the wait below only matches the answer to this
		// request.
		ouvinte.recebidas.clear();
		ouvinte.cliente.publish(TOPIC + "/getPing/x", new MqttMessage("?".getBytes()));
		JSONObject ping = espera(TOPIC + "/AgenteLocal", "PING", 10);
		assertNotNull(ping);
		JSONArray services = ping.getJSONArray("services");
		// Only the mqtt service started in setup runs in this agent; its "properties" field
		// carries the instance name "mqtt".
		assertEquals(1, services.length());
		assertEquals(Agente.porta, services.getJSONObject(0).getInt("port"));
		assertEquals("mqtt", ping.getJSONObject("instancia").getString("properties"));
	}

	@Test
	void servicePublishesReachTheirTopics() throws Exception {
		ouvinte.recebidas.clear();
		Balanca b = new Balanca();
		LocalMQTT.pub(b, "mensagem");
		// espera returns the first stored message with the key, so the distinct keys msg, erro and
		// exc keep each wait from matching an earlier publish.
		JSONObject j = espera(TOPIC + "/AgenteLocal", "msg", 10);
		assertEquals("mensagem", j.getString("msg"));
		assertEquals("Balanca", j.getString("class"));
		LocalMQTT.pubErro(b, "falha");
		assertEquals("falha", espera(TOPIC + "/AgenteLocal", "erro", 10).getString("erro"));
		LocalMQTT.pubException(b, new IllegalStateException("quebrou"));
		assertEquals("IllegalStateException", espera(TOPIC + "/AgenteLocal", "exc", 10).getString("exc"));
		// pubX publishes under the base topic at its own subtopic, not on AgenteLocal.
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
