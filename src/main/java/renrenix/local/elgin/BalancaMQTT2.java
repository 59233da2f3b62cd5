/*
 * Listens to a scale on a serial port and publishes each changed STX/ETX frame over MQTT. The
 * class itself is the port listener. The detectarZeros thread sends ENQ only when the scale has
 * been silent for a second. Both the listener and the thread lock on the serialPort field, so
 * arrival times and frame state are read and written one thread at a time. run must assign and
 * open that field before the thread starts, because the thread locks on it.
 */
package renrenix.local.elgin;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import renrenix.local.LocalMQTT;
import renrenix.local.Parametro;
import renrenix.local.Servico;
import renrenix.local.balanca.Peso;

import java.util.Date;
import java.util.TimeZone;

import softlenz.util.Datetime;
import softlenz.util.Str;
import softlenz.util.Tools;

public class BalancaMQTT2 extends Servico implements LocalMQTT.Listener, SerialPortDataListener {
	private String subTopic = "";
	private SerialPort serialPort;

	public BalancaMQTT2() {
		super.parametros = new Parametro[]{
			new Parametro("port", "Porta", "text", "COM1", true),
			new Parametro("baudRate", "Baudrate", "text", "9600", true),
			new Parametro("subTopic", "Sub Topico MQTT", "text", "", true)
		};
	}

	@Override
	public void run() {
		Datetime.setThreadTimezone(TimeZone.getDefault());
		// Same sub-topic rule as a plain name: a "balanca" prefix and leading '-', ' ' or '.' are
		// removed only when more than three characters are left.
		if (getParametro("subTopic") != null && !getParametro("subTopic").isEmpty()) {
			subTopic = getParametro("subTopic");
		} else {
			subTopic = getPropertieName();
			if (subTopic.toLowerCase().startsWith("balanca")) {
				String s = subTopic.substring("balanca".length());
				while (s.startsWith("-") || s.startsWith(" ") || s.startsWith(".")) {
					s = s.substring(1);
				}
				if (s.length() > 3) {
					subTopic = s;
				}
			}
		}
		LocalMQTT.addListener(this);

		String porta = getParametro("port");
		int baudRate = Str.strToInt(getParametro("baudRate"));

		System.out.println("Iniciando Balança: " + getClass().getName()
				+ " " + porta + " baudRate=" + baudRate + " dataBits=8 (fixo)" + " stopBits=1 (fixo)"
				+ " parity=NONE (fixo)" + " regex=" + getParametro("regex"));

		serialPort = SerialPort.getCommPort(porta);

		serialPort.setComPortParameters(
				baudRate,
				8,
				SerialPort.ONE_STOP_BIT,
				SerialPort.NO_PARITY
		);
		serialPort.setComPortTimeouts(
				SerialPort.TIMEOUT_NONBLOCKING,
				0,
				0
		);

		if (!serialPort.openPort()) {
			System.out.println("Erro ao abrir a porta: " + porta);

			// Lista as portas disponíveis para ajudar a depurar
			SerialPort[] portas = SerialPort.getCommPorts();
			if (portas == null || portas.length == 0) {
				System.out.println("Nenhuma porta COM disponível");
			} else {
				System.out.println("Portas Disponíveis:");
				for (SerialPort p : portas) {
					System.out.println(p.getSystemPortName() + " " + p.getDescriptivePortName() + " " + p.getPortDescription());
				}
				System.out.println("-----------------------------------");
			}
			return;
		} else {
			serialPort.addDataListener(this);
			System.out.println("Escutando balanca: " + porta);
		}
		// Started only after a successful open, so serialPort is not null when the thread first
		// locks on it.
		new Thread(detectarZeros).start();
	}

	/**
	 * Wakes every 100 ms. Before any byte has arrived it sleeps 1 s and then sends ENQ, holding
	 * the lock the whole time, so the listener waits meanwhile. After data has arrived, ENQ is
	 * sent only once the last arrival is 1000 ms old or more. For example, data at 400 ms ago
	 * sends nothing, and data at 1200 ms ago sends ENQ and prints '0'.
	 */
	Runnable detectarZeros = new Runnable() {
		@Override
		public void run() {
			while (true) {
				Tools.sleep(100);
				synchronized (serialPort) {
					if (hrUltimaChegadaNaSerial == null) {
						Tools.sleep(1000);
						serialPort.writeBytes(new byte[]{0x05}, 1);
					} else if (Datetime.milisecondsUntilNow(hrUltimaChegadaNaSerial) < 1000) {
						// dados recentes: não reenvia ENQ
					} else {
						try {
							serialPort.writeBytes(new byte[]{0x05}, 1);
							System.out.print('0');
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

	};

	@Override
	public int getListeningEvents() {
		return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
	}

	/**
	 * This state is shared by the listener and detectarZeros and only touched inside
	 * synchronized(serialPort).
	 */
	Date hrUltimaChegadaNaSerial = null;
	Date hrUltimoBuffer = null;
	String bufferCorrente = "";
	StringBuffer frame = null;

	@Override
	public void serialEvent(SerialPortEvent event) {
		if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
			return;
		}
		synchronized (serialPort) {
			int available = serialPort.bytesAvailable();
			if (available <= 0)
				return;
			// Stamped whenever bytes arrive, even if no frame completes, which holds back the next
			// ENQ for a second.
			hrUltimaChegadaNaSerial = new Date();
			byte[] buffer = new byte[available];
			int bytesLidos = serialPort.readBytes(buffer, available);
			// frame outlives the event, so a frame split across two reads is joined; bytes
			// outside a frame print 'x' and are discarded.
			for (int i = 0; i < bytesLidos; i++) {
				byte b = buffer[i];
				if (b == 0x02) {
					frame = new StringBuffer();
				} else if (frame == null) {
					System.out.print('x');
				} else if (b == 0x03) {
					String novoBuffer = frame.toString();
					// An unchanged frame is not republished, so a steady reading of "001234" goes
					// out once.
					if (novoBuffer.equals(bufferCorrente))
						continue;
					hrUltimoBuffer = new Date();
					bufferCorrente = novoBuffer;
					// Clearing frame makes bytes after ETX and before the next STX count as
					// outside a frame.
					frame = null;
					trigger();
				} else {
					frame.append((char) b);
				}
			}
		}
	}

	private void trigger() {
		System.out.println("trigger: " + bufferCorrente);
		// Publishes the latest frame with epoch milliseconds and a formatted time added, on
		// "balanca/" plus the sub-topic.
		Peso p = new Peso(bufferCorrente, "");
		Date d = new Date();
		p.put("now", d.getTime() + "");
		p.put("time", Datetime.toStr_YYYY_MM_DD_HH_MM_SS(d));
		LocalMQTT.pubX("balanca/" + subTopic, p.toString());
	}

}
