/*
 * Wraps an org.json JSONObject and maps Java values into it on put. Its getters convert loosely
 * and return "", 0, false or null instead of throwing. The wrapper can share its JSONObject with
 * other wrappers, so a change made through one shows in all of them.
 */
package softlenz.json;

import java.io.PrintWriter;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONString;

import softlenz.util.Datetime;
import softlenz.util.Str;

/**
 * A JSON object (org.json) with lenient getters: a missing key reads as "", 0, false or null
 * instead of throwing. Dates are stored as epoch milliseconds.
 */
public class JSONWrapper implements Jsonnable, JSONString {
	public JSONObject jsonObject;

	public JSONWrapper() {
		jsonObject = new JSONObject();
	}

	/** From JSON text, a JSONObject (shared, not copied) or another wrapper's object. */
	public JSONWrapper(Object o) {
		// Any other value is parsed as JSON text, and text that isn't a JSON object throws.
		if (o instanceof JSONWrapper) jsonObject = ((JSONWrapper) o).jsonObject;
		else if (o instanceof JSONObject) jsonObject = (JSONObject) o;
		else jsonObject = new JSONObject(o.toString());
	}

	public JSONWrapper put(String key, Object value) {
		// A null value removes the key rather than storing JSON null.
		if (value == null) jsonObject.remove(key);
		else if (value instanceof Date) jsonObject.put(key, ((Date) value).getTime());
		else if (value instanceof JSONWrapper[]) {
			JSONArray a = new JSONArray();
			// Only each wrapper's inner object is stored, not the wrapper.
			for (JSONWrapper j : (JSONWrapper[]) value) a.put(j.jsonObject);
			jsonObject.put(key, a);
		} else if (value instanceof JSONWrapper || value instanceof JSONArray || value instanceof JSONObject
				|| value instanceof Number || value instanceof Boolean || value instanceof String)
			jsonObject.put(key, value);
		else jsonObject.put(key, value.toString());
		return this;
	}

	public JSONWrapper putAll(JSONWrapper j) {
		for (String k : j.jsonObject.keySet()) jsonObject.put(k, j.jsonObject.get(k));
		return this;
	}

	public JSONWrapper remove(String key) {
		jsonObject.remove(key);
		return this;
	}

	public boolean has(String key) {
		return jsonObject.has(key);
	}

	public boolean isEmpty() {
		return jsonObject.isEmpty();
	}

	public String getString(String key) {
		Object o = jsonObject.opt(key);
		// JSON null reads as "", the same as a missing key.
		return o == null || o == JSONObject.NULL ? "" : o.toString();
	}

	public int getInt(String key) {
		// The value is truncated toward zero: 3.9 gives 3.
		return (int) getDouble(key);
	}

	public long getLong(String key) {
		Object o = jsonObject.opt(key);
		if (o instanceof Number) return ((Number) o).longValue();
		try {
			// Text is parsed as a long first, so long digit strings keep precision a double would
			// lose. Only when that fails does "12.7" go through getDouble and give 12.
			return Long.parseLong(getString(key).trim());
		} catch (NumberFormatException e) {
			return (long) getDouble(key);
		}
	}

	public double getDouble(String key) {
		Object o = jsonObject.opt(key);
		if (o instanceof Number) return ((Number) o).doubleValue();
		return Str.strToDouble(getString(key));
	}

	/** true for a boolean true or the text "true". */
	public boolean getBoolean(String key) {
		return jsonObject.optBoolean(key, false);
	}

	/** From epoch milliseconds or a "yyyy-MM-dd[ HH:mm:ss]" text; null when missing. */
	public Date getDate(String key) {
		Object o = jsonObject.opt(key);
		if (o == null || o == JSONObject.NULL) return null;
		if (o instanceof Number) return new Date(((Number) o).longValue());
		String s = o.toString().trim();
		// At least nine digits are read as epoch milliseconds, as in Entidade.getDate.
		if (s.matches("\\d{9,}")) return new Date(Long.parseLong(s));
		// A 10-character date gets midnight added; longer text is cut to 19 characters with 'T'
		// turned into a space, so fractions and zone suffixes are dropped and the time is read in
		// the thread's zone.
		Date d = Datetime.toDate_YYYY_MM_DD_HH_MM_SS(s.length() == 10 ? s + " 00:00:00" : Str.left(s, 19).replace('T', ' '));
		return d;
	}

	public JSONArray getJSONArray(String key) {
		return jsonObject.optJSONArray(key);
	}

	/** The stored wrapper itself, or a wrapper sharing a stored object; null when missing. */
	public JSONWrapper getJSONWrapper(String key) {
		Object o = jsonObject.opt(key);
		if (o instanceof JSONWrapper) return (JSONWrapper) o;
		// The new wrapper shares the stored object, so changes made through it land in this one.
		if (o instanceof JSONObject) return new JSONWrapper(o);
		return null;
	}

	public String toJSONString() {
		return jsonObject.toString();
	}

	public String toString() {
		return jsonObject.toString();
	}

	public String toString(int indent) {
		return jsonObject.toString(indent);
	}

	public void printJson(PrintWriter writer) {
		writer.print(toString());
	}
}
