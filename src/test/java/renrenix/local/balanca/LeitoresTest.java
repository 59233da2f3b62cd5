/*
 * Serves five ports with fixed readings and runs each serial reader tool's main through
 * Balancas.saida, checking the lines it prints. It also checks that a refused port setting leaves
 * the port usable and that the continuous reader keeps reading.
 */
package renrenix.local.balanca;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import gnu.io.UnsupportedCommOperationException;
import renrenix.local.Balancas;
import renrenix.local.bematech.SA110;
import renrenix.local.elgin.LeitorDaSerialJSerialComm;
import renrenix.local.elgin.LeitorDaSerialRxTx;
import renrenix.local.iot.SerialRxTx;

/** The serial reader tools' mains against the scale stand-in, on the ports their code names. */
class LeitoresTest {
	static Balancas balancas;

	@BeforeAll
	static void inicia() throws Exception {
		balancas = Balancas.inicia("COM1", "COM3", "COM5", "COM6", "COM15");
		// The leading space matters: the JSerialComm reader below is given the pattern \s\d+.
		balancas.peso("COM1", " 1234");
		balancas.peso("COM3", "00321");
		balancas.peso("COM5", "00555");
		balancas.peso("COM6", "00666");
		balancas.peso("COM15", "01500");
	}

	@Test
	void readersPrintWhatTheScaleSends() throws Exception {
		// Waits for the second numbered read, "1:", then asserts that the first read, "0:",
		// carried the reading.
		assertTrue(Balancas.saida(() -> LeitorDaSerialRxTx.main(new String[0]), "1: [00555]", 10).contains("0: [00555]"));
		assertTrue(Balancas.saida(() -> SerialRxTx.main(new String[0]), "1: [00321]", 10).contains("0: [00321]"));
		assertTrue(Balancas.saida(() -> SA110.main(new String[0]), "\n 1234\n", 10).contains("\n 1234\n"));
		// "zzz" never appears, so this capture always runs the full 3 s.
		String j = Balancas.saida(() -> LeitorDaSerialJSerialComm.main(new String[] { "\\s\\d+" }), "zzz", 3);
		// Splitting with limit -1 keeps a trailing empty piece, so pieces minus one counts the
		// occurrences: two occurrences give three pieces, hence 2.
		assertEquals(2, j.split("\n 1234\n", -1).length - 1, j);
		assertTrue(Balancas.saida(() -> BalancaSerial.main(new String[0]), "BUFFER: [01500]", 10).contains("BUFFER: [01500]"));
	}

	@Test
	void aRefusedPortSettingLeavesThePortFree() throws Exception {
		// Nine data bits are refused with UnsupportedCommOperationException; the next call on the
		// same port with defaults must still read "00555", so the failed attempt released COM5.
		assertThrows(UnsupportedCommOperationException.class, () -> LeitorDaSerialRxTx.leBalancaStatic("COM5", "\\d+", 9600, 9, 1, 0));
		assertEquals("00555", LeitorDaSerialRxTx.leBalancaStatic("COM5", "\\d+"));
	}

	@Test
	void continuousReaderKeepsItsPortOpen() throws Exception {
		balancas.continuo("COM6", 200);
		// Waits for "..", and also expects a "#" line in the captured text.
		String s = Balancas.saida(() -> LeitorRxTx.main(new String[0]), "..", 5);
		assertTrue(s.contains("#\n") && s.contains(".."), s);
	}
}
