/*
 * Sets up two games with score sheets on the server, runs Gossiper's main on a daemon thread, and
 * checks what it sends. Each expectation is a wait on the server's request log with its own
 * timeout, so the checks follow the order in which the bot must act. A second test checks
 * Ranking's order on its own.
 */
package acquire;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import renrenix.local.Servidor;

/**
 * Gossiper against the game site, backend and S3 stand-ins (Chromium, DISPLAY): it records the
 * lobby's users, watches two games, and when every player of one has left it takes the quit,
 * stores the stamped score sheet, posts the game and the player's report and tells the lobby.
 */
class GossiperTest {
	static Servidor servidor;

	static void jogo(String acao, String json) throws Exception {
		servidor.jogo(acao, json);
	}

	@Test
	void recordsUsersWatchesGamesAndReportsAQuit() throws Exception {
		servidor = Site.inicia();
		// Makes the json/AcquireCmd.<method> folders under the server's dir for the four backend
		// calls the bot makes.
		for (String m : new String[] { "setUsuarios", "setGames", "todosJogos", "report" })
			new File(servidor.dir, "json/AcquireCmd." + m).mkdirs();
		// Points the S3 client at the local server with a fixed bucket and test credentials, all
		// given as system properties.
		System.setProperty("renrenix.s3.endpoint", "http://127.0.0.1:" + servidor.porta);
		System.setProperty("renrenix.s3.bucket", "imagens");
		System.setProperty("aws.accessKeyId", "teste");
		System.setProperty("aws.secretKey", "teste");
		jogo("senha", "{\"usuario\":\"WatcherBot\",\"senha\":\"CHANGE_ME\"}");
		String[][] gente = { { "ana", "198.51.100.1" }, { "bob", "198.51.100.2" }, { "cid", "198.51.100.3" }, { "dan", "198.51.100.4" },
				{ "eve", "198.51.100.5" }, { "flo", "198.51.100.6" } };
		for (String[] g : gente)
			jogo("cliente", "{\"usuario\":\"" + g[0] + "\",\"ip\":\"" + g[1] + "\"}");
		int a = servidor.jogo("criar", "{\"usuario\":\"ana\",\"max\":3}").getInt("jogo");
		jogo("entrar", "{\"usuario\":\"bob\",\"jogo\":" + a + "}");
		jogo("entrar", "{\"usuario\":\"cid\",\"jogo\":" + a + "}");
		// Each player row holds a name and two amounts; cadeias lists the seven chain sizes, which
		// sum to 30 here.
		jogo("placar", "{\"jogo\":" + a + ",\"placar\":{\"vez\":\"bob\",\"jogadores\":[[\"ana\",6000,9000],[\"bob\",5000,7000],[\"cid\",4000,5000]],"
				+ "\"cadeias\":[15,10,5,0,0,0,0]}}");
		int b = servidor.jogo("criar", "{\"usuario\":\"dan\",\"max\":2}").getInt("jogo");
		jogo("entrar", "{\"usuario\":\"eve\",\"jogo\":" + b + "}");
		jogo("placar", "{\"jogo\":" + b + ",\"placar\":{\"vez\":\"eve\",\"jogadores\":[[\"dan\",6000,6500],[\"eve\",6000,6000]],"
				+ "\"cadeias\":[3,2,0,0,0,0,0]}}");
		Site.executa(() -> {
			try {
				Gossiper.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});

		// setUsuarios must arrive within 60 s and carry every client together with its IP.
		JSONObject usuarios = servidor.espera(Servidor.req("AcquireCmd/setUsuarios", null, null), 60);
		assertNotNull(usuarios);
		JSONArray uu = new JSONArray(usuarios.getString("body"));
		assertTrue(uu.toString().contains("\"usuario\":\"flo\"") && uu.toString().contains("\"ip\":\"198.51.100.6\""), uu.toString());
		assertNotNull(servidor.espera(r -> r.getString("path").equals("/jogo/assistir") && r.getString("body").contains("\"jogo\":" + a), 60));
		assertNotNull(servidor.espera(r -> r.getString("path").equals("/jogo/assistir") && r.getString("body").contains("\"jogo\":" + b), 60));

		// All three players leaving game a is what starts the quit handling.
		for (String u : new String[] { "ana", "bob", "cid" })
			jogo("sair", "{\"usuario\":\"" + u + "\",\"jogo\":" + a + "}");
		JSONObject jogos = servidor.espera(r -> r.getString("path").endsWith("AcquireCmd/setGames") && r.getString("body").contains("QUIT_AS_2nd"), 300);
		assertNotNull(jogos, "the quit is judged a minute after it is seen and saved once everybody has left");
		JSONObject jG = new JSONArray(jogos.getString("body")).getJSONObject(0);
		assertEquals("bob", jG.getString("quitter"));
		// 30 tiles is the sum of game a's chain sizes, 15 + 10 + 5.
		assertEquals(30, jG.getInt("tiles"));
		String foto = jG.getString("foto");
		// The image name holds the game number, the player count (3p), the quitter and the quit
		// type, under a dated cloud/ path in the bucket.
		assertTrue(foto.matches("http://127\\.0\\.0\\.1:\\d+/imagens/cloud/\\d{4}/\\d\\d/\\d\\d\\.\\d\\d-\\d\\d\\.g" + a + "\\.3p\\.bob\\.QUIT_AS_2nd\\.png"), foto);
		// The S3 upload lands as a file under the server's s3/<bucket> folder; a size over 1000
		// bytes shows that an image was actually written.
		File png = new File(servidor.dir, "s3/imagens/" + foto.substring(foto.indexOf("cloud/")));
		assertTrue(png.length() > 1000);
		assertNotNull(servidor.espera(r -> r.getString("path").endsWith("AcquireCmd/report") && r.getString("body").startsWith("bob\n"), 120));
		// The lobby message must quote the same image URL.
		assertNotNull(servidor.espera(r -> r.getString("path").equals("/jogo/chat") && r.getString("body").contains("[bob] quit registered: " + foto), 30));
	}

	@Test
	void rankingOrdersByNetAscending() {
		Ranking r = new Ranking();
		r.add("ana", 9000);
		r.add("bob", 7000);
		r.add("cid", 11000);
		// Sorted ascending by the added value: bob 7000, ana 9000, cid 11000.
		assertEquals("bob", r.toArray()[0].getString("usuario"));
		assertEquals("cid", r.toArray()[2].getString("usuario"));
		assertTrue(r.toString().startsWith("[{") && r.toString().indexOf("bob") < r.toString().indexOf("ana"));
	}
}
