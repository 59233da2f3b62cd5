/*
 * Before all tests, setup records each queue file's size and queues two jobs per printer number
 * plus one production sale on the local server. One Agente call then starts an MQTT agent and four
 * printer daemons. impresso returns only bytes added since the recorded size, decoded as CP850.
 * Tests also check the server confirmations or the MQTT messages. vd and tamanhos are shared and
 * changed by ticket.
 */
package renrenix.local.print;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renrenix.entities.VendaItem;
import renrenix.local.Agente;
import renrenix.local.OuvinteMqtt;
import renrenix.local.Servidor;

/**
 * The print jobs in the agent against the server stand-in, printing on CUPS queues whose device is
 * a file (stubs/cups: Termica, Etiqueta, Local and Producao under renrenix.teste.impressoras).
 */
class ImpressorasTest {
	static final File DIR = new File(System.getProperty("renrenix.teste.impressoras", "/tmp/impressoras"));
	static final Charset CP850 = Charset.forName("IBM850");
	/** ESC ! 152, the notes' style, as the printer's code page reads it. */
	static final String NOTAS = new String(new byte[] { 27, '!', (byte) 152 }, CP850);
	static Servidor servidor;
	static OuvinteMqtt mqtt;
	/**
	 * Seconds modulo 100000 give each run a sale number unlikely to match older output, and ticket
	 * increments it.
	 */
	static int vd = (int) (System.currentTimeMillis() / 1000 % 100000);

	/**
	 * Properties text for one job, with the text Base64 encoded from its bytes in the default
	 * charset.
	 */
	static String job(int ijb, int imp, String texto) {
		return "ijb=" + ijb + "\nimp=" + imp + "\nusr=ana\nvd=" + vd + "\ndesc=job " + ijb + "\nconteudo="
				+ Base64.getEncoder().encodeToString(texto.getBytes()) + "\n";
	}

	@BeforeAll
	static void inicia() throws Exception {
		servidor = Servidor.inicia();
		mqtt = new OuvinteMqtt("TESTE/e7");
		for (String fila : new String[] { "Termica", "Etiqueta", "Local", "Producao" })
			tamanhos.put(fila, new File(DIR, fila + ".prn").length());
		String local = servidor.url("LocalAgentCmd/impressoraLocal?emp=7");
		// Jobs are queued in pairs per printer number (1, 2, 3), so each pair must print in queue
		// order.
		servidor.fila("LocalAgentCmd.impressoraLocal", "a1", job(101, 1, "JOB-A\n"));
		servidor.fila("LocalAgentCmd.impressoraLocal", "a2", job(102, 1, "JOB-B\n"));
		servidor.fila("LocalAgentCmd.impressoraLocal", "b1", job(201, 2, "ETIQ-A\n"));
		servidor.fila("LocalAgentCmd.impressoraLocal", "b2", job(202, 2, "ETIQ-B\n"));
		servidor.fila("LocalAgentCmd.impressoraLocal", "c1", job(301, 3, "LOCAL-A\n"));
		servidor.fila("LocalAgentCmd.impressoraLocal", "c2", job(302, 3, "LOCAL-B\n"));
		servidor.fila("LocalAgentCmd.impressoraProducao", "p1", venda(vd, 5, "2", "sem cebola"));
		Agente.inicia("mqtt", "classe=renrenix.local.LocalMQTT\ntopic=TESTE/e7\n",
				"termica", "classe=renrenix.local.print.PrinterAgent\nimp=1\nnome-impressora=Termica\nserver-entry-point=" + local + "\n",
				"etiqueta", "classe=renrenix.local.print.ImpressoraEtiqueta\nimp=2\nnome-impressora=Etiqueta\nserver-entry-point=" + local + "\n",
				"local", "classe=renrenix.local.print.ImpressoraLocal\nimp=3\nnome-impressora=Local\nserver-entry-point=" + local + "\n",
				"producao", "classe=renrenix.local.print.ImpressoraProducao\nloc=5\nimpressora=Producao\ntipo=E\nserver-entry-point="
						+ servidor.url("LocalAgentCmd/impressoraProducao?emp=7") + "\n");
	}

	static java.util.Map<String, Long> tamanhos = new java.util.HashMap<>();

	/** What the queue printed since the test began, once it holds "ate" (waits up to 20 s). */
	static String impresso(String fila, String ate) throws Exception {
		File f = new File(DIR, fila + ".prn");
		String s = "";
		for (int i = 0; i < 100 && !s.contains(ate); i++) {
			byte[] b = f.exists() ? Files.readAllBytes(f.toPath()) : new byte[0];
			s = new String(Arrays.copyOfRange(b, (int) Math.min(tamanhos.getOrDefault(fila, 0L), b.length), b.length), CP850);
			Thread.sleep(200);
		}
		return s;
	}

	/**
	 * Item 1 has "|bacon" in its description and a note; item 2 uses the _1 suffixed keys.
	 */
	static String venda(int vd, int loc, String qtd, String obs) {
		return "emp=7\nloc=" + loc + "\nvd=" + vd + "\nvd_mesadesc=12\ncon_nome=Maria Silva\nusr_nome=João\n"
				+ "itm_hrlancamento=2026-12-15 10:30:00\n"
				+ "itm=1\nitm_desc=X-Búrguer|bacon\nitm_qtd=" + qtd + "\nitm_obs=" + obs + "\n"
				+ "itm_1=2\nitm_desc_1=Suco\nitm_qtd_1=1\n";
	}

