/*
 * Runs DoublePrintStream.main with System.out and System.err saved and restored, then checks that
 * log/log.txt holds exactly the four lines it printed.
 */
package renrenix.local;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class DoublePrintStreamTest {

	@Test
	void mainWritesToConsoleAndLogFile() throws Exception {
		// The folder is created first so that log/log.txt can be written.
		new File("log").mkdirs();
		PrintStream out = System.out, err = System.err;
		try {
			DoublePrintStream.main(new String[0]);
			// Flushing pushes any buffered lines to the file before it is read below.
			System.out.flush();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		assertEquals("x\ny\n1\n2\n", Files.readString(new File("log/log.txt").toPath()));
	}
}
