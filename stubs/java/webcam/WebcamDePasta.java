package webcam;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.github.sarxos.webcam.WebcamDevice;
import com.github.sarxos.webcam.WebcamDriver;
import com.github.sarxos.webcam.WebcamException;

/**
 * Webcam stand-in: a webcam-capture driver whose webcams are the PNG files of a folder (system
 * property renrenix.webcam.pasta, default "webcam"): "GENERAL WEBCAM 2.png" is the webcam
 * "GENERAL WEBCAM 2", and each frame it gives is that file as it is at that moment, so a run
 * changes the picture by writing the file again. Chosen with -Drenrenix.webcam.driver=webcam.WebcamDePasta.
 */
public class WebcamDePasta implements WebcamDriver {

	@Override
	public List<WebcamDevice> getDevices() {
		List<WebcamDevice> result = new ArrayList<>();
		File[] ff = new File(System.getProperty("renrenix.webcam.pasta", "webcam")).listFiles((d, n) -> n.endsWith(".png"));
		if (ff != null)
			for (File f : ff)
				result.add(new Dispositivo(f));
		return result;
	}

	@Override
	public boolean isThreadSafe() {
		return true;
	}

	static class Dispositivo implements WebcamDevice {
		private final File arquivo;
		private boolean aberto;

		Dispositivo(File arquivo) {
			this.arquivo = arquivo;
		}

		@Override
		public String getName() {
			return arquivo.getName().substring(0, arquivo.getName().length() - 4);
		}

		@Override
		public Dimension[] getResolutions() {
			return new Dimension[] { getResolution() };
		}

		@Override
		public Dimension getResolution() {
			BufferedImage img = getImage();
			return new Dimension(img.getWidth(), img.getHeight());
		}

		/**
		 * Ignored here, unlike a real camera driver, so frames always keep the file's own size.
		 */
		@Override
		public void setResolution(Dimension size) {
		}

		/** The file's picture, in RGB as a camera gives it. */
		@Override
		public BufferedImage getImage() {
			try {
				BufferedImage lida = ImageIO.read(arquivo);
				BufferedImage img = new BufferedImage(lida.getWidth(), lida.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
				img.getGraphics().drawImage(lida, 0, 0, null);
				return img;
			} catch (IOException e) {
				throw new WebcamException(e);
			}
		}

		@Override
		public void open() {
			aberto = true;
		}

		@Override
		public void close() {
			aberto = false;
		}

		@Override
		public void dispose() {
			aberto = false;
		}

		@Override
		public boolean isOpen() {
			return aberto;
		}
	}
}
