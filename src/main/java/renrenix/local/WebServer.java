/*
 * Starts a local agent. Standard output and error are replaced with wrappers that hold both the
 * console stream and a timestamped log file stream. An embedded Tomcat then sends every request
 * path to one servlet, the service daemons are started, and the thread blocks until the server
 * stops. HTTPS on PORT_HTTPS is chosen when a keystore file is found in the working directory or
 * its parent, and plain HTTP on PORT_HTTP otherwise. A self-rescheduling timer prints the time
 * every five minutes, and its counter appears in the status JSON that getJ builds from the shared
 * static fields.
 */
package renrenix.local;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletException;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;

import softlenz.json.JSONWrapper;
import softlenz.util.Datetime;
import softlenz.util.Logger;
import softlenz.util.Str;
import softlenz.util.Tools;

public class WebServer implements LocalMQTT.Listener {
	private static final String TOMCAT_RENRENIX_LOCAL_KS = "tomcat-renrenix-local.ks";

	private static final Logger LOGGER = Logger.getLogger();

	private static Tomcat tomcat;
	/**
	 * Serves only when no keystore is found, and main may replace it with a -port: value; getJ
	 * reports it even when HTTPS is serving on PORT_HTTPS.
	 */
	public static int PORT_HTTP = 8888;
	public static int PORT_HTTPS = 8889;
	public static String ip = null;
	public static String path;
	public static int emp;
	public static String token;

	public synchronized void init() {
		LOGGER.debug("init()");
	}

	/**
	 * Returns two entries from the local host lookup, the address first and the host name second;
	 * each becomes a ping URL at startup.
	 */
	public static String[] getIPs() throws UnknownHostException {
		List<String> result = new ArrayList<>();
		InetAddress ip = InetAddress.getLocalHost();
		result.add(ip.getHostAddress());
		result.add(ip.getHostName());
		return result.toArray(new String[result.size()]);
	}

	private static File getLogFile() {
		// The timestamp's colons become hyphens and its space an underscore, so the file name
		// holds neither character.
		String filename = "log/log-"//
				+ Datetime.nowYYYY_MM_DD_HH_MM_SS().replace(':', '-').replace(' ', '_')//
				+ ".log";
		File d = new File("./log");
		// The directory must exist before the stream is opened on the relative path, otherwise
		// FileOutputStream throws FileNotFoundException.
		if (!d.exists())
			d.mkdirs();
		return new File(filename);
	}

