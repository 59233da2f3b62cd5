/*
 * A test-side MQTT client that subscribes to topico/# at QoS 0 and stores every message as a
 * topic/text pair. espera polls that list every 100 ms, until a deadline, for a JSON message on an
 * exact topic that carries a given key.
 */
package renrenix.local;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.mqttv5.client.IMqttMessageListener;
import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttSubscription;
import org.json.JSONObject;

/** Listens to everything under a topic on the broker of this machine (mosquitto, localhost:1883). */
public class OuvinteMqtt {
	public final MqttClient cliente;
	/** Every message received (topic, text) since the last clear(). */
	public final List<String[]> recebidas = new CopyOnWriteArrayList<>();

	public OuvinteMqtt(String topico) throws Exception {
		// The nanoTime in the client id keeps several listeners in one JVM from disconnecting one
		// another at the broker.
		cliente = new MqttClient("tcp://localhost:1883", "teste-" + System.nanoTime(), new MemoryPersistence());
		cliente.connect();
		IMqttMessageListener l = (t, m) -> recebidas.add(new String[] { t, new String(m.getPayload(), "UTF-8") });
		cliente.subscribe(new MqttSubscription[] { new MqttSubscription(topico + "/#", 0) }, new IMqttMessageListener[] { l });
	}

	/** The first JSON message received on that topic holding that key (with that text, when given); null if none came. */
	public JSONObject espera(String topico, String chave, String contem, int segundos) throws InterruptedException {
		// 1000L makes the product a long, so a large segundos cannot overflow an int.
		long fim = System.currentTimeMillis() + segundos * 1000L;
		// do-while scans the list at least once, even with segundos 0.
		do {
			for (String[] m : recebidas) {
				// Topics must match exactly; non-JSON payloads such as "?" are skipped by the
				// leading-brace check.
				if (!m[0].equals(topico) || !m[1].startsWith("{")) continue;
				JSONObject j = new JSONObject(m[1]);
				// contem is matched against the value's toString, so for an array like "pesos" it
				// matches text in any element, for example "00777". The list keeps old messages
				// until clear(), so the earliest match wins.
				if (j.has(chave) && (contem == null || j.get(chave).toString().contains(contem))) return j;
			}
			Thread.sleep(100);
		} while (System.currentTimeMillis() < fim);
		return null;
	}
}