	/**
	 * Checks that a printed before b, and that the server got confirmations for ijb and ijb + 1.
	 */
	void printsQueuedJobsInOrderAndConfirmsThem(String fila, int ijb, String a, String b) throws Exception {
		String s = impresso(fila, b);
		assertTrue(s.indexOf(a) >= 0 && s.indexOf(a) < s.indexOf(b), s);
		assertNotNull(servidor.espera(Servidor.req("impressoraLocal", "ijb", "" + ijb), 10));
		assertNotNull(servidor.espera(Servidor.req("impressoraLocal", "ijb", "" + (ijb + 1)), 10));
	}

	@Test
	void printerAgentPrintsJobsAndTestLine() throws Exception {
		printsQueuedJobsInOrderAndConfirmsThem("Termica", 101, "JOB-A", "JOB-B");
		JSONObject go = new JSONObject(Agente.get("renrenix.local.print.PrinterAgent").body());
		assertTrue(go.has("log") && go.has("erros"));
		// The daemon's test line also lands in the queue file.
		assertTrue(impresso("Termica", "...          ").contains("...          "));
	}

	@Test
	void impressoraEtiquetaPrintsJobs() throws Exception {
		printsQueuedJobsInOrderAndConfirmsThem("Etiqueta", 201, "ETIQ-A", "ETIQ-B");
		assertTrue(new JSONObject(Agente.get("renrenix.local.print.ImpressoraEtiqueta").body()).getJSONArray("log")
				.toString().contains("Impresso: job 201 em Etiqueta"));
	}

	@Test
	void impressoraLocalPrintsJobsAndReportsOverMqtt() throws Exception {
		printsQueuedJobsInOrderAndConfirmsThem("Local", 301, "LOCAL-A", "LOCAL-B");
		JSONObject j = mqtt.espera("TESTE/e7/AgenteLocal", "ijb", "302", 10);
		assertEquals("job 302", j.getString("msg"));
		assertEquals("ana", j.getString("usr"));
	}

	@Test
	void aPrinterThatDoesNotExistIsReported() throws Exception {
		Properties p = new Properties();
		p.setProperty("nome-impressora", "NaoExiste");
		p.setProperty("imp", "9");
		p.setProperty("server-entry-point", servidor.url("LocalAgentCmd/impressoraLocal?emp=7"));
		// The printer name does not exist, so the daemon reports over MQTT. The 1-unit wait then
		// checks that no poll arrives with imp 9.
		ImpressoraLocal l = (ImpressoraLocal) new ImpressoraLocal().setNome("ruim").setProperties(p);
		l.runAsDaemon();
		assertNotNull(mqtt.espera("TESTE/e7/AgenteLocal", "erro", "Impressora nao encontrada", 15));
		assertNull(servidor.espera(Servidor.req("impressoraLocal", "imp", "9"), 1), "it does not poll");
	}

	@Test
	void producaoPrintsTheTicketAndConfirmsTheItems() throws Exception {
		String s = impresso("Producao", "Vd:" + vd);
		assertTrue(s.contains("15/12/2026 10:30:00"));
		assertTrue(s.contains("Comanda: \u001b!812\u001b!\0\u001b!8 Maria"), s);
		// Accented names in the sale come out without accents.
		assertTrue(s.contains("G: Joao"));
		assertTrue(s.contains("2x X-Burguer"));
		// Text after "|" in the description and the note each print on their own line after the
		// notes style.
		assertTrue(s.contains(NOTAS + "bacon\nsem cebola\n"));
		assertTrue(s.contains("1x Suco"));
		// The footer lists the item numbers, and the confirmation to the server carries them as
		// itms=1,2.
		assertTrue(s.contains("Vd:" + vd + "   Itm:1,2    Local:"));
		assertNotNull(servidor.espera(x -> x.getString("path").endsWith("impressoraProducao")
				&& "1,2".equals(x.getJSONObject("params").optString("itms")), 10));
		// Asking Agente for the producer daemon is followed by a Teste! print, which the next line
		// waits for.
		Agente.get("renrenix.local.print.ImpressoraProducao");
		assertTrue(impresso("Producao", "Teste!").contains("Teste!"));
	}

	/** The ticket laid out for one printer type. */
	static String ticket(String tipo, String qtd, String obs) throws Exception {
		Properties p = new Properties();
		p.setProperty("tipo", tipo);
		p.setProperty("loc", "6");
		ImpressoraProducao ip = (ImpressoraProducao) new ImpressoraProducao().setProperties(p);
		int v = ++vd;
		tamanhos.put("Producao", new File(DIR, "Producao.prn").length());
		ip.imprime("Producao", (VendaItem) new VendaItem().fromProperties(venda(v, 6, qtd, obs)));
		return impresso("Producao", "Vd:" + v);
	}

	@Test
	void ticketLayoutFollowsPrinterTypeCancellationAndNotes() throws Exception {
		String e = ticket("E", "1", "");
		// Type E rules with 48 dashes, W with exactly 33, and an unknown type X also with 48. A
		// negative quantity adds CANCELAMENTO and prints -1x. A note is split on "|" into lines
		// after bacon.
		assertTrue(e.contains("\n" + "-".repeat(48) + "\n"));
		assertFalse(e.contains("CANCELAMENTO"));
		assertFalse(e.contains(NOTAS + "sem"));
		String w = ticket("W", "1", "");
		assertTrue(w.contains("\n" + "-".repeat(33) + "\n") && !w.contains("-".repeat(34)));
		assertTrue(ticket("X", "1", "").contains("-".repeat(48)));
		String c = ticket("F", "-1", "bem passado|sem sal");
		assertTrue(c.contains("\u001b!8CANCELAMENTO"));
		assertTrue(c.contains("-1x X-Burguer"));
		assertTrue(c.contains("bacon\nbem passado\nsem sal\n"));
	}
}
