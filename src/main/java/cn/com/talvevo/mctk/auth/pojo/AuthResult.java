package cn.com.talvevo.mctk.auth.pojo;

/**
 * The gateway's answer to clientAuth: the session token, the applications and the proxy port.
 */
public class AuthResult {
	private String token;
	private AppInfo[] appinfos;
	private String proxyPort;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public AppInfo[] getAppinfos() {
		return appinfos;
	}

	public void setAppinfos(AppInfo[] appinfos) {
		this.appinfos = appinfos;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}
}
