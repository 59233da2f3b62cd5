/*
 * Keeps a ranking of user names with a net value as JSON objects, re-sorted ascending by net after
 * every add, and renders it as a JSON array text.
 */
package acquire;

import java.util.ArrayList;
import java.util.Comparator;

import softlenz.json.JSONWrapper;

public class Ranking implements Comparator<JSONWrapper>{
	public ArrayList<JSONWrapper> list = new ArrayList<>();

	@Override
	public int compare(JSONWrapper j1, JSONWrapper j2) {
		return j1.getInt("net") - j2.getInt("net");
	}
	
	public void add(String usuario, int net) {
		JSONWrapper j = new JSONWrapper();
		j.put("usuario", usuario);
		j.put("net", net);
		list.add(j);
		// Sorting with this comparator puts lower net first: nets 7 then 3 end as [3, 7].
		list.sort(this);
	}

	public JSONWrapper[] toArray() {
		return list.toArray(new JSONWrapper[list.size()]);
	}
	
	public String toString() {
		String result = "[";
		String delim = "";
		for (JSONWrapper j : list) {
			result += delim+j.toString();
			delim = ",";
		}
		result += "]";
		return result;
	}
}
