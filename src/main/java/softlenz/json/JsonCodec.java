/*
 * Turns a single Java value into JSON text, quoting enums and text, and leaves the rest to
 * org.json.
 */
package softlenz.json;

import org.json.JSONObject;

public class JsonCodec {

	/** JSON text of a single value: strings and enums quoted, numbers as they are, null as null. */
	public static String toJson(Object o) {
		if (o == null) return "null";
		if (o instanceof Enum || o instanceof CharSequence) return JSONObject.quote(o.toString());
		return JSONObject.valueToString(o);
	}
}
