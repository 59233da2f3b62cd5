/*
 * Pairs each named status with its numeric HTTP code, which getCode returns.
 */
package softlenz.web;

/** The HTTP status codes the agent answers with. */
public enum HttpCode {
	ERRO_INTERNO_500(500);

	private final int code;

	HttpCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
