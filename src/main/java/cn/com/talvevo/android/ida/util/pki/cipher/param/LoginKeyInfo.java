package cn.com.talvevo.android.ida.util.pki.cipher.param;

import java.util.List;

/**
 * The key store mode found by PNXClientContext.findKeyType, kept for the process until
 * removed.
 */
public class LoginKeyInfo {
	private static LoginKeyInfo instance;
	private String mode;
	private boolean initStatus;

	private LoginKeyInfo() {
	}

	public static synchronized LoginKeyInfo getInstance() {
		if (instance == null) {
			instance = new LoginKeyInfo();
		}
		return instance;
	}

	public static synchronized void remove() {
		instance = null;
	}

	/** whether a key store mode has been found */
	public boolean hasKey() {
		return mode != null;
	}

	/** whether the found mode is one of the requested modes */
	public boolean hasMatchKey(List<String> keyStoreModes, List<String> hardTypes) {
		return mode != null && keyStoreModes != null && keyStoreModes.contains(mode);
	}

	public void setInitStatus(boolean initStatus) {
		this.initStatus = initStatus;
	}

	public boolean isInitStatus() {
		return initStatus;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getMode() {
		return mode;
	}
}
