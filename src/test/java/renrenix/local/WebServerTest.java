/*
 * Starts the agent once with the mock Balanca set to COM9 and exercises its HTTP side through
 * Agente.get. It covers the Ping answer, dispatch to the running daemon, 500 answers for classes
 * that are missing or are not a Command, and the CORS header. It also checks the console copy into
 * the dated log file and how WebServer.main handles a port argument that is not a number.
 */
package renrenix.local;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebServerTest {

	@BeforeAll
	static void inicia() throws Exception {
		// The second argument is properties text, one key=value per line.
		Agente.inicia("balanca-mock", "classe=renrenix.local.mock.Balanca\nport=COM9\n");
	}

	@Test
	void pingAnswersTheAgentState() throws Exception {
		HttpResponse<String> r = Agente.get("renrenix.local.Ping");
		assertEquals(200, r.statusCode());
		JSONObject j = new JSONObject(r.body());
		assertEquals(Agente.porta, j.getInt("port"));
		assertEquals(Servico.curDir(), j.getString("dir"));
		// Only the presence of these keys is checked, since their values change from run to run.
		assertTrue(j.has("timeInicioAgente") && j.has("timerCount") && j.has("emp"));
	}

	@Test
	void startTeesOutputIntoTheLogFile() throws Exception {
		System.out.println("marca-do-teste");
		// Matches names made of "log-", a date and a time joined by dashes and an underscore, and
		// ".log". listFiles returns null if the log folder does not exist.
		File[] logs = new File("log").listFiles((d, n) -> n.matches("log-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.log"));
		assertTrue(logs.length > 0);
		boolean achou = false;
		for (File f : logs)
			achou |= Files.readString(f.toPath()).contains("marca-do-teste");
		assertTrue(achou);
	}

	@Test
	void dispatchRunsTheStartedDaemon() throws Exception {
		HttpResponse<String> r = Agente.get("renrenix.local.mock.Balanca");
		assertEquals(200, r.statusCode());
		JSONObject j = new JSONObject(r.body());
		// 100 g at 35.0 per kg gives 3.5, the same numbers that PesoTest parses from " 00100
		// 3500    350".
		assertEquals(100, j.getInt("gramas"));
		assertEquals(35.0, j.getDouble("precoKg"));
		assertEquals(3.5, j.getDouble("total"));
	}

	@Test
	void unknownClassAnswers500() throws Exception {
		HttpResponse<String> r = Agente.get("renrenix.local.NaoExiste");
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("encontrada: renrenix.local.NaoExiste"));
	}

	@Test
	void onlyACommandIsCreated() throws Exception {
		HttpResponse<String> r = Agente.get("java.util.ArrayList");
		assertEquals(500, r.statusCode());
		// java.util.ArrayList exists but does not implement Command, so it is refused with a 500.
		assertTrue(r.body().contains("interface Command: java.util.ArrayList"));
	}

	@Test
	void corsAllowsOnlyTheAppOrigin() throws Exception {
		// An unrelated origin gets the same header value, so the header is fixed rather than
		// echoed back.
		for (String origem : new String[] { "http://app.example", "http://outro.example" }) {
			HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
					"http://localhost:" + Agente.porta + "/agente/renrenix.local.Ping")).header("Origin", origem).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals("http://app.example", r.headers().firstValue("Access-Control-Allow-Origin").get());
		}
	}

	@Test
	void portThatIsNotANumberPrintsUsage() throws Exception {
		PrintStream antes = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		// Saved so the test can show that a failed parse leaves PORT_HTTP unchanged.
		int porta = WebServer.PORT_HTTP;
		try {
			// The port follows the colon in "-port:"; "x" is not a number.
			WebServer.main(new String[] { "-port:x" });
		} finally {
			System.setOut(antes);
		}
		assertTrue(out.toString().contains("deve ser seguido de um número de porta"));
		assertEquals(porta, WebServer.PORT_HTTP);
	}
}
