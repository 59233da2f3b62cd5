/*
 * Plain holder that describes one Command setting; Servico.save writes its name and default.
 */
package renrenix.local;

/**
 * One setting of a Command: its property name (variavel), a description for the operator, its
 * input type, the default used when the property is missing or empty, and whether it is required.
 */
public class Parametro {
	public String variavel;
	public String descricao;
	public String tipo;
	public Object valorDefault;
	public boolean obrigatorio;
	/**
	 * Not set by the constructor, only through setValor.
	 */
	public String valor;

	public Parametro(String variavel, String descricao, String tipo, Object valorDefault, boolean obrigatorio) {
		this.variavel = variavel;
		this.descricao = descricao;
		this.tipo = tipo;
		this.valorDefault = valorDefault;
		this.obrigatorio = obrigatorio;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}
}
