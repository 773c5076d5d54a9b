/*
 * A checked exception that pairs a crypto error code with a description; the constructors that
 * take no description look it up through CryptoExceptionCodeDec.getDec.
 */
package cn.com.talvevo.mctk.crypto.exception;

import cn.com.talvevo.mctk.crypto.constant.CryptoExceptionCodeDec;

/**
 * Crypto-module error (codes C0200xxx) with its description.
 */
public class PNXCryptoException extends Exception {
	private static final long serialVersionUID = 1L;
	private String errorCode;
	private String errorDesc;

	public PNXCryptoException(String errorCode) {
		this(errorCode, CryptoExceptionCodeDec.getDec(errorCode));
	}

	public PNXCryptoException(String errorCode, String errorDesc) {
		// The message is the code and the description joined by a colon; a code with no entry
		// gives, for example, "C0299999:C0299999".
		super(errorCode + ":" + errorDesc);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	public PNXCryptoException(String errorCode, Throwable cause) {
		this(errorCode, CryptoExceptionCodeDec.getDec(errorCode), cause);
	}

	public PNXCryptoException(String errorCode, String errorDesc, Throwable cause) {
		super(errorCode + ":" + errorDesc, cause);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorDesc() {
		return errorDesc;
	}
}
