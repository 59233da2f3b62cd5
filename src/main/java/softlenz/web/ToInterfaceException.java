/*
 * Unchecked, so it passes through methods that have no throws clause; getHttpErrorCode always
 * reports 500, taken from HttpCode.
 */
package softlenz.web;

/** An error whose message is meant for the caller's screen; answered with HTTP 500. */
public class ToInterfaceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ToInterfaceException(String msg) {
		super(msg);
	}

	public ToInterfaceException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public int getHttpErrorCode() {
		return HttpCode.ERRO_INTERNO_500.getCode();
	}
}
