/*
 * Starts one server and one agent for the whole class. The agent runs a TrocaArquivos daemon on an
 * upload folder and a download folder, and an NFSync daemon on an nf folder. Each test then waits
 * on the server's request log, or on the folders, for what the daemons do. All tests share the
 * files and queued items made in inicia, so their order doesn't matter but their timeouts do.
 */
package renrenix.local;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import softlenz.util.Datetime;

/** The agent's file jobs against the server stand-in: LogUploader, TrocaArquivos and NFSync. */
class ArquivosTest {
	static Servidor servidor;
	static File up, down, nf;
	/**
	 * Folder names for today's and yesterday's NF files on the server.
	 */
	static String hoje = Datetime.toStr_YYYY_MM_DD(new Date());
	static String ontem = Datetime.toStr_YYYY_MM_DD(Datetime.getYesterday());

	@BeforeAll
	static void inicia() throws Exception {
		servidor = Servidor.inicia();
		System.setProperty("renrenix.upload.url", servidor.url("LocalAgentCmd/upload"));
		// A fresh base folder per run keeps files moved or written by earlier runs out of the
		// checks.
		File base = new File(Servico.curDir(), "arquivos-" + System.nanoTime());
		up = new File(base, "up");
		down = new File(base, "down");
		nf = new File(base, "nf");
		up.mkdirs();
		down.mkdirs();
		Files.writeString(new File(up, "a.txt").toPath(), "conteúdo a");
		Files.writeString(new File(up, "b.txt").toPath(), "conteúdo b");
		// A name with & and a space checks that the file name survives the upload request.
		Files.writeString(new File(up, "c&d 1.txt").toPath(), "conteúdo c");
		// At 201 KB, just over the 200 KB limit, this file is expected to stay unsent.
		Files.writeString(new File(up, "grande.txt").toPath(), "x".repeat(201 * 1024));
		// Queued download items in properties form; the \n inside itg_dados becomes a line break
		// in the saved file, as the download test checks.
		servidor.fila("LocalAgentCmd.download", "1", "itg=11\nitg_tipo=t1\nitg_filename=d1.txt\nitg_dados=linha 1\\nlinha 2\n");
		// This item names its file through itg_id instead of itg_filename.
		servidor.fila("LocalAgentCmd.download", "2", "itg=12\nitg_tipo=t1\nitg_id=d2.txt\nitg_dados=outro\n");
		escreve(new File(servidor.dir, "NFCmd/" + hoje + "/x/n1.xml"), "<n1/>");
		escreve(new File(servidor.dir, "NFCmd/" + ontem + "/n2.xml"), "<n2/>");
		// n1 is today's file under x/ and n2 is yesterday's at the top level. n0 is listed too but
		// is already present locally with the same content, so NFSync must not fetch it.
		escreve(new File(servidor.dir, "NFCmd/" + hoje + "/x/n0.xml"), "<n0/>");
		escreve(new File(nf, "x/n0.xml"), "<n0/>");
		// Every entry point carries emp=7 as a query parameter.
		String troca = "classe=renrenix.local.TrocaArquivos\n"
				+ "upload-folder=" + up + "\nupload-entry-point=" + servidor.url("LocalAgentCmd/takeFile?emp=7") + "\n"
				+ "download-folder=" + down + "\ndownload-entry-point=" + servidor.url("LocalAgentCmd/download?emp=7") + "\n"
				+ "commit-entry-point=" + servidor.url("LocalAgentCmd/downloadCommit?emp=7") + "\n"
				+ "status-entry-point=" + servidor.url("LocalAgentCmd/downloadStatus?emp=7") + "\n";
		String nfsync = "classe=renrenix.local.NFSync\ndownload-folder=" + nf + "\nlist-entry-point="
				+ servidor.url("NFCmd/listXML?emp=7") + "\n";
		// The names troca and nfsync become troca.properties and nfsync.properties, which the log
		// uploader test expects to see sent.
		Agente.inicia("troca", troca, "nfsync", nfsync);
	}

