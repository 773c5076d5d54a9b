package cn.com.talvevo.mctk.cert.pojo;

/**
 * The CA's answer to toApply (SMS code request): success and message.
 */
public class ApplyResult {
	private boolean success;
	private String message;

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
}
