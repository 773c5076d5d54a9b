package cn.com.talvevo.mctk.cert.exception;

import cn.com.talvevo.mctk.common.exception.PNXClientException;

/**
 * Certificate-module error (codes C0100xxx). It is a PNXClientException, as the callers that
 * catch it around client-level calls require.
 */
public class PNXCertException extends PNXClientException {
	private static final long serialVersionUID = 1L;

	public PNXCertException(String errorCode) {
		super(errorCode);
	}

	public PNXCertException(String errorCode, String errorDesc) {
		super(errorCode, errorDesc);
	}

	public PNXCertException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public PNXCertException(String errorCode, String errorDesc, Throwable cause) {
		super(errorCode, errorDesc, cause);
	}
}
