/*
 * Carries a network failure's code and message, joined as code:message in the exception text. The
 * enum constructors take the constant's name as the code, so NE004 gives the code "NE004" with
 * that constant's text as its message.
 */
package cn.com.talvevo.mctk.net.exception;

/**
 * Checked network error with a code (NE000 ...) and message.
 */
public class NetException extends Exception {
	private static final long serialVersionUID = 1L;
	private String errorCode;
	private String errorMsg;

	public NetException(NetExceptionDec dec) {
		this(dec.name(), dec.getMsg(), null);
	}

	public NetException(NetExceptionDec dec, Throwable cause) {
		this(dec.name(), dec.getMsg(), cause);
	}

	public NetException(String errorCode, String errorMsg, Throwable cause) {
		super(errorCode + ":" + errorMsg, cause);
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
