/*
 * Copies every write to a second stream besides the wrapped one; main shows the use, sending
 * System.out and System.err to both the console and one log file.
 */
package renrenix.local;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

	public class DoublePrintStream extends PrintStream {
		PrintStream out1;
		PrintStream out2;
	    /**
	     * A write failure is kept here instead of thrown, and printed to out1 at the start of the
	     * next write.
	     */
	    private Exception exc;
		public DoublePrintStream(PrintStream out1, PrintStream out2) {
			super(out1);
			this.out1 = out1;
			this.out2 = out2;
		}
	    @Override
	    public void write(byte[] buf, int off, int len) {
	        try {
	            if (exc != null) {
	            	try {exc.printStackTrace(out1);} catch (Exception ee) {}
	                exc = null;
	            }

	            super.write(buf, off, len);
	            out2.write(buf, off, len);
	        } catch (Exception e) {
	            exc = e;
	        }
	    }

	    @Override
	    public void flush() {
	        // Flushes out1 through the base class, then out2.
	        super.flush();

	        out2.flush();
	    }

	    public static void main(String args[]) throws FileNotFoundException {

	    	PrintStream out2 = new PrintStream(new FileOutputStream("log/log.txt"));
	    	System.setOut(new DoublePrintStream(System.out, out2));
	    	System.setErr(new DoublePrintStream(System.err, out2));
	    	out2.println("x");
	    	out2.println("y");
	    	System.out.println("1");
	    	System.out.println("2");
	    	
	    }
	}
