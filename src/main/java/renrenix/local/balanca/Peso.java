/*
 * Turns one raw scale frame into a JSON record. It applies optional regex extraction, adds
 * timestamps, then picks a resultado by the first matching rule, with gramas for weights. The
 * getters read those keys back, and isPeso and sinalizacaoEm1Caracter summarize them.
 */
package renrenix.local.balanca;

import java.util.Date;

import softlenz.json.JSONWrapper;
import softlenz.util.Datetime;
import softlenz.util.RegexMatch;
import softlenz.util.Str;
import softlenz.util.Util;

public class Peso extends JSONWrapper {

	public Peso(String buffer, String regex) {
		buffer = buffer.trim();
		// The regex is used only when it matches the whole trimmed frame; the original is kept
		// under bufferOriginal only if extraction yields text.
		boolean usadoRegex = !Str.isEmptyOrNull(regex) && buffer.matches(regex);
		if (usadoRegex) {
			String lido = RegexMatch.getString(buffer, regex);
			if (!lido.isEmpty()) {
				put("bufferOriginal", buffer);
				buffer = lido;
			}
		}
		put("buffer", buffer);
		Date hr = new Date();
		put("timestamp", hr.getTime() + "");
		put("time", Datetime.toStr_HH_MM_SS(hr));
		// Letter prefixes are tested before the numeric rules, so "E12" is an error, and an empty
		// buffer falls through every rule to DESCONHECIDO.
		if (buffer.startsWith("E")) { // E=Erro
			put("resultado", "ERRO");
			put("erro", buffer.substring(1));
		} else if (buffer.startsWith("I")) { // I=Instavel (vibracoes, etc)
			put("resultado", "INSTAVEL");
		} else if (buffer.startsWith("N")) { // N=Nada (prato aliviado)
			put("resultado", "PRATO_ALIVIADO");
		} else if (buffer.startsWith("S")) { // S=Sobrecarga
			put("resultado", "SOBRECARGA");
		} else if (buffer.matches("\\d+\\.\\d+")) { // 5.6
			double d = RegexMatch.getDouble(buffer, "(\\d+\\.\\d+)");
			put("resultado", "PESO");
			put("gramas", Util.round0(d * 1000));
		} else if (buffer.trim().matches("\\d+") && buffer.length() < 7) { // 1400
			put("resultado", "PESO");
			put("gramas", Str.strToInt(buffer.trim()));
		} else if (buffer.trim().matches("\\d+\\s+\\d+.*")) { // 1400 lixo
			put("resultado", "PESO");
			// Only the digits before the first space count, so "1400 0023" gives 1400 grams.
			put("gramas", Str.strToInt(Str.leftOf(buffer.trim(), " ")));
		} else if (buffer.trim().matches(".*\\s(\\d+,\\d+) kg.*")) { // 4,005 kg
			double d = RegexMatch.getDouble(buffer, ".*\\s(\\d+\\S*\\d) kg.*");
			put("resultado", "PESO");
			put("gramas", Util.round0(d * 1000));
		} else {
			put("resultado", "DESCONHECIDO");
		}
	}

	public long getTimestamp() {
		return getLong("timestamp");
	}

	public boolean hasBuffer() {
		return !Str.isEmptyOrNull(getBuffer());
	}

	public String getBuffer() {
		return getString("buffer");
	}

	public String getResultado() {
		return getString("resultado");
	}

	public int getGramas() {
		return getInt("gramas");
	}

	public String sinalizacaoEm1Caracter() {
		if (getGramas() > 0) {
			return Str.left(getGramas() + "", 1);
		}
		// A positive weight yields its first digit, 1400 gives "1"; otherwise the first letter or
		// digit of the buffer, or "-" when none remain.
		return Str.left(Str.only(getBuffer(), "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789") + "-", 1);
	}

	public boolean isPeso() {
		// A PESO reading of 0 grams still counts.
		if (getGramas() > 0 || getResultado().equals("PESO")) {
			return true;
		}
		return false;
	}

}
