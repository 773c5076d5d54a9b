/*
 * Stand-in for cn.com.talvevo.platform.pki.HandleResult, the out-parameter every call of the native
 * PKI toolkit fills in (the native library itself can't be had): an error code (0 = success; a
 * fresh result holds none and is not a success), the result bytes, a stream handle and, for key
 * generation, the public key.
 */
package cn.com.talvevo.platform.pki;

public class HandleResult {

	/** Code of a result no call has filled in. */
	public static final int NO_RESULT = -1;

	public byte[] resultData;

	public long handle;

	private byte[] cert;

	private int errorCode = NO_RESULT;

	public boolean isSuccess() {
		return errorCode == 0;
	}

	public String hexErrorCode() {
		return String.format("0x%08X", errorCode);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public byte[] getResultData() {
		return resultData;
	}

	public byte[] getCert() {
		return cert;
	}

	void success(byte[] data) {
		this.errorCode = 0;
		this.resultData = data;
	}

	void success(byte[] data, byte[] cert) {
		success(data);
		this.cert = cert;
	}

	void fail(int errorCode) {
		this.errorCode = errorCode;
		this.resultData = null;
	}
}
