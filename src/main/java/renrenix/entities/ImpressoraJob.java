/*
 * Read-only view of a print job record; every getter reads one field through Entidade.
 */
package renrenix.entities;

/** A print job: ijb (its number), imp (printer), usr, vd, desc and conteudo (the bytes in Base64). */
public class ImpressoraJob extends Entidade {

	public String getConteudo() {
		return getString("conteudo");
	}

	public String getDesc() {
		return getString("desc");
	}

	public int getIjb() {
		return getInt("ijb");
	}

	public String getImp() {
		return getString("imp");
	}

	public String getUsr() {
		return getString("usr");
	}

	public String getVd() {
		return getString("vd");
	}
}
