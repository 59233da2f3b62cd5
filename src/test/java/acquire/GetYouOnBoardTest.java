/*
 * Drives the GetYouOnBoard bot through the server's game API while the test plays other users in
 * chat. It waits for the bot's game, blocks a user, checks that a listed user is refused, joins
 * and unjoins the waiting list, and fills the list until a game forms. The static servidor is
 * shared by the helpers, which poll the server's state every 200 ms.
 */
package acquire;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import renrenix.local.Servico;
import renrenix.local.Servidor;

/** GetYouOnBoard against the game site stand-in (Chromium, DISPLAY), the test playing the other users. */
class GetYouOnBoardTest {
	static Servidor servidor;

	static String chat(int jogo) throws Exception {
		for (Object g : servidor.jogo("estado", "{}").getJSONArray("jogos"))
			if (((JSONObject) g).getInt("numero") == jogo) return ((JSONObject) g).getJSONArray("chat").toString();
		return "";
	}

	static boolean espera(int jogo, String texto) throws Exception {
		// Polls up to 150 times at 200 ms, about 30 s; the final check gives the answer whether or
		// not the wait timed out.
		for (int i = 0; i < 150 && !chat(jogo).contains(texto); i++)
			Thread.sleep(200);
		return chat(jogo).contains(texto);
	}

	static void diz(String usuario, int jogo, String msg) throws Exception {
		servidor.jogo("chat", new JSONObject().put("usuario", usuario).put("jogo", jogo).put("msg", msg).toString());
	}

	@Test
	void answersJoinAndBlockAndRefusesTheBanned() throws Exception {
		servidor = Site.inicia();
		// Removes blocks left by an earlier run, so the file read later holds only this run's
		// block.
		new File(Servico.curDir(), "blocks.txt").delete();
		// mau is named in mataquem.txt, and the test later expects the bot to refuse mau's JOIN.
		Files.writeString(new File(Servico.curDir(), "mataquem.txt").toPath(), "principal;mau;\n");
		servidor.jogo("senha", "{\"usuario\":\"GetYouOnBoard\",\"senha\":\"CHANGE_ME\"}");
		servidor.jogo("cliente", "{\"usuario\":\"ana\",\"ip\":\"198.51.100.7\"}");
		servidor.jogo("cliente", "{\"usuario\":\"mau\",\"ip\":\"198.51.100.9\"}");
		Site.executa(() -> {
			try {
				new GetYouOnBoard();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		JSONArray jogos = new JSONArray();
		// Waits up to about 30 s for the bot to create its first game, and the bot must be that
		// game's first player.
		for (int i = 0; i < 150 && jogos.isEmpty(); i++) {
			Thread.sleep(200);
			jogos = servidor.jogo("estado", "{}").getJSONArray("jogos");
		}
		int jogo = jogos.getJSONObject(0).getInt("numero");
		assertEquals("GetYouOnBoard", jogos.getJSONObject(0).getJSONArray("jogadores").getJSONObject(0).getString("usuario"));
		assertTrue(espera(jogo, "Say 'JOIN' and I will get you to a board"));

		servidor.jogo("entrar", "{\"usuario\":\"ana\",\"jogo\":" + jogo + "}");
		diz("ana", jogo, "BLOCK mau");
		assertTrue(espera(jogo, "'MAU'"), chat(jogo));
		// Blocks are stored upper-cased, as the blocker, a tab and the blocked user.
		assertTrue(Files.readString(new File(Servico.curDir(), "blocks.txt").toPath()).contains("ANA\tMAU"));

		servidor.jogo("entrar", "{\"usuario\":\"mau\",\"jogo\":" + jogo + "}");
		diz("mau", jogo, "JOIN");
		assertTrue(espera(jogo, "Fuck-off mau"), chat(jogo));

		diz("ana", jogo, "JOIN");
		// Joining puts ana in the waiting list at position 1, under the alias _ana.
		assertTrue(espera(jogo, "1 - '_ana' "), chat(jogo));
		assertTrue(chat(jogo).contains("User '_ana' was created"));
		// the alias account was made with the password the bot derives from its name
		assertNotNull(servidor.espera(r -> r.getString("path").equals("/jogo/senha")
				&& r.getString("body").equals("{\"usuario\":\"_ana\",\"senha\":\"X2FuYW5h\"}"), 0));

		// the bot leaves after each join and waits in a new game
		jogo = novo(jogo);
		servidor.jogo("cliente", "{\"usuario\":\"bia\",\"ip\":\"198.51.100.8\"}");
		servidor.jogo("entrar", "{\"usuario\":\"bia\",\"jogo\":" + jogo + "}");
		diz("bia", jogo, "BLOCK ana");
		diz("bia", jogo, "JOIN");
		// The list entry for _ana carries bia's block of ana.
		assertTrue(espera(jogo, "1 - '_ana' BIA blocked ANA"), chat(jogo));
		jogo = novo(jogo);
		servidor.jogo("entrar", "{\"usuario\":\"bia\",\"jogo\":" + jogo + "}");
		diz("bia", jogo, "UNJOIN");
		assertTrue(espera(jogo, "User '_bia' is out of the waiting list."), chat(jogo));

		// the fourth player makes a game, and its players leave the waiting list
		for (String u : new String[] { "cid", "dan", "eve", "fay" }) {
			// Each user gets a distinct client address derived from its initial letter.
			servidor.jogo("cliente", "{\"usuario\":\"" + u + "\",\"ip\":\"198.51.100." + (u.charAt(0) - 'a' + 20) + "\"}");
			servidor.jogo("entrar", "{\"usuario\":\"" + u + "\",\"jogo\":" + jogo + "}");
			diz(u, jogo, "JOIN");
			assertTrue(espera(jogo, " - '_" + u + "' "), chat(jogo));
			// Every join but the last moves the bot to a new game, so the next user must be sent
			// there.
			if (!u.equals("fay"))
				jogo = novo(jogo);
		}
		// _fay is expected first in the list, so the four users who joined before it must have
		// left the list.
		assertTrue(espera(jogo, "1 - '_fay' "), chat(jogo));
	}

	static int novo(int jogo) throws Exception {
		// Takes the last listed game as the newest and waits up to about 30 s for one numbered
		// above jogo. On timeout the old number comes back, and the next wait fails.
		for (int i = 0; i < 150; i++) {
			JSONArray jogos = servidor.jogo("estado", "{}").getJSONArray("jogos");
			int n = jogos.getJSONObject(jogos.length() - 1).getInt("numero");
			if (n > jogo) return n;
			Thread.sleep(200);
		}
		return jogo;
	}
}
