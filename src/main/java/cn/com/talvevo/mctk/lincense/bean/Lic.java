package cn.com.talvevo.mctk.lincense.bean;

import cn.com.talvevo.ida.util.pki.cipher.JKey;

import java.util.List;

/**
 * A licence as the licence server answers it and as mctk.lic keeps it: the result ("true" when
 * granted), the server's message, the device it is bound to (hardId), the Base64 signature over
 * hardId and the keys to check that signature with.
 */
public class Lic {
	private String result;
	private String errorMessage;
	private String signature;
	private String hardId;
	private List<JKey> pubkeyList;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getHardId() {
		return hardId;
	}

	public void setHardId(String hardId) {
		this.hardId = hardId;
	}

	public List<JKey> getPubkeyList() {
		return pubkeyList;
	}

	public void setPubkeyList(List<JKey> pubkeyList) {
		this.pubkeyList = pubkeyList;
	}
}
