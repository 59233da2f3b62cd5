/*
 * Setup first runs IntegradorFiscal.main with no properties file, to capture the defaults it
 * writes. It then builds in, out and work folders under a unique base, queues two downloads on the
 * local server, and starts the fiscal daemon through Agente with those folders and server paths.
 * All tests share that one running daemon and the server's request log. They therefore wait for
 * matching requests instead of relying on test order. Upload bodies are decoded with itgDados.
 */
package renrenix.local.ce;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renrenix.local.Agente;
import renrenix.local.Servico;
import renrenix.local.Servidor;

/** The fiscal daemon in the agent, with the MF-e library stand-in and the server stand-in. */
class IntegradorFiscalTest {
	static Servidor servidor;
	static File base, in, out, work;
	static String gerado;

	/**
	 * A direct MF-e request with Identificador 777, session 4321 and activation code 12345678. Its
	 * answer is expected as an upload named 777.ConsultarStatusOperacional. whose retorno starts
	 * with 4321|10000.
	 */
	static final String DIRETO = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Integrador><Identificador><Valor>777</Valor></Identificador>"
			+ "<Componente Nome=\"MF-e\"><Metodo Nome=\"ConsultarStatusOperacional\"><Parametros>"
			+ "<Parametro><Nome>numeroSessao</Nome><Valor>4321</Valor></Parametro>"
			+ "<Parametro><Nome>codigoDeAtivacao</Nome><Valor>12345678</Valor></Parametro>"
			+ "</Parametros></Metodo></Componente></Integrador>";

	@BeforeAll
	static void inicia() throws Exception {
		File props = new File("integrador-ce.properties");
		// Deleting the file forces main down the path where it writes its defaults, which gerado
		// then captures.
		props.delete();
		IntegradorFiscal.main(new String[0]);
		gerado = Files.readString(props.toPath());

		servidor = Servidor.inicia();
		// The nanoTime suffix gives each run fresh folders, so files from earlier runs cannot
		// produce extra uploads.
		base = new File(Servico.curDir(), "ce-" + System.nanoTime());
		in = new File(base, "in");
		out = new File(base, "out");
		work = new File(base, "work");
		in.mkdirs();
		out.mkdirs();
		// Placed in out before the daemon starts, so its first scan uploads this file.
		Files.writeString(new File(out, "cupom.xml").toPath(), "<?xml version=\"1.0\"?><Integrador>cupom</Integrador>");
		servidor.fila("CeCmd.download", "1", "itg=21\nitg_filename=venda.xml\nitg_dados=<Integrador>venda</Integrador>\n");
		// The queued body is properties text, where a raw line break would end the value. Escaping
		// it as \n keeps the whole XML in itg_dados.
		servidor.fila("CeCmd.download", "2", "itg=22\nitg_filename=status.xml\nitg_dados=" + DIRETO.replace("\n", "\\n") + "\n");
		// ping-timer-seconds=2 makes pings frequent enough for the 60-unit wait in the ping test.
		// dll-mfe points at libmfe.so in the JNA library path.
		String p = "classe=renrenix.local.ce.IntegradorFiscal\n"
				+ "dll-mfe=" + new File(System.getProperty("jna.library.path"), "libmfe.so").getAbsolutePath() + "\n"
				+ "input-folder=" + in + "\noutput-folder=" + out + "\nworking-folder=" + work + "\n"
				+ "download-entry-point=" + servidor.url("CeCmd/download") + "\n"
				+ "commit-entry-point=" + servidor.url("CeCmd/downloadCommit") + "\n"
				+ "upload-entry-point=" + servidor.url("CeCmd/upload") + "\n"
				+ "status-entry-point=" + servidor.url("CeCmd/status") + "\n"
				+ "trouble-entry-point=" + servidor.url("CeCmd/trouble") + "\n"
				+ "ping-timer-seconds=2\nemp=7\nserver-token=tok\n";
		Agente.inicia("integrador-ce", p);
	}

	static String itgDados(JSONObject r) {
		// the form is encoded in ISO-8859-1, UrlEncodedFormEntity's default
		String b = r.getString("body");
		// The offset 10 is the length of "itg_dados=". Everything after it is taken, so itg_dados
		// must be the last field in the body.
		return URLDecoder.decode(b.substring(b.indexOf("itg_dados=") + 10), StandardCharsets.ISO_8859_1);
	}

