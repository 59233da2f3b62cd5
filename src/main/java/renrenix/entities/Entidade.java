/*
 * Base for records parsed from the server's properties text. Subclasses add getters over the
 * shared Properties, and the typed getters all go through getString, so a missing field reads as
 * "".
 */
package renrenix.entities;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.Properties;

import softlenz.util.Datetime;
import softlenz.util.Str;

/**
 * A record the server sends as "OK\n" followed by its fields in properties form; a missing field
 * reads as "", 0 or null.
 */
public abstract class Entidade {
	protected final Properties p = new Properties();

	public Entidade fromProperties(String texto) {
		try {
			// load adds to what is already there, so a second call merges, and any repeated key
			// takes the later value. The leading "OK" line loads as a key with an empty value.
			p.load(new StringReader(texto));
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	public String getString(String campo) {
		return p.getProperty(campo, "");
	}

	public int getInt(String campo) {
		return Str.strToInt(getString(campo));
	}

	public double getDouble(String campo) {
		return Str.strToDouble(getString(campo));
	}

	/** From epoch milliseconds or "yyyy-MM-dd HH:mm:ss"; null when missing. */
	public Date getDate(String campo) {
		String s = getString(campo).trim();
		// At least nine digits are read as epoch milliseconds; shorter numbers go to the pattern
		// parse, which answers null when the text does not fit.
		if (s.matches("\\d{9,}")) return new Date(Long.parseLong(s));
		return s.isEmpty() ? null : Datetime.toDate_YYYY_MM_DD_HH_MM_SS(s);
	}
}
