/*
 * Reads a serial scale and publishes its readings over MQTT. main is a probe: it runs LocalMQTT on
 * a background thread, tries serial settings on each COM port until a read returns a buffer, and
 * starts a daemon with the settings found. As a daemon, run derives the subtopic and opens the
 * reader from the properties. monitore then loops forever, publishing only when the raw buffer
 * changes and backing off on a steady weight or on repeated errors. Each publish sends the ping
 * JSON to balanca/ plus the subtopic, while go answers HTTP requests with the current reading.
 */
package renrenix.local.balanca;

import renrenix.local.Command;
import renrenix.local.LocalMQTT;
import renrenix.local.Servico;

import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

import softlenz.json.JSONWrapper;
import softlenz.util.Datetime;
import softlenz.util.Str;
import softlenz.util.Tools;

public class BalancaMQTT extends Servico implements LocalMQTT.Listener {

	public static void main(String[] args) throws Exception {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					LocalMQTT.main(args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		// The order of these arrays sets the probe order; data bits form the outer loop, so 8 is
		// tried on every port before 7.
		int[] baudRates = { 9600, 4800, 2400, 1200 };
		int[] stopBitsOptions = { 1, 2 };
		int[] parityOptions = { 0, 2, 1 };
		int[] dataBitOptions = { 8, 7, 6 };
		List<String> ports = LeitorRxTx.getAvailablePorts();
		LeitorRxTx instancia = null;
		System.out.println("Procurando balanca nas portas " + ports);
		System.out.println("Mantenha um peso sobre ela");
		dataBits: for (int dataBits : dataBitOptions) {
			// Ports are tried from the last listed to the first, and for each data-bit value a COM
			// port gets 4 × 2 × 3 = 24 combinations.
			for (int i = ports.size() - 1; i >= 0; i--) {
				String com = ports.get(i);
				System.out.println("--------------- " + com + "  dataBits:" + dataBits);
				if (com.toUpperCase().startsWith("COM"))
					for (int baudRate : baudRates)
						for (int stopBits : stopBitsOptions)
							for (int parity : parityOptions) {
								try {
									LeitorRxTx rxtx = new LeitorRxTx("MAIN", com, baudRate, dataBits, stopBits, parity,
											null);
									Peso p = rxtx.read(5);
									// The first combination whose read returns a buffer wins; the
									// labelled break leaves all loops at once, so no later port or
									// setting is tried.
									if (p.hasBuffer()) {
										instancia = rxtx;
										System.out.println(
												"! " + com + "    " + baudRate + " stopBits:" + stopBits + " dataBits:"
														+ dataBits + "  parity:" + parity);
										System.out.println("   Achou: " + p.toString());
										break dataBits;
									} else {
										System.out.println("buffer vazio!");
									}
									System.out.println(
											"- " + com + "    " + baudRate + " stopBits:" + stopBits + " dataBits:"
													+ dataBits + "  parity:" + parity);
								} catch (Exception e) {
									// An open or read failure prints the settings and moves on to
									// the next combination.
									System.out.println("---------------");
									System.out.println(com + "    " + baudRate + " stopBits:" + stopBits + " dataBits:"
											+ dataBits + "  parity:" + parity);
									System.out.println("    '" + e.getMessage() + "' ");
									System.out.println("---------------");
								}
							}
				else
					System.out.println("ignorando [" + com + "]");
			}
		}
		if (instancia != null) {
			Properties p = new Properties();
			p.put("port", instancia.port);
			p.put("baudRate", instancia.baudRate);
			p.put("dataBits", instancia.dataBits);
			p.put("stopBits", instancia.stopBits);
			p.put("parity", instancia.parity);
			// Fixed subtopic for the probe, so its readings go to balanca/balancaTeste.
			p.put("subTopic", "balancaTeste");
			BalancaMQTT b = new BalancaMQTT();
			b.setNome("TESTEBALANCA").setProperties(p).runAsDaemon();
		} else {
			System.out.println("Não encontrado");
		}
	}

	private Date hrUltimaLeitura = null;
	private String subTopic = "";

	private LeitorRxTx rxtx;

	public BalancaMQTT(LeitorRxTx rxtx) {
		this.rxtx = rxtx;
	}

	public BalancaMQTT() {
	}

	Properties prop = new Properties();

	@Override
	public Command setProperties(Properties prop) {
		this.prop = prop;
		return this;
	}

	@Override
	public String getParametro(String key) {
		// A missing key gives an empty string rather than null, so callers can use isEmpty or
		// equals directly.
		Object o = prop.get(key);
		if (o == null)
			return "";
		return o.toString();
	}

	JSONArray pesos = new JSONArray();
	/**
	 * Starting value for the comparison in monitore; the first read whose buffer differs from it
	 * is published.
	 */
	Peso pesoCorrente = new Peso("Einiciando", null);

	private void monitore() {
		System.out.println("Monitorando " + rxtx.port);
		int erros = 0;
		int iguais = 0;
		while (true) {
			try {
				// A successful read clears the consecutive error count.
				Peso p = rxtx.read(5);
				erros = 0;
				if (p.isPeso())
					hrUltimaLeitura = new Date();
				// Only a buffer that differs from the last published one is published; identical
				// readings just raise iguais.
				if (pesoCorrente.getBuffer().equals(p.getBuffer())) {
					iguais++;
					// peso estável repetido: espera progressiva antes de ler de novo
					if (pesoCorrente.getGramas() > 10 && iguais > 5) {
						// Above 10 grams, from the sixth repeat the loop sleeps 100 ms per repeat,
						// capped at 1 s (iguais 6 gives 600 ms, 10 or more gives 1000 ms), and
						// continue skips the regular 100 ms pause.
						Tools.sleep(100 * (iguais < 10 ? iguais : 10));
						continue;
					}
				} else {
					iguais = 0;
					// difTime is the milliseconds between this reading and the previously
					// published one.
					p.put("difTime", p.getTimestamp() - pesoCorrente.getTimestamp());
					pub(p);
				}
			} catch (Throwable e) {
				ultimaException = e;
				timeUltimaException = new Date();
				System.out.print("E");
				// Every failure prints E, and the eleventh consecutive one prints the message and
				// resets the count to 0. From the second consecutive failure the loop sleeps erros
				// × 10 seconds, so 2 gives 20 s and 10 gives 100 s; the reset eleventh failure
				// does not sleep.
				if (++erros > 10) {
					System.out.println("\nErro lendo balanca: " + e.getMessage());
					erros = 0;
				}
				if (erros > 1)
					Tools.sleepSeconds(erros * 10);
			}
			Tools.sleep(100);
		}
	}

	private void pub(Peso p) {
		pesoCorrente = p;
		// Trims to five before adding, so pesos holds at most six readings, oldest first.
		while (pesos.length() > 5)
			pesos.remove(0);
		// pesoCorrente and pesos are updated before pubMqtt, so a status built from them during
		// the publish already sees this reading.
		pesos.put(pesoCorrente.jsonObject);
		System.out.print("b" + pesoCorrente.sinalizacaoEm1Caracter());
		pubMqtt();
	}

	@Override
	public void run() {
		// Random start delay of 3, 4 or 5 seconds.
		Tools.sleepSeconds(3 + (int) (3 * Math.random()));
		Datetime.setThreadTimezone(TimeZone.getDefault());
		if (getParametro("subTopic") != null && !getParametro("subTopic").isEmpty()) {
			subTopic = getParametro("subTopic");
		} else {
			// With no subTopic parameter, the property name is used; a leading balanca in any case
			// is cut, then any leading '-', ' ' or '.'. "Balanca - Caixa1" gives "Caixa1", but a
			// remainder of three characters or fewer, as in "Balanca-01", keeps the full name.
			subTopic = getPropertieName();
			if (subTopic.toLowerCase().startsWith("balanca")) {
				String s = subTopic.substring("balanca".length());
				while (s.startsWith("-") || s.startsWith(" ") || s.startsWith("."))
					s = s.substring(1);
				if (s.length() > 3)
					subTopic = s;
			}
		}
		LocalMQTT.addListener(this);
		System.out.println("Iniciando Balança: " + getClass().getName() + " " + getParametro("port") + " baudRate="
				+ Str.strToInt(getParametro("baudRate")) + " dataBits=" + Str.strToInt(getParametro("dataBits"))
				+ " stopBits=" + Str.strToInt(getParametro("stopBits")) + " parity="
				+ Str.strToInt(getParametro("parity")) + " regex=" + getParametro("regex"));
		try {
			// If opening the reader fails, the error is recorded and published and run returns
			// without monitoring.
			rxtx = new LeitorRxTx(getPropertieName(), getParametro("port"),
					Str.strToInt(getParametro("baudRate")), Str.strToInt(getParametro("dataBits")),
					Str.strToInt(getParametro("stopBits")), Str.strToInt(getParametro("parity")),
					getParametro("regex"));
		} catch (Exception e) {
			ultimaException = e;
			timeUltimaException = new Date();
			System.out.println("  *** Falhou: " + e.getMessage() + " " + e.getClass().getName());
			LocalMQTT.pubException(this, e);
			return;
		}

		try {
			// A failed first read is recorded and published, but monitoring still starts.
			Peso p = rxtx.read(10);
			System.out.println("    leitura: " + p);
		} catch (Exception e) {
			ultimaException = e;
			timeUltimaException = new Date();
			System.out.println("  *** Falhou: " + e.getMessage() + " " + e.getClass().getName());
			LocalMQTT.pubException(this, e);
		}

		try {
			monitore();
		} catch (Exception e) {
			ultimaException = e;
			timeUltimaException = new Date();
			System.out.println("  *** Falhou: " + e.getMessage() + " " + e.getClass().getName());
			LocalMQTT.pubException(this, e);
		}
	}

	@Override
	public Peso go(HttpServletRequest request) throws Exception {
		// Stamps the shared current reading with the request time in milliseconds and returns that
		// same object.
		pesoCorrente.put("now", new Date().getTime());
		return pesoCorrente;
	}

	private void pubMqtt() {
		Date d = new Date();
		JSONWrapper j = getPing();
		j.put("now", d.getTime() + "");
		j.put("time", Datetime.toStr_YYYY_MM_DD_HH_MM_SS(d));

		// now is sent as a string of milliseconds, time as formatted text.
		LocalMQTT.pubX("balanca/" + subTopic, j.toString());
	}

	@Override
	public JSONWrapper getJ() {
		JSONWrapper j = super.getJ();
		// rxtx is false while no reader is set, as before run opens one or after opening failed.
		if (rxtx == null)
			j.put("rxtx", false);
		else {
			j.put("porta", rxtx.port);
			if (!Str.isEmptyOrNull(rxtx.regex))
				j.put("regex", rxtx.regex);
		}
		if (hrUltimaLeitura != null)
			j.put("timeUltimaLeitura", hrUltimaLeitura.getTime());
		if (!Str.isEmptyOrNull(subTopic))
			j.put("subTopic", subTopic);
		j.put("pesos", pesos);
		return j;
	}
}
