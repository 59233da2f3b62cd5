package softlenz.print;

/** Narrow (58 mm) printers that fit 33 characters on a line. */
public class WTY33char extends EscPos {
	@Override
	public int getCharPerLine() {
		return 33;
	}
}
