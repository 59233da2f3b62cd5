/*
 * Writes the properties files, picks a free port, starts WebServer.main on a daemon thread and
 * waits for Servico.webServer to appear. porta is kept for get, which reads a daemon's page from
 * the running agent.
 */
package renrenix.local;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

/**
 * Starts the local agent as its main does, in this JVM (each test class runs in its own), in the
 * working folder, after writing the given properties files there.
 */
public class Agente {
	public static int porta;

	/** arquivos: name, content, name, content... ("mqtt" for mqtt.properties). */
	public static int inicia(String... arquivos) throws Exception {
		File dir = new File(Servico.curDir());
		// Removes properties left by earlier runs, so only the files given here configure daemons.
		for (File f : dir.listFiles((d, n) -> n.endsWith(".properties")))
			f.delete();
		// Entries are read in pairs, so arquivos must have an even length.
		for (int i = 0; i < arquivos.length; i += 2)
			Files.writeString(new File(dir, arquivos[i] + ".properties").toPath(), arquivos[i + 1]);
		// Port 0 lets the OS pick a free port; the socket is then closed so the agent can bind
		// that port.
		try (ServerSocket s = new ServerSocket(0)) {
			porta = s.getLocalPort();
		}
		Thread t = new Thread(() -> {
			try {
				WebServer.main(new String[] { "-port:" + porta });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		// Waits up to 100 times 100 ms, about 10 s; the port is returned even if the agent hasn't
		// started by then.
		for (int i = 0; i < 100 && Servico.webServer == null; i++)
			Thread.sleep(100);
		return porta;
	}

	/** The daemon the agent started for that class. */
	public static Command daemon(String classe) {
		return Servico.daemons.get(classe);
	}

	/**
	 * Sends GET /agente/<classe> to the running agent; the tests read that daemon's log from the
	 * body.
	 */
	public static HttpResponse<String> get(String classe) throws Exception {
		return HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create("http://localhost:" + porta + "/agente/" + classe)).build(),
				HttpResponse.BodyHandlers.ofString());
	}
}
