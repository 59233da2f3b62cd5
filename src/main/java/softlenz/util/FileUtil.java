/*
 * Static helpers that read and write whole files, streams and URLs as bytes or text, convert bytes
 * to and from Base64, and stamp text on an image. The text readers and writers all go through the
 * byte methods, so each one holds the whole content in memory at once.
 */
package softlenz.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * File helpers. Text without a named charset is read and written in the platform's charset.
 */
public class FileUtil {

	public static void ensureDir(String path) {
		// mkdirs also makes missing parents. Its false result, for a folder that is already there
		// or can't be made, is ignored, so a later write is what reports a failure.
		new File(path).mkdirs();
	}

	public static byte[] fromBase64(String s) {
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
		// wrapped Base64 decodes as well as the unwrapped output of toBase64.
		return Base64.getMimeDecoder().decode(s);
	}

	public static String toBase64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] loadBinFile(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	public static byte[] loadBinInputStream(InputStream in) throws IOException {
		// The stream passed in is closed here, even when reading fails, so callers must not use it
		// again.
		try (InputStream is = in) {
			return is.readAllBytes();
		}
	}

	/** null when the URL can't be read. */
	public static byte[] loadBinUrl(String url) {
		try {
			return loadBinInputStream(new URL(url).openStream());
		} catch (Exception e) {
			// Any failure, a malformed URL included, is swallowed and yields null, so callers must
			// check for it.
			return null;
		}
	}

	public static String loadStringInputStream(InputStream in, String charset) throws IOException {
		// An unknown charset name throws UnsupportedEncodingException, which callers receive as an
		// IOException.
		return new String(loadBinInputStream(in), charset);
	}

	public static String loadTextFile(File f) throws IOException {
		return new String(loadBinFile(f), Charset.defaultCharset());
	}

	public static String loadTextFile(String path) throws IOException {
		return loadTextFile(new File(path));
	}

	public static String loadTextFileUTF8(File f) throws IOException {
		return new String(loadBinFile(f), StandardCharsets.UTF_8);
	}

	public static void saveBinFile(String path, byte[] bytes) throws IOException {
		// Creates or overwrites the file. Its folder must already exist; ensureDir can make it
		// first.
		Files.write(new File(path).toPath(), bytes);
	}

	public static void saveTextFile(File f, String text) throws IOException {
		Files.write(f.toPath(), text.getBytes(Charset.defaultCharset()));
	}

	public static void saveTextFile(String path, String text) throws IOException {
		saveTextFile(new File(path), text);
	}

	/**
	 * Draws the text onto the image, its baseline "bottom" pixels above the lower edge and its
	 * start "right" pixels left of the right edge, so successive calls stack lines in that corner.
	 */
	public static void waterMark(BufferedImage img, String text, Font font, Color color, int bottom, int right) {
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(font);
		g.setColor(color);
		// Example: on an 800x600 image with bottom 20 and right 200, the text starts at x 600 on
		// baseline y 580.
		g.drawString(text, img.getWidth() - right, img.getHeight() - bottom);
		g.dispose();
	}
}