	static void escreve(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), s);
	}

	@Test
	void trocaArquivosUploadsEachDroppedFile() throws Exception {
		// Each dropped file is posted to takeFile with its content as the body and type t2.
		JSONObject a = servidor.espera(Servidor.req("LocalAgentCmd/takeFile", "itg_filename", "a.txt"), 30);
		assertEquals("conteúdo a", a.getString("body"));
		assertEquals("t2", a.getJSONObject("params").getString("itg_tipo"));
		assertNotNull(servidor.espera(Servidor.req("LocalAgentCmd/takeFile", "itg_filename", "b.txt"), 10));
		assertNotNull(servidor.espera(Servidor.req("LocalAgentCmd/takeFile", "itg_filename", "c&d 1.txt"), 10));
		// Gives the daemon a second to move the sent files into enviados.
		Thread.sleep(1000);
		assertTrue(new File(up, "enviados/a.txt").exists() && new File(up, "enviados/b.txt").exists());
		assertFalse(new File(up, "a.txt").exists());
		assertTrue(new File(up, "grande.txt").exists(), "a file over 200 KB stays where it is");
		assertNull(servidor.espera(Servidor.req("LocalAgentCmd/takeFile", "itg_filename", "grande.txt"), 0));
		String log = Agente.get("renrenix.local.TrocaArquivos").body();
		// Splitting on the message gives one more piece than it has occurrences, so fewer than 9
		// warnings may have been logged.
		assertTrue(log.split("maior que 200K", -1).length < 10, "the file left in place is not retried at once");
	}

	@Test
	void trocaArquivosDownloadsAndCommitsQueuedItems() throws Exception {
		// Both queued items must be committed, by their itg numbers, within 30 s.
		assertNotNull(servidor.espera(Servidor.req("LocalAgentCmd/downloadCommit", "itg", "11"), 30));
		assertNotNull(servidor.espera(Servidor.req("LocalAgentCmd/downloadCommit", "itg", "12"), 30));
		assertEquals("linha 1\nlinha 2", Files.readString(new File(down, "d1.txt").toPath()));
		assertEquals("outro", Files.readString(new File(down, "d2.txt").toPath()));
		// The status sent before the second download already counts one file in the download
		// folder.
		JSONObject status = servidor.espera(r -> r.getString("path").endsWith("downloadStatus")
				&& dados(r).startsWith("arquivos=1\n"), 10);
		assertNotNull(status, "the status before the second download counts the first file");
		assertTrue(Agente.get("renrenix.local.TrocaArquivos").body().contains("Salvando"));
	}

	@Test
	void trocaArquivosLogKeepsTheNewestEntries() throws Exception {
		// log is private, so it is reached by reflection.
		Method log = TrocaArquivos.class.getDeclaredMethod("log", String.class);
		log.setAccessible(true);
		// Entries written through new instances appear on the running daemon's page, so the log is
		// shared between instances, and its oldest lines are dropped.
		for (int i = 0; i < 60; i++)
			log.invoke(new TrocaArquivos(), "linha " + i + ".");
		String corpo = Agente.get("renrenix.local.TrocaArquivos").body();
		assertTrue(corpo.contains("linha 58.") && corpo.contains("linha 59."));
		assertFalse(corpo.contains("linha 0."));
	}

	static String dados(JSONObject r) {
		// itg_dados arrives Base64 encoded and is decoded with the platform charset.
		return new String(Base64.getDecoder().decode(r.getJSONObject("params").getString("itg_dados")));
	}

	@Test
	void nfSyncMirrorsTheListedFiles() throws Exception {
		File n1 = new File(nf, "x/n1.xml"), n2 = new File(nf, "n2.xml");
		// Waits up to about 20 s for both listed files.
		for (int i = 0; i < 100 && !(n1.exists() && n2.exists()); i++)
			Thread.sleep(200);
		assertEquals("<n1/>", Files.readString(n1.toPath()));
		assertEquals("<n2/>", Files.readString(n2.toPath()));
		// The file list is stored under Metadata, then the first seven characters of today's date,
		// then the daemon's name (nfsync, from its properties file), with e7 coming from emp=7.
		assertTrue(new File(nf, "Metadata/" + hoje.substring(0, 7) + "/nfsync/e7-" + hoje + "-filelist.json").exists());
		// No request path ending in n0's name means the local copy was kept.
		assertNull(servidor.espera(r -> r.getString("path").endsWith("/x/n0.xml"), 0), "a file already there is not fetched");
	}

	@Test
	void logUploaderSendsPropertiesThenPrinters() throws Exception {
		// troca.properties is expected within 45 s, with type Properties and its text as the body.
		JSONObject p = servidor.espera(Servidor.req("LocalAgentCmd/upload", "itg_filename", "troca.properties"), 45);
		assertEquals("Properties", p.getJSONObject("params").getString("itg_tipo"));
		assertTrue(p.getString("body").contains("classe=renrenix.local.TrocaArquivos"));
		assertNotNull(servidor.espera(Servidor.req("LocalAgentCmd/upload", "itg_filename", "nfsync.properties"), 5));
		// The printers list follows; its body depends on the machine, so either of two markers is
		// accepted.
		JSONObject pr = servidor.espera(Servidor.req("LocalAgentCmd/upload", "itg_filename", "printers.txt"), 20);
		assertEquals("Printers", pr.getJSONObject("params").getString("itg_tipo"));
		assertTrue(pr.getString("body").contains("Impressoras") || pr.getString("body").contains("---------"));
	}

	@Test
	void nfSyncRefusesAPathOutOfItsFolderAndComparesContent() throws Exception {
		// A separate HTTP server returns a list whose _path climbs out of the download folder.
		HttpServer lista = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String arq = "http://127.0.0.1:" + servidor.porta + "/arquivos/" + hoje + "/x/n1.xml";
		byte[] corpo = ("[{\"_path\":\"../fora.xml\",\"nf_driveid\":\"" + arq + "\"}]").getBytes(StandardCharsets.UTF_8);
		lista.createContext("/", t -> {
			t.sendResponseHeaders(200, corpo.length);
			t.getResponseBody().write(corpo);
			t.close();
		});
		lista.start();
		File pasta = new File(nf.getParentFile(), "fechada");
		Properties p = new Properties();
		p.setProperty("download-folder", pasta.getPath());
		p.setProperty("list-entry-point", "http://127.0.0.1:" + lista.getAddress().getPort() + "/listXML?emp=8");
		// A daemon built by hand with the name fechada and emp=8, so its metadata path differs
		// from that of the agent's NFSync.
		NFSync s = (NFSync) new NFSync().setNome("fechada").setProperties(p);
		s.runAsDaemon();
		File lst = new File(pasta, "Metadata/" + hoje.substring(0, 7) + "/fechada/e8-" + hoje + "-filelist.json");
		for (int i = 0; i < 50 && !lst.exists(); i++)
			Thread.sleep(200);
		// An extra second after the list appears gives a fetch of the listed file time to run.
		Thread.sleep(1000);
		lista.stop(0);
		assertTrue(lst.exists());
		// The listed file must not appear next to the download folders.
		assertFalse(new File(nf.getParentFile(), "fora.xml").exists());

		File a = new File(pasta, "a"), b = new File(pasta, "b"), c = new File(pasta, "c");
		Files.writeString(a.toPath(), "igual");
		Files.writeString(b.toPath(), "igual");
		Files.writeString(c.toPath(), "iguaL");
		// Equal text gives true; a single change of letter case gives false.
		assertTrue(s.sameContent(a, b));
		assertFalse(s.sameContent(a, c));
	}
}
