/*
 * Runs four MQTT scale daemons in one agent, each on its own served port, with LocalMQTT on
 * TESTE/e8, and listens under that topic. Setup sets every port to "01000" and makes COM4 send
 * continuously every 300 ms. It then waits for readings from the rxtx and continua daemons before
 * any test runs. Tests change port readings and wait for matching publishes, check that a repeated
 * weight is not republished, and read the current value over HTTP. The listener's list keeps old
 * messages, so leitura matches by buffer text.
 */
package renrenix.local.balanca;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renrenix.local.Agente;
import renrenix.local.Balancas;
import renrenix.local.OuvinteMqtt;

/** The MQTT scale daemons in the agent, each on its stand-in port, against mosquitto. */
class BalancasMqttTest {
	static final String TOPIC = "TESTE/e8";
	static Balancas balancas;
	static OuvinteMqtt mqtt;

	@BeforeAll
	static void inicia() throws Exception {
		balancas = Balancas.inicia("COM3", "COM4", "COM5", "COM6");
		for (String p : new String[] { "COM3", "COM4", "COM5", "COM6" })
			balancas.peso(p, "01000");
		// COM4 feeds BalancaMQTTContinua, which publishes on fromDev/continua from the stream of
		// readings.
		balancas.continuo("COM4", 300);
		mqtt = new OuvinteMqtt(TOPIC);
		Agente.inicia("mqtt", "classe=renrenix.local.LocalMQTT\ntopic=" + TOPIC + "\n",
				"balanca-rxtx", "classe=renrenix.local.balanca.BalancaMQTT\nport=COM3\nsubTopic=rxtx\n",
				"balanca-continua", "classe=renrenix.local.balanca.BalancaMQTTContinua\nport=COM4\n",
				"balanca-elgin", "classe=renrenix.local.elgin.BalancaMQTT\nport=COM5\nsubTopic=elgin\n",
				"balanca-elgin2", "classe=renrenix.local.elgin.BalancaMQTT2\nport=COM6\nsubTopic=elgin2\n");
		// the daemons are running once the ones that start late have read
		JSONObject r = leitura("balanca/rxtx", "01000");
		// The rxtx daemon sends an array of readings; its last element is taken as the newest.
		assertEquals(1000, r.getJSONArray("pesos").getJSONObject(r.getJSONArray("pesos").length() - 1).getInt("gramas"));
		assertTrue(leitura("fromDev/continua", "01000").getBoolean("nova"));
	}

	/** Waits for a reading with that buffer on that sub-topic (balanca.BalancaMQTT sends its recent "pesos"). */
	static JSONObject leitura(String sub, String buffer) throws Exception {
		// The rxtx publish has no top-level "buffer", so its "pesos" array is matched by text; the
		// others match on "buffer". Each wait lasts at most 20 s.
		return mqtt.espera(TOPIC + "/" + sub, sub.equals("balanca/rxtx") ? "pesos" : "buffer", buffer, 20);
	}

	@Test
	void eachDaemonPublishesNewReadings() throws Exception {
		for (String p : new String[] { "COM3", "COM4", "COM5", "COM6" })
			balancas.peso(p, "02345");
		assertNotNull(leitura("balanca/rxtx", "02345"));
		assertEquals(2345, leitura("balanca/elgin", "02345").getInt("gramas"));
		assertEquals(2345, leitura("balanca/elgin2", "02345").getInt("gramas"));
		assertNotNull(leitura("fromDev/continua", "02345"));
		// a frame that comes in two reads
		Files.writeString(new File(balancas.ctl, "COM6.partido").toPath(), "");
		balancas.peso("COM6", "05555");
		assertEquals(5555, leitura("balanca/elgin2", "05555").getInt("gramas"));
		// Removed so later tests get whole frames again.
		new File(balancas.ctl, "COM6.partido").delete();
		balancas.peso("COM5", "I");
		assertEquals("INSTAVEL", leitura("balanca/elgin", "I").getString("resultado"));
	}

	@Test
	void aRepeatedWeightIsNotPublishedAgain() throws Exception {
		balancas.peso("COM6", "04444");
		assertNotNull(leitura("balanca/elgin2", "04444"));
		// Gives any in-flight publish of 04444 time to arrive before the clear; a quiet 3 s window
		// afterwards shows the unchanged reading was not sent again.
		Thread.sleep(500);
		mqtt.recebidas.clear();
		assertNull(mqtt.espera(TOPIC + "/balanca/elgin2", "buffer", null, 3));
	}

	@Test
	void getAnswersTheCurrentReading() throws Exception {
		balancas.peso("COM3", "03333");
		assertNotNull(leitura("balanca/rxtx", "03333"));
		// Over HTTP the daemon answers its latest reading, with a "now" field added.
		JSONObject j = new JSONObject(Agente.get("renrenix.local.balanca.BalancaMQTT").body());
		assertEquals(3333, j.getInt("gramas"));
		assertTrue(j.has("now"));
	}
}
