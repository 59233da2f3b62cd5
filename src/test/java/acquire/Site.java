/*
 * Starts the server for the game bot tests, links chromedriver into the working folder, and sets
 * the system properties the bots read for the site URLs, the proxy and the command endpoint.
 * executa then runs a bot in the background.
 */
package acquire;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import renrenix.local.Servico;
import renrenix.local.Servidor;

/**
 * The game site stand-in for the game bots, which find chromedriver as "chromedriver" in the
 * working folder (Debian's, linked there) and go through a proxy on this machine.
 */
class Site {
	static Servidor inicia() throws Exception {
		Servidor servidor = Servidor.inicia();
		File driver = new File(Servico.curDir(), "chromedriver");
		// Links only once per folder, since createSymbolicLink fails when an earlier test already
		// made the link.
		if (!Files.isSymbolicLink(driver.toPath()))
			Files.createSymbolicLink(driver.toPath(), Paths.get("/usr/bin/chromedriver"));
		String base = "http://127.0.0.1:" + servidor.porta;
		System.setProperty("renrenix.acquire.url", base + "/sites/acquire/");
		System.setProperty("renrenix.acquire.jogo", base + "/sites/acquire/");
		System.setProperty("renrenix.acquire.site", base + "/sites/acquire/");
		System.setProperty("renrenix.acquire.proxy", "127.0.0.1:" + servidor.porta);
		System.setProperty("renrenix.acquire.cmd", servidor.url("AcquireCmd/"));
		return servidor;
	}

	static void executa(Runnable r) {
		Thread t = new Thread(r);
		// A daemon thread, so a bot that is still running doesn't keep the JVM alive after the
		// tests end.
		t.setDaemon(true);
		t.start();
	}
}
