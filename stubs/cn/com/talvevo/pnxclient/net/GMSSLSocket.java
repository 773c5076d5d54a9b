/*
 * Stand-in for the Java face of the native GM-SSL tunnel library (GMSSLSocket): handles and a
 * local port forwarded to the gateway over plain TCP; the GM-TLS stack is not rebuilt.
 */
package cn.com.talvevo.pnxclient.net;

public class GMSSLSocket {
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

	/** @return "127.0.0.1:port" of the local end, or "" on failure (see getErrorMsg) */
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
