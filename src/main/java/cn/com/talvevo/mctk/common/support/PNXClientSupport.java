package cn.com.talvevo.mctk.common.support;

import android.content.Context;

import cn.com.talvevo.mctk.common.manager.BaseManager;

/**
 * Base of the public supports: each wraps one manager and describes its error codes.
 */
public abstract class PNXClientSupport<M extends BaseManager> {
	protected M pnxManager;

	public PNXClientSupport(M pnxManager) {
		this.pnxManager = pnxManager;
	}

	public void setbind(Context context, String bind) {
		pnxManager.setbind(context, bind);
	}

	public String getErrorCode() {
		return pnxManager.getErrorCode();
	}

	public String getErrorDesc() {
		String code = pnxManager.getErrorCode();
		return code == null ? "" : getErrorInfo(code);
	}

	protected abstract String getErrorInfo(String errorCode);
}
