/*
 * Keeps one open webcam per name and compares captured frames. getInstance opens a camera on first
 * request and reuses it afterwards.
 */
package renrenix.local.iot;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamDriver;

import softlenz.web.ToInterfaceException;

/**
 * A webcam through webcam-capture, opened once per name. The driver is the library's own unless
 * the system property renrenix.webcam.driver names another WebcamDriver class.
 */
public class Cam {
	/**
	 * Guarded by the synchronized getInstance.
	 */
	private static final Map<String, Cam> instancias = new HashMap<>();

	private final Webcam webcam;

	private Cam(Webcam webcam) {
		this.webcam = webcam;
		// The camera is opened as it is created and is never closed here.
		webcam.open();
	}

	@SuppressWarnings("unchecked")
	public static synchronized Cam getInstance(String webcamName) throws ReflectiveOperationException {
		Cam cam = instancias.get(webcamName);
		if (cam == null) {
			String driver = System.getProperty("renrenix.webcam.driver");
			// A custom driver is set only before the first camera opens, while the map is still
			// empty.
			if (driver != null && instancias.isEmpty())
				Webcam.setDriver((Class<? extends WebcamDriver>) Class.forName(driver));
			Webcam w = Webcam.getWebcamByName(webcamName);
			if (w == null)
				throw new ToInterfaceException("Webcam não encontrada: " + webcamName + " - disponíveis: " + Webcam.getWebcams());
			cam = new Cam(w);
			instancias.put(webcamName, cam);
		}
		return cam;
	}

	public BufferedImage getImage() {
		return webcam.getImage();
	}

	/** Percentage (0 to 100) of the pixels whose colour differs; images of other sizes differ wholly. */
	public static double getImageDifference(BufferedImage a, BufferedImage b) {
		if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight())
			return 100;
		long diferentes = 0;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				if ((a.getRGB(x, y) & 0xffffff) != (b.getRGB(x, y) & 0xffffff))
					diferentes++;
		// The long product avoids int overflow on large images; on 640x480, 3072 differing pixels
		// give 1.0.
		return 100.0 * diferentes / ((long) a.getWidth() * a.getHeight());
	}
}