	public static void main(String[] args) throws Exception {
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// Matched case-insensitively and read after the last colon, so "-PORT:9000" sets 9000;
			// a non-numeric value prints the message and returns without starting the server.
			if (arg.toLowerCase().startsWith("-port:")) {
				try {
					PORT_HTTP = Integer.parseInt(arg.substring(arg.lastIndexOf(':') + 1));
				} catch (Exception e) {
					System.out.println("Parâmetro -port:  deve ser seguido de um número de porta");
					return;
				}
			}
		}
		new WebServer();
	}

	public WebServer() throws FileNotFoundException, ServletException, UnknownHostException {
		File logFile = getLogFile();
		// The streams are swapped before anything else runs, so every later print also goes to the
		// log stream.
		PrintStream log = new PrintStream(new FileOutputStream(logFile));
		System.setOut(new DoublePrintStream(System.out, log));
		System.setErr(new DoublePrintStream(System.err, log));
		new LogUploader(logFile);

		path = Servico.curDir();
		LOGGER.info("Path: " + path);

		// Schedules the first five-minute tick; timerCount is 1 once this returns.
		timerTick();
		String protocol = "http";
		int port = PORT_HTTP;

		tomcat = new Tomcat();
		Service service = tomcat.getService();

		File fKS = new File(TOMCAT_RENRENIX_LOCAL_KS);

		System.out.println("Procurando por " + fKS.getAbsolutePath() + " - " + fKS.exists());
		// Falls back to the parent directory when the keystore is not in the working directory.
		if (!fKS.exists()) {
			// tenta um nível acima
			fKS = new File("../"+TOMCAT_RENRENIX_LOCAL_KS);
			System.out.println("Procurando por " + fKS.getAbsolutePath() + " - " + fKS.exists());
		}

		Connector connector = tomcat.getConnector();
		// A failure to bind the port then surfaces as a LifecycleException from start, which the
		// catch below publishes before exiting with status 1.
		connector.setThrowOnFailure(true);

		// With a keystore the connector switches to TLS on PORT_HTTPS, and the protocol and port
		// in the URL strings change with it.
		if (fKS.exists()) {
			protocol = "https";
			port = PORT_HTTPS;
			connector.setPort(port);
			connector.setSecure(true);
			connector.setScheme("https");
			connector.setAttribute("keyAlias", "contahublocal");
			connector.setAttribute("keystorePass", "KEYSTORE_PASSWORD");
			connector.setAttribute("keystoreType", "JKS");
			connector.setAttribute("keystoreFile", fKS.getAbsolutePath());

			connector.setAttribute("clientAuth", "false");
			connector.setAttribute("protocol", "HTTP/1.1");
			connector.setAttribute("sslProtocol", "TLS");
			connector.setAttribute("maxThreads", "200");

			connector.setAttribute("protocol", "org.apache.coyote.http11.Http11AprProtocol");

			connector.setAttribute("SSLEnabled", true);
		} else {
			connector.setPort(port);
		}
		Context ctx = tomcat.addContext("/", new File(".").getAbsolutePath());

		LocalServlet ws = new LocalServlet();
		Tomcat.addServlet(ctx, "contahublocal", ws);
		ctx.addServletMappingDecoded("/*", "contahublocal");

		try {
			LifecycleListener listener = new LifecycleListener() {
				@Override
				public void lifecycleEvent(LifecycleEvent event) {
					LOGGER.debug(event.toString());
				}
			};
			service.addLifecycleListener(listener);

			tomcat.start();

			if (service.getServer().getState().isAvailable())
				LOGGER.debug(service.getServer().getState());

			// The servlet's init runs only after Tomcat has started.
			ws.init();

			String[] myIPs = getIPs();
			String s = "";
			for (String ip : myIPs) {
				s += "\n         " + protocol + "://" + ip + ":" + port + "/renrenix.local.Ping";
			}
			// Daemons start before await, because await blocks this thread until the server shuts
			// down.
			Servico.startDaemons(this);
			tomcat.getServer().await();

		} catch (LifecycleException e) {
			e.printStackTrace();
			LOGGER.debug("\n\n\n\n", "Não foi possível iniciar agente local", "\n\n",
					"VERIFIQUE SE NÃO HÁ 2 AGENTES ATIVOS", "\n\n\n", "Encerrando em 5s");
			// The exception message is published, then a five-second pause precedes exit with
			// status 1, as the log line announces.
			LocalMQTT.pub(this, e.getMessage());
			Tools.sleep(5000);
			System.exit(1);
		}
	}

	/**
	 * Incremented by each timerTick call and reset to 0 once the task sees 12 or more; getJ
	 * reports it.
	 */
	private int timerCount = 0;

	/**
	 * Each run schedules the next one on a new Timer and cancels its own, printing the time every 5
	 * minutes. After 12 ticks (60 minutes) a separator line is printed and the count restarts.
	 */
	private void timerTick() {
		timerCount++;
		Timer t = new Timer();

		TimerTask x = new TimerTask() {
			@Override
			public void run() {
				if (timerCount >= 12) {
					System.out.print("\n---------------------------");
					timerCount = 0;
				}
				System.out.println("\n" + Datetime.nowHH_MM_SS());
				t.cancel();
				timerTick();
			}
		};

		// Each Timer has its own thread; the task cancels its own Timer before timerTick creates
		// the next, so one timer is pending at a time.
		t.schedule(x, 5 * 60 * 1000);// 5 minutes
	}

	/**
	 * Set when the instance is constructed; getJ sends it as epoch milliseconds under
	 * timeInicioAgente.
	 */
	Date hrInstancia = new Date();

	@Override
	public JSONWrapper getPing() {
		return getJ();
	}

	@Override
	public JSONWrapper getJ() {
		JSONWrapper j = new JSONWrapper();
		// ip, path and token are left out when null or empty, while emp, timerCount and port are
		// always present.
		if (!Str.isEmptyOrNull(ip))
			j.put("ip", ip);
		if (!Str.isEmptyOrNull(path))
			j.put("dir", path);
		if (!Str.isEmptyOrNull(token))
			j.put("token", token);
		j.put("emp", emp);
		j.put("timerCount", timerCount);
		j.put("port", PORT_HTTP);
		j.put("timeInicioAgente", hrInstancia.getTime());
		return j;
	}
}
