/*
 * Lets an object write its own JSON to a writer.
 */
package softlenz.json;

import java.io.PrintWriter;

/** Something that writes itself as JSON, as LocalServlet answers it. */
public interface Jsonnable {
	void printJson(PrintWriter writer);
}
