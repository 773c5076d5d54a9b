/*
 * Checked exception that carries an error code and its description, with the message built as
 * code:description.
 */
package cn.com.talvevo.mctk.auth.exception;

import cn.com.talvevo.mctk.auth.constant.MessageCodeDesc;

/**
 * Authentication error (codes C0200001 ... C0200701) with its description.
 */
public class PNXAuthClientException extends Exception {
	private static final long serialVersionUID = 1L;
	private String errorCode;
	private String errorDesc;

	public PNXAuthClientException(String errorCode) {
		// The description comes from MessageCodeDesc; an unknown code becomes its own description,
		// giving a message such as C0200999:C0200999.
		this(errorCode, MessageCodeDesc.getDesc(errorCode));
	}

	public PNXAuthClientException(String errorCode, String errorDesc) {
		super(errorCode + ":" + errorDesc);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	public PNXAuthClientException(String errorCode, Throwable cause) {
		// The description is looked up twice, once for the message and once for the field; both
		// calls return the same string.
		super(errorCode + ":" + MessageCodeDesc.getDesc(errorCode), cause);
		this.errorCode = errorCode;
		this.errorDesc = MessageCodeDesc.getDesc(errorCode);
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorDesc() {
		return errorDesc;
	}
}
