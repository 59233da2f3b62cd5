/*
 * Serves four scales on COM3 to COM6 with fixed readings, starts the agent with one daemon per
 * scale class, and reads each over HTTP through Agente.get. The reads check grams, status and, for
 * the SA110 format, price and total. Changing a port's reading mid-test shows that later reads
 * follow the new text. Two more tests check that an unknown port gives an ERRO reading and that
 * BalancaDP3005.main finds the "00750" scale.
 */
package renrenix.local.balanca;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renrenix.local.Agente;
import renrenix.local.Balancas;
import renrenix.local.elgin.BalancaDP3005;

/** HTTP weight reads in the agent, each scale on its stand-in port (RXTX). */
class BalancasHttpTest {
	static Balancas balancas;

	@BeforeAll
	static void inicia() throws Exception {
		balancas = Balancas.inicia("COM3", "COM4", "COM5", "COM6");
		// Each port carries a different format: five-digit grams on COM3 and COM4, kilograms with
		// a decimal comma on COM5.
		balancas.peso("COM3", "01234");
		balancas.peso("COM4", "00750");
		balancas.peso("COM5", "PESO 4,005 kg");
		// Three fields for the SA110: weight 01234, price 3500 read as 35.0 per kg, and total 4319
		// read as 43.19.
		balancas.peso("COM6", " 01234   3500   4319");
		Agente.inicia("dp3005", "classe=renrenix.local.elgin.BalancaDP3005\nport=COM3\n",
				"cs15", "classe=renrenix.local.filizola.BalancaCS15\nport=COM4\n",
				"prix", "classe=renrenix.local.filizola.Prix\nport=COM5\n",
				"sa110", "classe=renrenix.local.bematech.BalancaSA110\nport=COM6\n");
	}

	/**
	 * Only the JSON body is parsed; the status code is not checked.
	 */
	static JSONObject le(String classe) throws Exception {
		return new JSONObject(Agente.get(classe).body());
	}

	@Test
	void eachScaleAnswersWhatItsStandInSends() throws Exception {
		JSONObject dp = le("renrenix.local.elgin.BalancaDP3005");
		assertEquals("PESO", dp.getString("resultado"));
		assertEquals(1234, dp.getInt("gramas"));
		assertEquals("01234", dp.getString("buffer"));
		assertEquals(750, le("renrenix.local.filizola.BalancaCS15").getInt("gramas"));
		assertEquals(4005, le("renrenix.local.filizola.Prix").getInt("gramas"));
		JSONObject sa = le("renrenix.local.bematech.BalancaSA110");
		assertEquals(1234, sa.getInt("gramas"));
		assertEquals(35.0, sa.getDouble("precoKg"));
		assertEquals(43.19, sa.getDouble("total"));

		balancas.peso("COM3", "02500");
		assertEquals(2500, le("renrenix.local.elgin.BalancaDP3005").getInt("gramas"));
		// The single letters "I" and "S" map to INSTAVEL and SOBRECARGA.
		balancas.peso("COM3", "I");
		assertEquals("INSTAVEL", le("renrenix.local.elgin.BalancaDP3005").getString("resultado"));
		balancas.peso("COM4", "S");
		assertEquals("SOBRECARGA", le("renrenix.local.filizola.BalancaCS15").getString("resultado"));
	}

	@Test
	void aPortThatDoesNotExistIsAnErrorReading() throws Exception {
		Properties p = new Properties();
		p.setProperty("port", "COM99");
		// go(null) is called directly, without the agent; the properties name COM99, a port the
		// helper never created.
		BalancaDP3005.Peso peso = (BalancaDP3005.Peso) new BalancaDP3005().setProperties(p).go(null);
		assertEquals(BalancaDP3005.Peso.RESULTADOS.ERRO, peso.resultado);
		assertTrue(peso.toJson().contains("Porta inexistente: COM99"));
	}

	@Test
	void mainScansTheComPorts() throws Exception {
		// Resets COM4, because the first test may have left it at "S" and test order is not fixed.
		balancas.peso("COM4", "00750");
		// The reading is expected in single quotes; up to 60 s are allowed for the scan across the
		// ports.
		String s = Balancas.saida(() -> BalancaDP3005.main(new String[0]), "'00750'", 60);
		assertTrue(s.contains("'00750'"), s);
	}
}
