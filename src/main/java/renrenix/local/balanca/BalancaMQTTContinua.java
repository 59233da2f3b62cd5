/*
 * Publishes the raw output of a serial scale over MQTT as it arrives. run derives the subtopic,
 * then opens a LeitorRxTx with this object as its buffer handler, under a lock that every instance
 * shares, and calls the reader's continuo. Each buffer reaching onBuffer is published to the
 * subtopic with the ping JSON and timing fields, unless it repeats the previous buffer within ten
 * seconds. Failures are recorded in ultimaException and published rather than thrown.
 */
package renrenix.local.balanca;

import renrenix.local.Command;
import renrenix.local.LocalMQTT;
import renrenix.local.Servico;

import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.json.JSONArray;

import softlenz.json.JSONWrapper;
import softlenz.util.Datetime;
import softlenz.util.Str;
import softlenz.util.Tools;

public class BalancaMQTTContinua extends Servico implements LocalMQTT.Listener, LeitorRxTx.BufferHandler {
	public static final String VERSION = "1.0";
	private Date hrUltimaLeitura = null;
	private String subTopic = "";
	private LeitorRxTx rxtx;

	public BalancaMQTTContinua(LeitorRxTx rxtx) {
		this.rxtx = rxtx;
	}

	public BalancaMQTTContinua() {
	}

	Properties prop = new Properties();

	@Override
	public Command setProperties(Properties prop) {
		this.prop = prop;
		return this;
	}

	@Override
	public String getParametro(String key) {
		Object o = prop.get(key);
		if (o == null)
			return "";
		return o.toString();
	}

	private void monitore() {
		System.out.println("Monitorando " + rxtx.port);

		try {
			// A failure is printed and published as an error.
			rxtx.continuo();
		} catch (Exception e) {
			e.printStackTrace();
			LocalMQTT.pubErro(this, "Balança " + rxtx.port + " - " + e.getMessage());
		}
	}

	@Override
	public void run() {
		// Random start delay of 3, 4 or 5 seconds.
		Tools.sleepSeconds(3 + (int) (3 * Math.random()));
		Datetime.setThreadTimezone(TimeZone.getDefault());
		// An explicit subTopic only loses its accents; a derived one also gets the fromDev/
		// prefix, so "Balanca.Caixa1" becomes "fromDev/Caixa1".
		if (getParametro("subTopic") != null && !getParametro("subTopic").isEmpty()) {
			subTopic = Str.noAccent(getParametro("subTopic"));
		} else {
			subTopic = Str.noAccent(getPropertieName());
			if (subTopic.toLowerCase().startsWith("balanca")) {
				String s = subTopic.substring("balanca".length());
				while (s.startsWith("-") || s.startsWith(" ") || s.startsWith("."))
					s = s.substring(1);
				if (s.length() > 3)
					subTopic = s;
			}
			subTopic = "fromDev/" + subTopic;
		}
		LocalMQTT.addListener(this);
		// COM1 waits three more seconds before opening.
		if (getParametro("port").equals("COM1"))
			Tools.sleepSeconds(3);
		System.out.println("Iniciando Balança: " + getClass().getName() + " " + getParametro("port") + " baudRate="
				+ Str.strToInt(getParametro("baudRate")) + " dataBits=" + Str.strToInt(getParametro("dataBits"))
				+ " stopBits=" + Str.strToInt(getParametro("stopBits")) + " parity="
				+ Str.strToInt(getParametro("parity")) + " regex=" + getParametro("regex"));

		LocalMQTT.pub(this, "Iniciando");

		try {
			// SYNC is static, so reader construction is serialized across all instances of this
			// class.
			synchronized (SYNC) {
				rxtx = new LeitorRxTx(this, getPropertieName(), getParametro("port"),
						Str.strToInt(getParametro("baudRate")), Str.strToInt(getParametro("dataBits")),
						Str.strToInt(getParametro("stopBits")), Str.strToInt(getParametro("parity")));
			}
		} catch (Exception e) {
			ultimaException = e;
			timeUltimaException = new Date();
			LocalMQTT.pubException(this, e);
			return;
		}
		try {
			monitore();
		} catch (Exception e) {
			ultimaException = e;
			timeUltimaException = new Date();
			LocalMQTT.pubException(this, e);
		}
	}

	public static final String SYNC = "";
	Date bufferChange = new Date();
	String buffer = "";
	JSONArray buffers = new JSONArray();

	@Override
	public void onBuffer(String buffer, String lastBuffer, Date lastBufferTime) {
		try {
			hrUltimaLeitura = new Date();
			// A buffer equal to lastBuffer is dropped while lastBufferTime is under 10 seconds
			// old, so an unchanged value is sent again only once that age reaches 10 seconds.
			if (buffer.equals(lastBuffer) && Datetime.secondsUntilNow(lastBufferTime) < 10)
				return;
			boolean nova = false;
			// Change detection uses this.buffer, the last buffer accepted here; a change records
			// its time and adds a history entry to buffers, trimmed to at most six.
			if (!buffer.equals(this.buffer)) {
				bufferChange = new Date();
				nova = true;
				JSONWrapper j = new JSONWrapper();
				j.put("buffer", buffer);
				j.put("bufferChange", Datetime.toStr_YYYY_MM_DD_HH_MM_SS(bufferChange));
				j.put("bufferChangeTimestamp", bufferChange.getTime() + "");
				while (buffers.length() > 5)
					buffers.remove(0);
				buffers.put(j);
			}
			// Updated on every accepted call, so nova is true only for the first publish of a new
			// value.
			this.buffer = buffer;

			// pubMqtt
			Date now = new Date();
			// bufferChange keeps the time the current value first appeared, so repeated publishes
			// of one value carry that same time.
			JSONWrapper j = getPing();
			j.put("nova", nova);
			j.put("now", Datetime.toStr_YYYY_MM_DD_HH_MM_SS(now));
			j.put("nowTimestamp", now.getTime() + "");
			j.put("buffer", buffer);
			j.put("bufferChange", Datetime.toStr_YYYY_MM_DD_HH_MM_SS(bufferChange));
			j.put("bufferChangeTimestamp", bufferChange.getTime() + "");
			j.put("lastBuffer", lastBuffer);
			j.put("lastBufferTimestamp", lastBufferTime.getTime() + "");
			j.put("lastBufferTime", Datetime.toStr_YYYY_MM_DD_HH_MM_SS(lastBufferTime));
			LocalMQTT.pubX(subTopic, j.toString());
		} catch (Exception e) {
			// Exceptions are recorded and published instead of propagating to the caller of this
			// handler.
			ultimaException = e;
			timeUltimaException = new Date();
			System.out.print("E");
			LocalMQTT.pubException(this, e);
		}
	}

	@Override
	public JSONWrapper getJ() {
		JSONWrapper j = super.getJ();
		// Same status fields as the polling variant, without the reading history.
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
		return j;
	}
}
