/*
 * Starts a Python helper that serves scale readings on named serial ports, and lets a test steer
 * it through files in a control folder. inicia builds the command line, starts the process and
 * blocks on its first output line, so the ports exist before anyone opens them. peso and continuo
 * then write per-port files that the helper reads. saida is separate: it captures System.out while
 * a main runs on a daemon thread, polling until an expected text appears or time runs out.
 */
package renrenix.local;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The scale stand-in (stubs/balanca.py) for one test class: a pseudo-terminal per port, linked as
 * /dev/<port>.
 */
public class Balancas {
	/**
	 * The folder the helper is told to watch; each port's settings are files named after the port,
	 * such as "COM3.peso".
	 */
	public final File ctl;

	private Balancas(File ctl) {
		this.ctl = ctl;
	}

	/** Ports ("COM3") and null-modem pairs ("COM4:COM3"). */
	public static Balancas inicia(String... portas) throws Exception {
		// The nanoTime suffix gives each call a fresh folder, so two helpers never share control
		// files.
		File ctl = new File(Servico.curDir(), "balancas-" + System.nanoTime());
		ctl.mkdirs();
		List<String> cmd = new ArrayList<>(List.of("python3", new File(System.getProperty("basedir", "../.."), "stubs/balanca.py").getPath(),
				"--ctl", ctl.getPath()));
		// An argument with a colon goes after "--par", so "COM4:COM3" becomes "--par COM4:COM3",
		// while "COM3" is passed as it is.
		for (String p : portas)
			if (p.contains(":")) cmd.addAll(List.of("--par", p));
			else cmd.add(p);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Nothing else stops the helper, so this hook destroys it when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		// The line's content is ignored; reading it only waits until the helper has printed
		// something. Because stderr is merged into stdout, an error message also ends the wait.
		new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		return new Balancas(ctl);
	}

	/** The text the scale on that port answers from now on. */
	public void peso(String porta, String texto) throws Exception {
		Files.writeString(new File(ctl, porta + ".peso").toPath(), texto);
	}

	/** Makes the scale on that port also send its reading every "ms" milliseconds. */
	public void continuo(String porta, int ms) throws Exception {
		Files.writeString(new File(ctl, porta + ".continuo").toPath(), "" + ms);
	}

	/** Runs a main on its own thread and answers what it printed once that holds "espera" (or after "segundos"). */
	public static String saida(Executavel main, String espera, int segundos) throws Exception {
		PrintStream antes = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer at once, so the polling loop below sees
		// it.
		System.setOut(new PrintStream(b, true, "UTF-8"));
		Thread t = new Thread(() -> {
			try {
				main.executa();
			} catch (Exception e) {
				// Failures are printed into the captured text, so the caller finds the stack trace
				// in the returned string.
				e.printStackTrace(System.out);
			}
		});
		// A daemon thread means a main that never returns does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		try {
			// At most segundos * 10 checks, 100 ms apart: segundos 3 gives 30 checks, about 3 s.
			// The loop stops early once espera appears, and with segundos 0 it does not wait at
			// all.
			for (int i = 0; i < segundos * 10 && !b.toString("UTF-8").contains(espera); i++)
				Thread.sleep(100);
		} finally {
			// Restored even if the sleep is interrupted; the thread may still be running, so the
			// returned text is only what was printed up to now.
			System.setOut(antes);
		}
		return b.toString("UTF-8");
	}

	/**
	 * Lets a main that throws checked exceptions be passed as a lambda.
	 */
	public interface Executavel {
		void executa() throws Exception;
	}
}
