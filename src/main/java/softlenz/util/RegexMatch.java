/*
 * Runs the regex once at construction and keeps the matcher, so every read reports the same first
 * match. Group numbers are shifted by one, absent groups read as an empty string, and the numeric
 * reads turn unreadable text into 0 through Str.
 */
package softlenz.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The groups of the first match of a regex in a text. get(i) reads group i+1; getToken and its
 * typed forms read the groups one after the other.
 */
public class RegexMatch {
	private final Matcher m;
	private final boolean matched;
	/**
	 * Index of the group the next getToken reads; it only grows and is never reset.
	 */
	private int next = 0;

	public RegexMatch(String text, String regex) {
		// DOTALL lets . cross line breaks; a null text is searched as an empty one.
		m = Pattern.compile(regex, Pattern.DOTALL).matcher(text == null ? "" : text);
		matched = m.find();
	}

	public boolean matched() {
		return matched;
	}

	/** Group i+1 (0 is the first group); "" when absent. */
	public String get(int i) {
		// Covers no match and an index past the last group; the null check below covers a group
		// that took no part in the match.
		if (!matched || i + 1 > m.groupCount()) return "";
		String s = m.group(i + 1);
		return s == null ? "" : s;
	}

	public String getToken() {
		// Example: for 12,50 x3 and the regex ([\d,]+) x(\d+), getDoubleToken gives 12.5 and then
		// getIntToken gives 3.
		return get(next++);
	}

	public int getIntToken() {
		return Str.strToInt(getToken());
	}

	public double getDoubleToken() {
		return Str.strToDouble(getToken());
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("RegexMatch " + matched);
		for (int i = 0; matched && i < m.groupCount(); i++)
			sb.append(" [").append(get(i)).append("]");
		return sb.toString();
	}

	/** The first group, "" when it doesn't match. */
	public static String getString(String text, String regex) {
		return new RegexMatch(text, regex).get(0);
	}

	public static int getInt(String text, String regex) {
		return Str.strToInt(getString(text, regex));
	}

	/** The first group as a number; "4,005" is read with its decimal comma. */
	public static double getDouble(String text, String regex) {
		return Str.strToDouble(getString(text, regex));
	}
}
