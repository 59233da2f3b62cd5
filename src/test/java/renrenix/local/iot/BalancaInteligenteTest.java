/*
 * Setup starts a scale on COM3 at zero weight, a local server and a webcam folder holding one PNG
 * frame. It then starts the BalancaInteligente daemon through Agente, with percentual-diferenca=3,
 * a photo folder and the takePicture upload entry. Tests rewrite the PNG and the weight, then
 * watch the uploads and the photo folder. The daemon and its window stay up for all tests.
 */
package renrenix.local.iot;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renrenix.local.Agente;
import renrenix.local.Balancas;
import renrenix.local.Servico;
import renrenix.local.Servidor;
import softlenz.util.Datetime;

/**
 * The smart scale in the agent: the scale stand-in on COM3, the webcam stand-in (a PNG file) and
 * the server stand-in; its window needs a display (Xvfb, DISPLAY).
 */
class BalancaInteligenteTest {
	static Balancas balancas;
	static Servidor servidor;
	static File camera, fotos;

	/**
	 * 64×48 pixels, with columns x < 32 in one colour. Changing only the right half changes 32 ×
	 * 48 = 1536 of 3072 pixels, which is 50%.
	 */
	static BufferedImage imagem(Color esquerda, Color direita) {
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 48; y++)
				img.setRGB(x, y, (x < 32 ? esquerda : direita).getRGB());
		return img;
	}

	@BeforeAll
	static void inicia() throws Exception {
		balancas = Balancas.inicia("COM3");
		balancas.peso("COM3", "00000");
		servidor = Servidor.inicia();
		File dir = new File(Servico.curDir(), "inteligente-" + System.nanoTime());
		camera = new File(dir, "webcam/CAM.png");
		fotos = new File(dir, "fotos");
		camera.getParentFile().mkdirs();
		ImageIO.write(imagem(Color.RED, Color.RED), "png", camera);
		// These properties pick the webcam driver that reads frames from a folder. They are set
		// before Agente.inicia so the daemon sees them.
		System.setProperty("renrenix.webcam.driver", "webcam.WebcamDePasta");
		System.setProperty("renrenix.webcam.pasta", camera.getParent());
		Agente.inicia("inteligente", "classe=renrenix.local.iot.BalancaInteligente\nnome-webcam=CAM\npercentual-diferenca=3\n"
				+ "pasta=" + fotos + "\nporta-balanca=COM3\nbal=7\nupload-entry-point="
				+ servidor.url("LocalAgentCmd/takePicture?emp=7") + "\n");
		// Gives the daemon time to open the camera and scale before any weight change.
		Thread.sleep(3000);
	}

	@Test
	void weighingsSaveAndUploadTheDistinctFrames() throws Exception {
		ImageIO.write(imagem(Color.RED, Color.GREEN), "png", camera);
		Thread.sleep(1500);
		balancas.peso("COM3", "00500");
		JSONObject n1 = servidor.espera(r -> r.getString("path").endsWith("takePicture")
				&& r.getJSONObject("params").getString("fot_id").contains("-n-1-peso-500-bal-7-dif-0.0.jpg"), 20);
		assertNotNull(n1);
		assertEquals("0.5", n1.getJSONObject("params").getString("fot_kg"));
		assertEquals("7", n1.getJSONObject("params").getString("bal"));
		BufferedImage enviada = ImageIO.read(new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(n1.getString("body64"))));
		assertEquals(64, enviada.getWidth());
		JSONObject n2 = servidor.espera(r -> r.getString("path").endsWith("takePicture")
				&& r.getJSONObject("params").getString("fot_id").contains("-n-2-peso-500-"), 10);
		assertEquals("50", n2.getJSONObject("params").getString("fot_dif"), "the older, red frame differs in half its pixels");
		// A wait of only 1 here checks that no third frame follows.
		assertNull(servidor.espera(r -> r.getJSONObject("params").optString("fot_id").contains("-n-3-peso-500-"), 1),
				"frames equal to a kept one are not kept");
		Thread.sleep(1500);
		assertEquals(0, fotos.list().length, "uploaded files are deleted");

		balancas.peso("COM3", "00002");
		Thread.sleep(2000);
		assertEquals(0, fotos.list().length, "a weight at the minimum saves nothing");
		balancas.peso("COM3", "00800");
		assertNotNull(servidor.espera(r -> r.getJSONObject("params").optString("fot_kg").equals("0.8"), 20));
	}

	@Test
	void visualizadorShowsTheFrames() throws Exception {
		// The capture is saved for inspection, and one pixel inside the frame label is sampled.
		BufferedImage tela = new Robot().createScreenCapture(new Rectangle(0, 0, 800, 700));
		ImageIO.write(tela, "png", new File(Servico.curDir(), "visualizador.png"));
		// the label (640x480 at 10,10 of the content) shows the frame: red on its left half
		Color c = new Color(tela.getRGB(100 + 200, 100 + 300));
		assertTrue(c.getRed() > 200 && c.getGreen() < 60, c.toString());
	}

	@Test
	void fileNameRules() {
		// Trace: bal 7, weighing time, 1250 grams and index 1 (printed as n-2), with diff 12.34
		// shown to one decimal as 12.3 and then the photo time. The name sits in the photo folder.
		BalancaInteligente bi = (BalancaInteligente) Agente.daemon("renrenix.local.iot.BalancaInteligente");
		Date peso = Datetime.toDate_YYYY_MM_DD_HH_MM_SS("2026-12-15 10:30:00");
		assertEquals(fotos + File.separator + "HrPeso-2026-12-15+10-30-00-HrFoto-2026-12-15+10-30-00.000-n-2-peso-1250-bal-7-dif-12.3.jpg",
				bi.getFilename(7, peso, 1250, 1, 12.34, peso));
	}
}
