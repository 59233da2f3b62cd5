/*
 * Returns Servico.webServer's ping state for the agent's ping request.
 */
package renrenix.local;

import javax.servlet.http.HttpServletRequest;

import softlenz.json.JSONWrapper;

/** The agent's ping URL: answers the running agent's state. */
public class Ping extends Command {

	@Override
	public JSONWrapper go(HttpServletRequest request) throws Exception {
		// webServer is set by Servico.startDaemons, so this answers only after that has run.
		return Servico.webServer.getPing();
	}
}
