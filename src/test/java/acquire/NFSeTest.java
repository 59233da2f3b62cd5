/*
 * Queues three sales on the server, one of them for a client missing from the client file, then
 * runs NFSe as a separate java process in a fresh folder. Afterwards it checks which notes were
 * posted back, with their parameters and XML. The child process inherits this JVM's class path and
 * gets the portal and server URLs as system properties.
 */
package acquire;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import renrenix.local.Servico;
import renrenix.local.Servidor;
import softlenz.util.Datetime;

/**
 * NFSe's main, in a process of its own (it ends with System.exit), against the portal and backend
 * stand-ins, in Chromium (DISPLAY); chromedriver is found through its own list ("chromedriver" in
 * its folder), and its dir C:\_\nfse\ is a name in that folder.
 */
class NFSeTest {

	static void escreve(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), s);
	}

	/**
	 * The sale number vd is reused in the table description and in the client name, and the XML
	 * checks look for them there.
	 */
	static String venda(int vd, String cpf, String email, double total) {
		return "{\"vd\":" + vd + ",\"vd_mesadesc\":\"Mesa " + vd + "\",\"cli_cpf\":\"" + cpf + "\",\"cli_nome\":\"Cliente " + vd
				+ "\",\"cli_email\":\"" + email + "\",\"vd_vrpagamentos\":" + total + ",\"vd_dtgerencial\":\"2026-11-30\",\"nf_nnf\":0}";
	}

	@Test
	void issuesEachQueuedSaleAndPostsItsXml() throws Exception {
		Servidor servidor = Servidor.inicia();
		escreve(new File(servidor.dir, "dados/nfse-clientes.json"),
				"{\"12345678901\":{\"nome\":\"Ana\",\"email\":\"\"},\"98765432100\":{\"nome\":\"Beto\",\"email\":\"beto@mail.example\"}}");
		// Sale 501 carries a formatted CPF whose digits match Ana in the client file; 502's CPF is
		// not in that file, and 503 matches Beto.
		escreve(new File(servidor.dir, "json/SystemCmd.getProximaNFS/1.json"), venda(501, "123.456.789-01", "ana@mail.example", 150));
		escreve(new File(servidor.dir, "json/SystemCmd.getProximaNFS/2.json"), venda(502, "11111111111", "x@mail.example", 10));
		escreve(new File(servidor.dir, "json/SystemCmd.getProximaNFS/3.json"), venda(503, "98765432100", "beto@mail.example", 89.9));
		// A unique folder per run keeps the output and links of earlier runs out of the way.
		File pasta = new File(Servico.curDir(), "nfse-" + System.nanoTime());
		new File(pasta, "C:\\_\\nfse\\").mkdirs();
		// createSymbolicLink fails if the link already exists, which the unique folder rules out.
		Files.createSymbolicLink(new File(pasta, "chromedriver").toPath(), Paths.get("/usr/bin/chromedriver"));
		String site = "http://127.0.0.1:" + servidor.porta + "/sites/nfse/";
		Process p = new ProcessBuilder("java", "-Drenrenix.nfse.portal=" + site + "index.html", "-Drenrenix.nfse.webpki=" + site + "webpki.html",
				"-Drenrenix.nfse.servidor=" + servidor.url("SystemCmd/"), "-cp", System.getProperty("java.class.path"), "acquire.NFSe")
				.directory(pasta).redirectErrorStream(true).redirectOutput(new File(pasta, "saida.txt")).start();
		// Waits at most 240 s, so a hung browser step fails the test instead of blocking it.
		assertTrue(p.waitFor(240, TimeUnit.SECONDS), "NFSe ends once no sale is left");
		assertTrue(Files.readString(new File(pasta, "saida.txt").toPath()).contains("CADASTRAR"), "the unknown client is left out");

		// Notes get numbers from 101 upward in the order they are issued.
		JSONObject n1 = servidor.espera(Servidor.req("SystemCmd/saveNfseXML", "nf_nnf", "101"), 0);
		assertNotNull(n1);
		// The CPF is posted as digits only, although the sale had it formatted.
		assertEquals("12345678901", n1.getJSONObject("params").getString("cli_cpf"));
		assertEquals("150.0", n1.getJSONObject("params").getString("nf_vrtotal"));
		assertEquals(Datetime.todayYYYY_MM_DD(), n1.getJSONObject("params").getString("nf_dtcontabil"));
		String xml = n1.getString("body");
		assertTrue(xml.contains("<Discriminacao>Sistema Faturador vd #501 " + Datetime.toStr_MMM_YYYY(Datetime.toDate(2026, 11, 30)) + "</Discriminacao>"), xml);
		assertTrue(xml.contains("<Email>ana@mail.example</Email>") && xml.contains("<ValorServicos>150.00</ValorServicos>"));
		assertTrue(xml.contains("<OutrasInformacoes>Mesa 501</OutrasInformacoes>"));
		JSONObject n2 = servidor.espera(Servidor.req("SystemCmd/saveNfseXML", "nf_nnf", "102"), 0);
		assertEquals("98765432100", n2.getJSONObject("params").getString("cli_cpf"));
		assertEquals("89.9", n2.getJSONObject("params").getString("nf_vrtotal"));
		// The skipped sale used no number, so 503 took 102 and there is no 103.
		assertNull(servidor.espera(Servidor.req("SystemCmd/saveNfseXML", "nf_nnf", "103"), 0));
	}
}
