/*
 * Checks Command.getParametro on the mock Balanca. The stored property must be spelled exactly
 * "port", though the name passed to getParametro may differ in case; an empty value falls back to
 * the default "COM1", and a name with no default gives null.
 */
package renrenix.local;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import renrenix.local.mock.Balanca;

class CommandTest {

	@Test
	void parametroFallsBackToItsDefault() {
		Properties p = new Properties();
		p.setProperty("PORT", "COM4");
		Command c = new Balanca().setProperties(p);
		assertEquals("COM1", c.getParametro("port"), "a property is read under its exact name only");
		// An empty value counts as unset, so the default still wins.
		p.setProperty("port", "");
		assertEquals("COM1", c.setProperties(p).getParametro("port"));
		p.setProperty("port", "COM4");
		assertEquals("COM4", c.setProperties(p).getParametro("Port"));
		assertNull(c.getParametro("nada"));
	}
}
