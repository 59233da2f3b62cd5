/*
 * Feeds reading texts straight to the Peso classes of each scale format, with no port involved,
 * and checks the grams, status, price and total that each parses.
 */
package renrenix.local.balanca;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import renrenix.local.bematech.BalancaSA110;
import renrenix.local.elgin.BalancaDP3005;
import renrenix.local.filizola.Prix;

/** How each scale format is read. */
class PesoTest {

	@Test
	void mqttReadingFormats() {
		assertEquals(1234, new Peso("01234", null).getGramas());
		// A dot marks kilograms: "5.6" gives 5600 g, while five bare digits are grams.
		assertEquals(5600, new Peso("5.6", null).getGramas());
		// Only the first field counts: "1400 12" gives 1400.
		assertEquals(1400, new Peso("1400 12", null).getGramas());
		assertEquals(4005, new Peso("PESO 4,005 kg", null).getGramas());
		assertEquals("INSTAVEL", new Peso("I", null).getResultado());
		assertEquals("PRATO_ALIVIADO", new Peso("N", null).getResultado());
		assertEquals("SOBRECARGA", new Peso("S", null).getResultado());
		Peso erro = new Peso("E12", null);
		assertEquals("ERRO", erro.getResultado());
		assertEquals("12", erro.getString("erro"));
		assertEquals("DESCONHECIDO", new Peso("abc", null).getResultado());
		// Seven digits are not accepted as a reading; for BalancaDP3005 below, six digits are a
		// PESO and seven are DESCONHECIDO.
		assertEquals("DESCONHECIDO", new Peso("1234567", null).getResultado());
		// With a pattern, group 1 holds kilograms: "001.234" gives 1234 g, and the raw text is
		// kept under bufferOriginal.
		Peso r = new Peso("ST,GS,+001.234kg", "ST,GS,\\+(\\d+\\.\\d+)kg");
		assertEquals(1234, r.getGramas());
		assertEquals("ST,GS,+001.234kg", r.getString("bufferOriginal"));
		// Zero grams still counts as a weight.
		assertTrue(new Peso("00000", null).isPeso());
		assertEquals("I", new Peso("I", null).sinalizacaoEm1Caracter());
	}

	@Test
	void priceAndTotalFormats() {
		BalancaSA110.Peso sa = new BalancaSA110.Peso("980 10739 11");
		assertEquals(980, sa.gramas);
		// Price and total carry two implied decimals: 10739 gives 107.39 and 11 gives 0.11.
		assertEquals(107.39, sa.precoKg);
		assertEquals(0.11, sa.total);
		assertEquals(1250, new BalancaSA110.Peso("PESO: 1.25KG").gramas);
		assertEquals(BalancaSA110.Peso.RESULTADOS.ERRO, new BalancaSA110.Peso("E6").resultado);
		assertEquals(BalancaSA110.Peso.RESULTADOS.INSTAVEL, new BalancaSA110.Peso("I+1478").resultado);
		renrenix.local.mock.Balanca.Peso m = new renrenix.local.mock.Balanca.Peso(" 00100   3500    350");
		assertEquals(100, m.gramas);
		assertEquals(35.0, m.precoKg);
		assertEquals(3.5, m.total);
		// A leading minus gives 0 grams.
		assertEquals(0, new renrenix.local.mock.Balanca.Peso("-00100   3500    350").gramas);
	}

	@Test
	void gramsAndKgFormats() {
		assertEquals(1400, new Prix.Peso("1400 12x").gramas);
		// Prix does not read kilograms with a comma, unlike the MQTT Peso above, which turns "PESO
		// 4,005 kg" into 4005.
		assertEquals(Prix.Peso.RESULTADOS.DESCONHECIDO, new Prix.Peso("4,005 kg").resultado);
		assertEquals(BalancaDP3005.Peso.RESULTADOS.PESO, new BalancaDP3005.Peso("001234").resultado);
		assertEquals(BalancaDP3005.Peso.RESULTADOS.DESCONHECIDO, new BalancaDP3005.Peso("0012345").resultado);
		assertEquals(BalancaDP3005.Peso.RESULTADOS.ERRO, new BalancaDP3005.Peso("Exx").resultado);
	}
}
