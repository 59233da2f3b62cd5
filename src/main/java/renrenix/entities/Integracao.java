/*
 * Read-only view of an integration file record; each getter reads one "itg" field.
 */
package renrenix.entities;

/** A file exchanged with the server: itg (its number), itg_tipo, itg_filename, itg_id, itg_dados. */
public class Integracao extends Entidade {

	/**
	 * Narrows the return type so that a call can be chained straight into Integracao getters.
	 */
	@Override
	public Integracao fromProperties(String texto) {
		super.fromProperties(texto);
		return this;
	}

	public String getDados() {
		return getString("itg_dados");
	}

	public String getFilename() {
		return getString("itg_filename");
	}

	public String getId() {
		return getString("itg_id");
	}

	public String getTipo() {
		return getString("itg_tipo");
	}

	public String getItg() {
		return getString("itg");
	}
}
