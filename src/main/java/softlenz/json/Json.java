/*
 * Builds a JSON object field by field and writes it out for Jsonnable callers.
 */
package softlenz.json;

import java.io.PrintWriter;

import org.json.JSONObject;

/** A JSON object built field by field. */
public class Json implements Jsonnable {
	private final JSONObject o = new JSONObject();

	public Json set(String key, Object value) {
		// Unlike JSONWrapper.put, null is kept as JSON null and the key stays.
		o.put(key, value == null ? JSONObject.NULL : value);
		return this;
	}

	public void printJson(PrintWriter writer) {
		writer.print(o.toString());
	}

	public String toString() {
		return o.toString();
	}
}
