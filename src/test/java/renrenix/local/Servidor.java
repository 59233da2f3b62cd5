/*
 * Starts a Python HTTP server on a free port with its own data folder, and gives tests ways to
 * drive and observe it. inicia asks for port 0 and learns the chosen port from the first output
 * line, "porta=<n>". url builds method addresses from that port; fila drops queue files into the
 * data folder; jogo posts to game actions; requisicoes fetches the server's log of received
 * requests, which espera polls with predicates built by req.
 */
package renrenix.local;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/** The server stand-in (stubs/servidor.py), started for one test class with a data folder of its own. */
public class Servidor {
	public final File dir;
	public final int porta;

	private Servidor(File dir, int porta) {
		this.dir = dir;
		this.porta = porta;
	}

	public static Servidor inicia() throws Exception {
		// Made absolute before being handed to the process, so the process and fila name the same
		// folder.
		File dir = new File(Servico.curDir(), "servidor-" + System.nanoTime()).getAbsoluteFile();
		File script = new File(System.getProperty("basedir", "../.."), "stubs/servidor.py");
		// Port 0 leaves the choice of port to the script, which reports it on its first line.
		Process p = new ProcessBuilder("python3", script.getPath(), "--port", "0", "--dir", dir.getPath())
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		String linha = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		// The line must begin with "porta=": "porta=41234" gives 41234. If the process ends
		// without printing, readLine returns null and substring throws.
		return new Servidor(dir, Integer.parseInt(linha.substring("porta=".length())));
	}

	/** The URL of a server method, e.g. "LocalAgentCmd/download?emp=1". */
	public String url(String cmdMetodo) {
		// Prefixes the port and the "/rest/renrenix.cmds." path, so "LocalAgentCmd/download?emp=1"
		// is appended after that package prefix.
		return "http://127.0.0.1:" + porta + "/rest/renrenix.cmds." + cmdMetodo;
	}

	/** Queues an item (properties text) for a polling method, e.g. "LocalAgentCmd.download". */
	public File fila(String fila, String nome, String texto) throws Exception {
		// Items land at dir/fila/<fila>/<nome>; the parent folders are created so the first item
		// in a new queue can be written.
		File f = new File(dir, "fila/" + fila + "/" + nome);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), texto);
		return f;
	}

	/**
	 * Each call fetches the whole log again, so espera rescans from the oldest request every time.
	 */
	public JSONArray requisicoes() throws Exception {
		return new JSONArray(HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + porta + "/_requisicoes")).build(),
				HttpResponse.BodyHandlers.ofString()).body());
	}

	/** An action of the game site stand-in (POST /jogo/<acao>), e.g. jogo("cliente", "{\"usuario\":\"ana\",\"ip\":\"198.51.100.7\"}"). */
	public JSONObject jogo(String acao, String json) throws Exception {
		return new JSONObject(HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + porta + "/jogo/" + acao)).POST(HttpRequest.BodyPublishers.ofString(json)).build(),
				HttpResponse.BodyHandlers.ofString()).body());
	}

	/** The first recorded request that passes, waiting up to "segundos"; null if none came. */
	public JSONObject espera(Predicate<JSONObject> p, int segundos) throws Exception {
		long fim = System.currentTimeMillis() + segundos * 1000L;
		do {
			for (Object o : requisicoes())
				if (p.test((JSONObject) o)) return (JSONObject) o;
			Thread.sleep(200);
		} while (System.currentTimeMillis() < fim);
		return null;
	}

	/** A predicate on a request's path ending and one of its parameters. */
	public static Predicate<JSONObject> req(String fimDoCaminho, String param, String valor) {
		// With param null only the path ending counts and valor is ignored. Otherwise the
		// parameter must be present with exactly that value; optString's null default makes a
		// missing parameter fail the equals instead of throwing.
		return r -> r.getString("path").endsWith(fimDoCaminho)
				&& (param == null || valor.equals(r.getJSONObject("params").optString(param, null)));
	}
}
