/*
 * Read-only view of a sale's items for production printing, with typed getters for the first item
 * and get for suffixed fields.
 */
package renrenix.entities;

import java.util.Date;

import org.json.JSONObject;

/**
 * The items of a sale to print in production. The first item's fields have plain names (itm,
 * itm_desc, itm_qtd...), the next ones the suffixes _1, _2...
 */
public class VendaItem extends Entidade {

	/**
	 * Reads any field by name, which the fixed getters don't cover, such as "itm_desc_1" for the
	 * second item.
	 */
	public String get(String campo) {
		return getString(campo);
	}

	public int getEmp() {
		return getInt("emp");
	}

	public int getVd() {
		return getInt("vd");
	}

	public int getItm() {
		return getInt("itm");
	}

	public double getQtd() {
		return getDouble("itm_qtd");
	}

	public Date getHrLancamento() {
		return getDate("itm_hrlancamento");
	}

	public int getVdOrig() {
		return getInt("vd_orig");
	}

	public int getVdDest() {
		return getInt("vd_dest");
	}

	public boolean isClienteLancou() {
		// Only "true", in any case, counts as true; a missing field is false.
		return Boolean.parseBoolean(getString("itm_clientelancou").trim());
	}

	public String toJson() {
		// Properties hold only text, so every value comes out as a JSON string.
		return new JSONObject(p).toString();
	}
}
