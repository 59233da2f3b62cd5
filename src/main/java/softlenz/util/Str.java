/*
 * Small null-tolerant string helpers for slicing around separators, filtering characters, padding,
 * and reading and formatting numbers in both the Brazilian and the dotted style. The methods are
 * independent of each other. The number readers return 0 instead of throwing, which RegexMatch
 * relies on.
 */
package softlenz.util;

import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * String helpers. Every method tolerates null input and never throws on missing separators.
 */
public class Str {

	public static boolean isEmptyOrNull(String s) {
		// Text made only of blanks also counts as empty.
		return s == null || s.trim().isEmpty();
	}

	/** The text between the first "ini" and the next "fim" after it; "" when either is absent. */
	public static String between(String s, String ini, String fim) {
		if (s == null) return "";
		int i = s.indexOf(ini);
		if (i < 0) return "";
		i += ini.length();
		// The search for fim starts where ini ends, so between("a[b]c", "[", "]") gives "b" and a
		// fim inside ini is never taken.
		int j = s.indexOf(fim, i);
		return j < 0 ? "" : s.substring(i, j);
	}

	/** 2.0 gives "2", 2.5 gives "2.5". */
	public static String doubleNoDecimalsIf0(double d) {
		// rint equals d only for whole values such as 2.0; the long cast then drops the ".0".
		if (d == Math.rint(d)) return String.valueOf((long) d);
		return String.valueOf(d);
	}

	public static String left(String s, int n) {
		if (s == null) return "";
		return s.length() <= n ? s : s.substring(0, n);
	}

	public static String right(String s, int n) {
		if (s == null) return "";
		return s.length() <= n ? s : s.substring(s.length() - n);
	}

	/** Text before the first separator; the whole text when it is absent. */
	public static String leftOf(String s, String sep) {
		if (s == null) return "";
		int i = s.indexOf(sep);
		return i < 0 ? s : s.substring(0, i);
	}

	/** Text after the first separator; "" when it is absent. */
	public static String rightOf(String s, String sep) {
		if (s == null) return "";
		int i = s.indexOf(sep);
		return i < 0 ? "" : s.substring(i + sep.length());
	}

	/** Text after the last separator; the whole text when it is absent. */
	public static String rightOfLast(String s, String sep) {
		if (s == null) return "";
		int i = s.lastIndexOf(sep);
		return i < 0 ? s : s.substring(i + sep.length());
	}

	public static String money(String symbol, double v) {
		// pt-BR groups thousands with dots and uses a decimal comma, so money("R$", 1234.5) gives
		// "R$ 1.234,50".
		NumberFormat nf = NumberFormat.getNumberInstance(new Locale("pt", "BR"));
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		return symbol + " " + nf.format(v);
	}

	public static String noAccent(String s) {
		if (s == null) return "";
		// NFD splits an accented letter into its base letter and combining marks, and the regex
		// then removes the marks, so "ação" becomes "acao".
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	/** Keeps only the characters found in "allowed". */
	public static String only(String s, String allowed) {
		if (s == null) return "";
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
			if (allowed.indexOf(c) >= 0) sb.append(c);
		return sb.toString();
	}

	public static String onlyDigits(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	public static String onlyLetters(String s) {
		// \p{L} keeps letters of any script, accented ones included.
		return s == null ? "" : s.replaceAll("[^\\p{L}]", "");
	}

	public static String onlyLettersAndNumbers(String s) {
		return s == null ? "" : s.replaceAll("[^\\p{L}0-9]", "");
	}

	/** "s" repeated n times. */
	public static String repl(String s, int n) {
		return n <= 0 ? "" : s.repeat(n);
	}

	/** Left-pads with zeros up to n characters. */
	public static String str0(String s, int n) {
		if (s == null) s = "";
		while (s.length() < n) s = "0" + s;
		return s;
	}

	public static String str0(int i, int n) {
		return str0(String.valueOf(i), n);
	}

	/** Accepts "1.5" and "1,5"; 0 when the text is not a number. */
	public static double strToDouble(String s) {
		if (s == null) return 0;
		s = s.trim();
		// A comma marks the Brazilian style: dots are taken as thousand separators and dropped,
		// then the comma becomes the decimal point, so "1.234,5" is read as 1234.5.
		if (s.contains(",")) s = s.replace(".", "").replace(',', '.');
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Surrounding blanks are ignored; 0 when the text is not a whole number. */
	public static int strToInt(String s) {
		if (s == null) return 0;
		try {
			// Decimal text such as "12.0" and values beyond the int range fail to parse and give
			// 0.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Trims and folds every run of white space (tabs and line breaks included) into one space. */
	public static String trimTudo(String s) {
		if (s == null) return "";
		return s.replaceAll("\\s+", " ").trim();
	}

	/** The first word. */
	public static String firstToken(String s) {
		if (s == null) return "";
		s = s.trim();
		// Only a space ends the word, and after the trim there is no leading space to find.
		int i = s.indexOf(' ');
		return i < 0 ? s : s.substring(0, i);
	}
}
