/*
 * Checks that BobX keeps retrying its login. The server is first given a password the bot doesn't
 * use and then the right one, and the test polls the server's state until the bot shows as online
 * from this machine.
 */
package acquire;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import renrenix.local.Servidor;

/** BobX against the game site stand-in (Chromium, DISPLAY). */
class BobXTest {

	@Test
	void logsInRetryingAfterAWrongPassword() throws Exception {
		Servidor servidor = Site.inicia();
		servidor.jogo("senha", "{\"usuario\":\"BobX\",\"senha\":\"outra\"}");
		Site.executa(() -> {
			try {
				new BobX();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// the site refuses the password and the bot tries again
		for (int i = 0; i < 100 && servidor.requisicoes().toList().stream().filter(r -> r.toString().contains("/jogo/login")).count() < 2; i++)
			Thread.sleep(200);
		// After two login attempts the bot must still be offline.
		assertNull(servidor.jogo("estado", "{}").getJSONObject("online").opt("BobX"));
		servidor.jogo("senha", "{\"usuario\":\"BobX\",\"senha\":\"CHANGE_ME\"}");
		// Gives the bot up to about 20 s more to log in with the password it now gets accepted.
		for (int i = 0; i < 100 && servidor.jogo("estado", "{}").getJSONObject("online").opt("BobX") == null; i++)
			Thread.sleep(200);
		assertEquals("127.0.0.1", servidor.jogo("estado", "{}").getJSONObject("online").getString("BobX"));
	}
}
