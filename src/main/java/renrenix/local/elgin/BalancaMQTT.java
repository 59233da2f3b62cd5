/*
 * Listens to a scale on a serial port and publishes each new weight frame over MQTT. run chooses
 * the MQTT sub-topic, opens the port with fixed 8N1 framing and registers a listener. The listener
 * collects the bytes between STX (0x02) and ETX (0x03) and publishes a frame only when it differs
 * from the one before. A background thread sends ENQ (0x05) every 300 ms to ask the scale for a
 * reading, and tries to reopen the port when it finds it closed.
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

public class BalancaMQTT extends Servico implements LocalMQTT.Listener {
	private String subTopic = "";
	private SerialPort serialPort;

	public BalancaMQTT() {
		this.parametros = new Parametro[]{
			new Parametro("port", "Porta", "text", "COM1", true),
			new Parametro("baudRate", "Baudrate", "text", "9600", true),
			new Parametro("subTopic", "Sub Topico MQTT", "text", "", true)
		};
	}

	@Override
	public void run() {
		Datetime.setThreadTimezone(TimeZone.getDefault());
		// With no subTopic set, the property name is used. A "balanca" prefix and any leading '-',
		// ' ' or '.' are stripped only when more than three characters remain. For example,
		// "balanca-loja01" becomes "loja01", but "balanca.ab" keeps the full name.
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

		// This local port object is the one the listener and the polling thread below capture.
		SerialPort serialPort = SerialPort.getCommPort(porta);

		serialPort.setComPortParameters(
            baudRate,
            8,
            SerialPort.ONE_STOP_BIT,
            SerialPort.NO_PARITY
          );
          // Non-blocking reads make readBytes return only what has already arrived, which matches
          // the bytesAvailable count in the listener.
          serialPort.setComPortTimeouts(
            SerialPort.TIMEOUT_NONBLOCKING, 
            0, 
            0
          );

          if (!serialPort.openPort()){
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

			// When the port fails to open, the method returns before any listener or polling
			// thread is set up, so this service publishes nothing.
			return;
		}

		System.out.println("Escutando Balanca: " + porta);

		// The frame state lives in one-element arrays so the anonymous listener can change these
		// captured locals. The state lasts across events, so a frame split between two reads is
		// joined.
		final StringBuilder frame = new StringBuilder();
		final boolean[] dentroFrame = {false};
		final String[] ultimoFrame = {null};

		serialPort.addDataListener(new SerialPortDataListener() {
			@Override
			public int getListeningEvents() {
				return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
			}
			@Override
			public void serialEvent(SerialPortEvent event) {
				if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE)
					return;
				int available = serialPort.bytesAvailable();
				if (available <= 0)
					return;
				byte[] buffer = new byte[available];
				int bytesLidos = serialPort.readBytes(buffer, available);
				for (int i = 0; i < bytesLidos; i++) {
					byte b = buffer[i];
					// STX starts a new frame and ETX ends it; bytes outside a frame are dropped.
					if (b == 0x02) {
						frame.setLength(0);
						dentroFrame[0] = true;
					} else if (b == 0x03) {
						dentroFrame[0] = false;
						String conteudo = frame.toString();
						// Publishes only on change, so a steady weight that the scale resends
						// after every ENQ goes out once.
						if (ultimoFrame[0] == null || !conteudo.equals(ultimoFrame[0])) {
							ultimoFrame[0] = conteudo;
							trigger(conteudo);
						}
					} else if (dentroFrame[0]) {
						frame.append((char) b);
					}
				}
			}
		});

		// Thread de polling — envia ENQ a cada 300ms
		new Thread(() -> {
			byte[] comando = {0x05};
			// The loop never ends, so the thread keeps polling for the life of the process.
			while (true) {
				try {
					if (serialPort.isOpen()) {
						serialPort.writeBytes(comando, 1);
					} else {
						// A closed port waits 1 s before a reopen attempt, and a failed attempt
						// adds 2 s after listing the available ports.
						System.out.println("Porta fechada - reconectando...");
						Tools.sleep(1000);
						if (!serialPort.openPort()) {
							System.out.println("Erro ao abrir a porta: " + porta);
							SerialPort[] portas = SerialPort.getCommPorts();
							if (portas == null || portas.length == 0) {
								System.out.println("Nenhuma porta COM disponível");
							} else {
								System.out.println("Portas Disponíveis:");
								for (SerialPort p : portas) {
									System.out.println(p.getSystemPortName() + " " + p.getDescriptivePortName() + " " + p.getPortDescription());
								}
							}
							System.out.println("-----------------------------------");
							Tools.sleep(2000);
						}
						serialPort.openPort();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Tools.sleep(300);
			}
		}).start();
	}
	private void trigger(String conteudo) {
		System.out.println("\nPeso: " + conteudo);
		// Adds the current epoch milliseconds and a formatted timestamp, then publishes on
		// "balanca/" plus the sub-topic.
		Peso p = new Peso(conteudo, "");
		Date d = new Date();
		p.put("now", d.getTime() + "");
		p.put("time", Datetime.toStr_YYYY_MM_DD_HH_MM_SS(d));
		LocalMQTT.pubX("balanca/" + subTopic, p.toString());
	}

}
