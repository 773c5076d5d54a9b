/*
 * Stand-in for the Java face of the native secure-tunnel library (SecuritySocket): handles,
 * application info, and a local port forwarded to the gateway over plain TCP.
 */
package cn.com.talvevo.pnxclient.net;

public class SecuritySocket {
	/** @return a new handle (never 0) */
	public long doInit() {
		return LocalForwarder.init();
	}

	public void setAppInfo(long handle, String token, String alias, int transMode, int protocolType) {
		LocalForwarder.Tunnel t = LocalForwarder.get(handle);
		if (t != null) {
			t.token = token;
			t.alias = alias;
			t.transMode = transMode;
			t.protocolType = protocolType;
		}
	}

	public void setAppAttributes(long handle, String attributes) {
		LocalForwarder.Tunnel t = LocalForwarder.get(handle);
		if (t != null) {
			t.attributes = attributes;
		}
	}

	/**
	 * @return "127.0.0.1:port" of the local end, or "" on failure (see getErrorMsg). The
	 *         connection goes to the gateway's proxy port; the gateway reaches the application.
	 */
	public String createLocalServer(long handle, String gwAddress, String gwPort, String appAddress, String appPort) {
		return LocalForwarder.createLocalServer(handle, gwAddress, gwPort);
	}

	public String getErrorMsg(long handle) {
		LocalForwarder.Tunnel t = LocalForwarder.get(handle);
		return t == null ? "invalid handle" : t.error;
	}

	public int closeLocalServer(long handle, String key) {
		return LocalForwarder.closeLocalServer(handle, key);
	}

	public void disInit(long handle) {
		LocalForwarder.disInit(handle);
	}
}
