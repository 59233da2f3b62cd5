/*
 * Base for named commands: subclasses answer an HTTP request in go, may run background work in
 * runAsDaemon, and declare Parametro entries whose values setProperties fills from a Properties
 * object and the getters read back.
 */
package renrenix.local;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import softlenz.util.Str;

public abstract class Command {
	public String nome;
	public Properties prop = null;
	public Parametro[] parametros = new Parametro[] {};
	public abstract Object go(HttpServletRequest request) throws Exception;
	public void runAsDaemon() throws Exception {
	}
	public Command setProperties(Properties prop) {
		for (Parametro p : getParametros()) {
			String v = prop.getProperty(p.variavel);
			p.setValor(v);
		}
		return this;
	}
	
	public Parametro[] getParametros() {
		return parametros;
	}

	public int getParametroInt(String variavel) {
		String v = getParametro(variavel);
		return Str.strToInt(v);
	}
	public String getParametro(String variavel) {
		for (Parametro p : getParametros()) {
			// Match ignores case; a null or empty value falls back to valorDefault as text, and an
			// undeclared name returns null.
			if (p.variavel.equalsIgnoreCase(variavel)) return p.valor!=null && !p.valor.isEmpty() ? p.valor : p.valorDefault.toString();
		}
		return null;
	}
	public Command setNome(String nome) {
		this.nome = nome;
		return this;
	}
	public String getPropertieName() {
		return nome;
	}
	public String getClasse() {
		return this.getClass().getName();
	}

}
