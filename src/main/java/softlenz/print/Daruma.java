/*
 * Replaces the inherited cut with ESC d feed followed by ESC m.
 */
package softlenz.print;

/** Daruma receipt printers: 48 characters per line, cut with ESC m. */
public class Daruma extends EscPos {
	@Override
	public EscPos feedAndCut(int lines) {
		bytes.writeBytes(new byte[] { 0x1B, 'd', (byte) lines, 0x1B, 'm' });
		return this;
	}
}
