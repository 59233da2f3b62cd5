/*
 * Mock service whose readings always come from one fixed string. lePeso parses that string into a
 * Peso; go ignores its request and returns the result, and run prints a one-line self-test. Peso
 * turns a reading into a status: the letters I, N or S mark states without weight, and a fixed
 * column layout gives grams, price per kg and total.
 */
package renrenix.local.mock;

import renrenix.local.Parametro;
import renrenix.local.Servico;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

import softlenz.json.JsonCodec;
import softlenz.json.Jsonnable;
import softlenz.util.Str;
import softlenz.util.Util;

public class Balanca extends Servico {

	public static class Peso implements Jsonnable {
		public enum RESULTADOS {
			INSTAVEL, PRATO_ALIVIADO, SOBRECARGA, PESO, DESCONHECIDO
		};

		/**
		 * Built by the no-argument constructor, so resultado stays null and toString yields
		 * "[TIMEOUT]".
		 */
		public final static Peso NAO_LIDO = new Peso();
		public RESULTADOS resultado;
		public int gramas;
		public double precoKg;
		public double total;
		private String buffer = "TIMEOUT";

		public Peso() {
		}

		public Peso(String s) {
			this.buffer = s;
			// Letters are checked in the order I, N, S, so a string containing more than one takes
			// the first.
			if (s.contains("I"))
				resultado = RESULTADOS.INSTAVEL;
			else if (s.contains("N"))
				resultado = RESULTADOS.PRATO_ALIVIADO;
			else if (s.contains("S"))
				resultado = RESULTADOS.SOBRECARGA;
			else if (s.matches("\\s\\d{5}\\s+\\d+\\s+\\d+")) {
				resultado = RESULTADOS.PESO;
				// Fixed columns: for " 00100   3500    350" they give "00100", "  3500" and "
				// 350", that is 100 g with 3500 and 350 divided by 100, provided Str.strToInt
				// accepts the leading spaces.
				gramas = Str.strToInt(s.substring(1, 6));
				precoKg = Util.round2(Str.strToInt(s.substring(7, 13)) / 100.0);
				total = Util.round2(Str.strToInt(s.substring(14)) / 100.0);
			} else if (s.matches(".*\\-\\d{5}\\s+\\d+\\s+\\d+")) {
				resultado = RESULTADOS.PESO;
				gramas = 0;
				precoKg = Util.round2(Str.strToInt(s.substring(7, 13)) / 100.0);
				total = Util.round2(Str.strToInt(s.substring(14)) / 100.0);
			} else
				resultado = RESULTADOS.DESCONHECIDO;
		}

		public String toString() {
			if (resultado == RESULTADOS.DESCONHECIDO)
				return resultado + "[" + buffer + "]";
			if (resultado == RESULTADOS.PESO)
				return gramas + "g x " + Str.money("$", precoKg) + " = " + Str.money("$", total);
			if (resultado == null)
				return "[" + buffer + "]";
			else
				return resultado.toString();
		}

		public String toJson() {
			// resultado is not included in the JSON.
			return "{ " + "\"buffer\":" + JsonCodec.toJson(buffer) + "," + 
						  "\"gramas\":" + JsonCodec.toJson(gramas) + "," + 
						  "\"precoKg\":" + JsonCodec.toJson(precoKg) + "," + 
						  "\"total\":" + JsonCodec.toJson(total)+
					"}";
		}

		public void printJson(PrintWriter writer) {
			writer.print(toJson());
		}

	}


	/**
	 * The port argument is ignored.
	 */
	public Balanca(String porta) {
		this();
	}

	public Balanca() {
		parametros = PARAMETROS;
	}

	/**
	 * Instance initializers run before the constructor body, so parametros receives this array
	 * even though it is declared below.
	 */
	private final Parametro[] PARAMETROS = { new Parametro("port", "Porta", "text", "COM1", true) };

	private synchronized Peso lePeso() {
		String buffer = getPesoAleatorio();
		return new Peso(buffer);
	}

	private String getPesoAleatorio() {
		return " 00100   3500    350";
	}

	public Peso go(HttpServletRequest req) throws Exception {
		Peso result = lePeso();
		System.out.println("leu balança: " + result);
		return result;
	}

	public void run() {
		System.out.print("        testando Balança:" + this.getClass().getName());
		try {
			Peso p = lePeso();
			System.out.println("  OK: " + p.gramas + "g");
		} catch (Exception e) {
			// Only the message is printed; the exception is not rethrown.
			System.out.println("  *** Falhou: " + e.getMessage());
		}
	}

}