	@Test
	void mainWritesItsDefaultsWhenThereIsNoPropertiesFile() {
		assertTrue(gerado.contains("classe=renrenix.local.ce.IntegradorFiscal"));
		assertTrue(gerado.contains("ping-timer-seconds=10"));
		// Properties.store escapes the colon, which is why the stored URL reads http\:.
		assertTrue(gerado.contains("download-entry-point=http\\://servidor.example/rest/renrenix.cmds.CeCmd/download"));
	}

	@Test
	void outputFilesAreUploadedAndFiled() throws Exception {
		JSONObject r = servidor.espera(Servidor.req("CeCmd/upload", "itg_filename", "cupom.xml"), 30);
		assertNotNull(r);
		assertEquals("7", r.getJSONObject("params").getString("emp"));
		assertEquals("<?xml version=\"1.0\"?><Integrador>cupom</Integrador>", itgDados(r));
		// The upload request can arrive before the daemon moves the file, so this brief pause
		// precedes the folder checks.
		Thread.sleep(500);
		String[] enviados = new File(work, "output-enviados-para-renrenix").list();
		// The filed copy keeps the original name after a prefix, so only "-cupom.xml" is matched.
		assertTrue(String.join(",", enviados).contains("-cupom.xml"));
		assertFalse(new File(out, "cupom.xml").exists());
	}

	@Test
	void downloadsGoToTheInputFolderOrStraightToTheMFe() throws Exception {
		// The commit for itg 21 confirms that download; its data must by then be in the input
		// folder under itg_filename.
		assertNotNull(servidor.espera(Servidor.req("CeCmd/downloadCommit", "itg", "21"), 30));
		assertEquals("<Integrador>venda</Integrador>", Files.readString(new File(in, "venda.xml").toPath()));
		assertNotNull(servidor.espera(Servidor.req("CeCmd/downloadCommit", "itg", "22"), 30));
		// Because itg 22 carries a direct MF-e request, it does not stay in in. It shows up as an
		// upload named from its Identificador and method.
		JSONObject r = servidor.espera(x -> x.getString("path").endsWith("CeCmd/upload")
				&& x.getJSONObject("params").getString("itg_filename").startsWith("777.ConsultarStatusOperacional."), 30);
		assertNotNull(r, "the MF-e response reaches the output folder and is uploaded");
		assertTrue(itgDados(r).contains("<retorno>4321|10000|Resposta com Sucesso."));
	}

	@Test
	void pingAsksTheMFeAndStatusIsReported() throws Exception {
		JSONObject r = servidor.espera(x -> x.getString("path").endsWith("CeCmd/upload")
				&& x.getJSONObject("params").getString("itg_filename").contains(".ConsultarSAT."), 60);
		assertNotNull(r);
		// (?s) lets .* cross line breaks in the uploaded XML.
		assertTrue(itgDados(r).matches("(?s).*<retorno>\\d+\\|08000\\|MFE em operação\\|\\|</retorno>.*"));
		File status = new File(work, "output-enviados-para-renrenix/Status - MFE em operacao.xml");
		for (int i = 0; i < 50 && !status.exists(); i++)
			Thread.sleep(100);
		assertTrue(status.exists(), "the ping's answer is filed under the one status name");
		// Status reports carry server-token as _token, and inputFolder is the absolute input path.
		JSONObject s = servidor.espera(Servidor.req("CeCmd/status", "_token", "tok"), 10);
		assertEquals(in.getAbsolutePath(), s.getJSONObject("params").getString("inputFolder"));
		JSONObject go = new JSONObject(Agente.get("renrenix.local.ce.IntegradorFiscal").body());
		assertTrue(go.has("log") && go.has("erros"));

		// a file waiting in the direct folder only holds the pings back
		File espera = new File(work, "input-a-processar-direto-com-mfe/outro.xml");
		Files.writeString(espera.toPath(), "<x/>");
		// Waits 5 s with the file present, then counts pings. After deletion it polls up to 200 ×
		// 100 ms for the count to grow.
		Thread.sleep(5000);
		long antes = pings();
		espera.delete();
		for (int i = 0; i < 200 && pings() == antes; i++)
			Thread.sleep(100);
		assertTrue(pings() > antes);
	}

	/**
	 * Counts every ConsultarSAT upload in the whole request log, so the value only ever grows.
	 */
	static long pings() throws Exception {
		long n = 0;
		for (Object r : servidor.requisicoes())
			if (((JSONObject) r).getString("path").endsWith("CeCmd/upload") && r.toString().contains(".ConsultarSAT."))
				n++;
		return n;
	}
}
