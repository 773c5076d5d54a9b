/*
 * Holds the CA's applyAndDownload answer; array stays null until setArray is called, and nothing
 * here ties it to success.
 */
package cn.com.talvevo.mctk.cert.pojo;

import java.util.List;

/**
 * The CA's answer to applyAndDownload: success, message and the certificates.
 */
public class CertReturnResult {
	private boolean success;
	private String message;
	/**
	 * Despite its name this is a List; each element describes one issued certificate.
	 */
	private List<CertResponse> array;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<CertResponse> getArray() {
		return array;
	}

	public void setArray(List<CertResponse> array) {
		this.array = array;
	}
}
