/*
 * Base for Commands that run on their own thread inside the local agent. startDaemons scans the
 * working folder and loads each properties file through getCommand, which creates the named class
 * reflectively. It starts every Servico found and records it in daemons. run is empty here, so
 * subclasses supply the work. Subclasses store failures in ultimaException, which getJ reports.
 */
package renrenix.local;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import softlenz.json.JSONWrapper;
import softlenz.util.Datetime;

/**
 * A Command that can run as a daemon of the local agent. The agent starts one for each
 * "<name>.properties" file in its working folder whose "classe" names a Servico.
 */
public abstract class Servico extends Command implements Runnable {
	/** The daemons started by startDaemons, by class name; LocalServlet answers through them. */
	static final Map<String, Command> daemons = new ConcurrentHashMap<>();
	/** The running agent, whose state Ping answers. */
	static WebServer webServer;

	public boolean stop = false;
	public Throwable ultimaException;
	public Date timeUltimaException;

	/** A client whose connect, request and read timeouts are all "seconds". */
	public static CloseableHttpClient getHttpClient(int seconds) {
		// Seconds become milliseconds: 30 gives 30000 ms for each of the three timeouts.
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(seconds * 1000)
				.setConnectionRequestTimeout(seconds * 1000)
				.setSocketTimeout(seconds * 1000)
				.build();
		return HttpClients.custom().setDefaultRequestConfig(config).build();
	}

	/** The working folder, ending with the separator. */
	public static String curDir() {
		// An empty path resolves to the JVM working folder; a root folder already ends with the
		// separator, so none is added.
		String dir = new File("").getAbsolutePath();
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}

	/**
	 * Loads "<name>.properties" from the working folder and creates the class its "classe" names,
	 * with that name and those properties.
	 */
	public static Command getCommand(String name) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(curDir() + name + ".properties")) {
			p.load(in);
		}
		String classe = p.getProperty("classe", "").trim();
		// A missing "classe" gives "", and Class.forName then throws; a class that isn't a Command
		// fails the cast. Both need a no-argument constructor, and startDaemons catches the
		// failure.
		Command cmd = (Command) Class.forName(classe).getDeclaredConstructor().newInstance();
		cmd.setNome(name);
		return cmd.setProperties(p);
	}

	/** Writes "classe" and each parametro's default, for the operator to edit. */
	public static void save(File f, Parametro[] parametros, Command cmd) throws Exception {
		Properties p = new Properties();
		p.setProperty("classe", cmd.getClasse());
		for (Parametro par : parametros)
			p.setProperty(par.variavel, par.valorDefault == null ? "" : par.valorDefault.toString());
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, cmd.getClasse());
		}
	}

	/**
	 * Starts a daemon for every "*.properties" file of the working folder whose "classe" is a
	 * Servico; LocalMQTT ones first, so that the others find it, and the agent is registered with
	 * it.
	 */
	public static void startDaemons(WebServer webServer) {
		Servico.webServer = webServer;
		// listFiles returns null when the folder can't be read, and then nothing starts.
		File[] files = new File(curDir()).listFiles((d, n) -> n.toLowerCase().endsWith(".properties"));
		if (files == null) return;
		List<Command> mqtt = new ArrayList<>();
		List<Command> outros = new ArrayList<>();
		for (File f : files) {
			String name = f.getName().substring(0, f.getName().length() - ".properties".length());
			try {
				Command cmd = getCommand(name);
				// Commands that aren't a Servico are loaded and then dropped without being
				// started.
				if (cmd instanceof Servico) (cmd instanceof LocalMQTT ? mqtt : outros).add(cmd);
			} catch (Exception e) {
				// One bad file is logged and skipped, so the rest still start.
				System.out.println("Não iniciou " + f.getName() + ": " + e);
			}
		}
		for (Command cmd : mqtt) start(cmd);
		// Registered after the LocalMQTT daemons have started and before the others start.
		LocalMQTT.addListener(webServer);
		for (Command cmd : outros) start(cmd);
	}

	private static void start(Command cmd) {
		System.out.println("Iniciando serviço " + cmd.nome + ": " + cmd.getClasse());
		((Servico) cmd).runAsDaemon();
		// The daemon is recorded only after its thread has started.
		daemons.put(cmd.getClasse(), cmd);
	}

	@Override
	public void runAsDaemon() {
		// The thread is named after the properties file, or after the class when no name was set.
		Thread t = new Thread(this, nome == null ? getClass().getSimpleName() : nome);
		t.start();
	}

	/** Answers the service's state. */
	@Override
	public Object go(HttpServletRequest request) throws Exception {
		return getJ();
	}

	@Override
	public void run() {
	}

	public JSONWrapper getPing() {
		return getJ();
	}

	/** The service's state: its name, class and the last exception, where one was kept. */
	public JSONWrapper getJ() {
		JSONWrapper j = new JSONWrapper();
		j.put("nome", nome);
		j.put("classe", getClasse());
		if (ultimaException != null) {
			// Only the exception's type and message are reported, not its stack trace.
			j.put("ultimaException", ultimaException.getClass().getSimpleName() + ": " + ultimaException.getMessage());
			if (timeUltimaException != null)
				j.put("timeUltimaException", Datetime.toStr_YYYY_MM_DD_HH_MM_SS(timeUltimaException));
		}
		return j;
	}
}
