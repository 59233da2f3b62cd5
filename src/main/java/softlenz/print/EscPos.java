/*
 * Builds an ESC/POS byte buffer and sends it to a printer. The default constructor starts with a
 * reset; the chainable methods then append text and commands in call order. sendToPrinter finds
 * the queue by name and sends the buffer raw. Subclasses change the line width or the cut
 * sequence.
 */
package softlenz.print;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

/**
 * Collects ESC/POS bytes for a receipt printer and sends them raw to a named print queue. Text is
 * encoded in the printer's code page (CP850).
 */
public class EscPos {
	private static final byte ESC = 0x1B;
	private static final byte GS = 0x1D;
	/**
	 * getBytes writes characters the code page lacks as its replacement byte.
	 */
	private static final Charset CODE_PAGE = Charset.forName("IBM850");

	/**
	 * Subclasses write their own command bytes here.
	 */
	protected final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	/** Starts with the printer reset (ESC @). */
	public EscPos() {
		bytes.writeBytes(new byte[] { ESC, '@' });
	}

	/** Bytes already laid out elsewhere, sent as they are. */
	public EscPos(byte[] raw) {
		// No reset is added, so the raw bytes must already carry any setup they need.
		bytes.writeBytes(raw);
	}

	public static String[] getAvailablePrinters() {
		PrintService[] ps = PrintServiceLookup.lookupPrintServices(null, null);
		String[] names = new String[ps.length];
		for (int i = 0; i < ps.length; i++)
			names[i] = ps[i].getName();
		return names;
	}

	/** The print service of that name (case ignored), null if there is none. */
	public static PrintService getPrinter(String name) {
		for (PrintService p : PrintServiceLookup.lookupPrintServices(null, null))
			if (p.getName().equalsIgnoreCase(name)) return p;
		return null;
	}

	/**
	 * 48 columns is the default; narrower printers override this.
	 */
	public int getCharPerLine() {
		return 48;
	}

	public EscPos print(String s) {
		bytes.writeBytes(s.getBytes(CODE_PAGE));
		return this;
	}

	public EscPos println(String s) {
		return print(s).nl();
	}

	public EscPos nl() {
		bytes.write('\n');
		return this;
	}

	/** ESC a 1: centred lines from here on. */
	public EscPos center() {
		bytes.writeBytes(new byte[] { ESC, 'a', 1 });
		return this;
	}

	/** ESC ! n: print mode bits (8 bold, 16 double height, 32 double width, 128 underline). */
	public EscPos style(int bits) {
		// Bits combine: 8 | 16 = 24 gives bold, double-height text.
		bytes.writeBytes(new byte[] { ESC, '!', (byte) bits });
		return this;
	}

	/** Back to the normal print mode. */
	public EscPos _style() {
		return style(0);
	}

	public EscPos feedAndCut() {
		return feedAndCut(4);
	}

	/** Feeds n lines, then cuts the paper (GS V 1, partial cut). */
	public EscPos feedAndCut(int lines) {
		// The line count is cast to a byte, so 256 wraps to 0.
		bytes.writeBytes(new byte[] { ESC, 'd', (byte) lines });
		bytes.writeBytes(new byte[] { GS, 'V', 1 });
		return this;
	}

	public byte[] getBytes() {
		return bytes.toByteArray();
	}

	/** Sends the bytes raw to the named print queue. */
	public void sendToPrinter(String printerName) throws PrintException {
		PrintService p = getPrinter(printerName);
		if (p == null) throw new PrintException("Impressora nao encontrada: " + printerName);
		DocPrintJob job = p.createPrintJob();
		// The bytes go out as one job with no print attributes.
		job.print(new SimpleDoc(getBytes(), DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
	}
}
