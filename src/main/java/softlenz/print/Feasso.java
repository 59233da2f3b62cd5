package softlenz.print;

/** Feasso receipt printers: ESC/POS, 48 characters per line on 80 mm paper. */
public class Feasso extends EscPos {
}
