package renrenix.local;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import renrenix.local.mock.Balanca;
import softlenz.json.JSONWrapper;
import softlenz.util.Str;

class CommandTest {

	@Test
	void parametroFallsBackToItsDefault() {
		Properties p = new Properties();
		p.setProperty("PORT", "COM4");
		Command c = new Balanca().setProperties(p);
		assertEquals("COM1", c.getParametro("port"), "a property is read under its exact name only");
		p.setProperty("port", "");
		assertEquals("COM1", c.setProperties(p).getParametro("port"));
		p.setProperty("port", "COM4");
		assertEquals("COM4", c.setProperties(p).getParametro("Port"));
		assertNull(c.getParametro("nada"));
	}

	@Test
	void strToIntToleratesBlanksAndGarbage() {
		assertEquals(3500, Str.strToInt(" 3500"));
		assertEquals(0, Str.strToInt("x"));
		assertEquals(0, Str.strToInt(null));
	}

	@Test
	void jsonWrapperReadsMissingKeysAsEmpty() {
		JSONWrapper j = new JSONWrapper("{\"n\":\"12\",\"t\":\"texto\"}");
		assertEquals("", j.getString("nada"));
		assertEquals(0, j.getInt("nada"));
		assertEquals(12, j.getInt("n"));
		assertFalse(j.getBoolean("nada"));
		assertNull(j.getDate("nada"));
		JSONWrapper filho = new JSONWrapper().put("a", 1);
		j.put("filho", filho);
		assertSame(filho, j.getJSONWrapper("filho"));
		assertEquals(1, new JSONWrapper(j.toString()).getJSONWrapper("filho").getInt("a"));
	}
}
