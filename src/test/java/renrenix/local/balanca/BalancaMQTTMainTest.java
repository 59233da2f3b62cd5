/*
 * Runs balanca.BalancaMQTT.main with one scale served on COM6 weighing "00777" and waits until its
 * output contains "Achou". It then checks the printed port-settings line, and that a reading with
 * that buffer and the name TESTEBALANCA appears on the balancaTeste subtopic under T3ST3/e433.
 */
package renrenix.local.balanca;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import renrenix.local.Balancas;
import renrenix.local.OuvinteMqtt;

/** balanca.BalancaMQTT's main finds the scale on the COM ports and publishes its readings. */
class BalancaMQTTMainTest {

	@Test
	void mainDetectsTheScaleAndPublishes() throws Exception {
		Balancas balancas = Balancas.inicia("COM6");
		balancas.peso("COM6", "00777");
		// The listener subscribes before main runs, so the first publish is captured.
		OuvinteMqtt mqtt = new OuvinteMqtt("T3ST3/e433");
		String s = Balancas.saida(() -> BalancaMQTT.main(new String[0]), "Achou", 30);
		assertTrue(s.contains("! COM6    9600 stopBits:1 dataBits:8  parity:0"), s);
		// "pesos" is an array, so the buffer is found by text anywhere inside it.
		JSONObject j = mqtt.espera("T3ST3/e433/balanca/balancaTeste", "pesos", "00777", 30);
		assertNotNull(j);
		assertEquals("TESTEBALANCA", j.getString("nome"));
	}
}
