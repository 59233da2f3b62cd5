/*
 * Starts the emulator and then SerialRxTx through Balancas.saida, each run until its output holds
 * the given text within the limit, and checks that the reader prints a zero reading.
 */
package renrenix.local.iot;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import renrenix.local.Balancas;

/** EmuladorDeBalanca on COM4 answers SerialRxTx on COM3, the two joined by the stand-in's null-modem. */
class EmuladorDeBalancaTest {

	@Test
	void emulatorAnswersTheReader() throws Exception {
		// "COM4:COM3" joins the emulator's port to the reader's.
		Balancas.inicia("COM4:COM3");
		Balancas.saida(() -> EmuladorDeBalanca.main(new String[0]), "--------------------- 0", 5);
		String s = Balancas.saida(() -> SerialRxTx.main(new String[0]), "0: [000 000 000]", 10);
		assertTrue(s.contains("0: [000 000 000]"), s);
	}
}
