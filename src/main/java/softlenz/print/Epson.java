package softlenz.print;

/** Epson TM receipt printers: 48 characters per line with font A on 80 mm paper. */
public class Epson extends EscPos {
}
