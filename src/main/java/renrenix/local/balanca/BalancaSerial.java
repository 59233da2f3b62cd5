/*
 * Polls a scale over a serial port and prints each new reading. A background thread writes a
 * request byte every 300 ms. Meanwhile a jSerialComm data listener gathers the bytes between STX
 * and ETX and prints the frame when it differs from the last one. The main thread only sleeps so
 * the process stays alive.
 */
package renrenix.local.balanca;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

public class BalancaSerial {

	public static void main(String[] args) {
		String porta = "COM15"; // coloque a sua porta aqui

		SerialPort serialPort = SerialPort.getCommPort(porta);
		serialPort.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		serialPort.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 0, 0);

		if (!serialPort.openPort()) {
			System.out.println("Erro ao abrir a porta: " + porta);
			return;
		}

		System.out.println("Porta aberta: " + porta);

		StringBuilder frame = new StringBuilder();
		// One-element arrays let the anonymous listener update values captured from final locals;
		// the StringBuilder is changed in place, so it needs no wrapper.
		final boolean[] dentroFrame = { false };
		final String[] ultimoFrame = { null };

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
				// The loop uses n, the count actually read, not available; bytes outside an
				// STX/ETX pair are dropped because dentroFrame is false there.
				int n = serialPort.readBytes(buffer, available);
				for (int i = 0; i < n; i++) {
					byte b = buffer[i];
					if (b == 0x02) { // STX
						frame.setLength(0);
						dentroFrame[0] = true;
					} else if (b == 0x03) { // ETX
						dentroFrame[0] = false;
						String conteudo = frame.toString();
						// A steady weight repeats the same frame at every request, so it is
						// printed once until the value changes.
						if (ultimoFrame[0] == null || !conteudo.equals(ultimoFrame[0])) {
							ultimoFrame[0] = conteudo;
							System.out.println("BUFFER: [" + conteudo + "]");
						}
					} else if (dentroFrame[0]) {
						frame.append((char) b);
					}
				}
			}
		});

		// Pede o peso periodicamente (Thread separada)
		new Thread(() -> {
			try {
				byte[] comando = new byte[] { 0x05 }; // PEDE o peso
				while (true) {
					serialPort.writeBytes(comando, 1);
					Thread.sleep(300); // envia a cada 300ms
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();

		// Mantém o programa vivo
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
