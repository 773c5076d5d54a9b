package cn.com.talvevo.mctk.common.manager;

import android.content.Context;

import java.io.Serializable;

/**
 * Base of the managers behind the supports: the Android context, the bind flag and the code of
 * the last error.
 */
public abstract class BaseManager implements Serializable {
	private static final long serialVersionUID = 1L;
	protected transient Context context;
	protected String bind;
	private String errorCode;

	public void setbind(Context context, String bind) {
		this.context = context;
		this.bind = bind;
	}

	/** clears the last error */
	public void reset() {
		errorCode = null;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
