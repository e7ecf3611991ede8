/*
 * Stand-in for the Transaction Server client library (Jdts), which can't be had here: a failed
 * call to the Transaction Server, with the server's error code and text.
 */
package Jdts.excp;

public class JtsException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;
	public String errorMsg;

	public JtsException(int errorCode, String errorMsg, Throwable cause) {
		super(errorMsg, cause);
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
