/*
 * Holds an application's TCP port range as start and end strings; nothing here parses them or
 * checks their order.
 */
package cn.com.talvevo.mctk.auth.pojo;

/**
 * A TCP port range of an application.
 */
public class PortScope {
	private String startPort;
	private String endPort;

	public String getStartPort() {
		return startPort;
	}

	public void setStartPort(String startPort) {
		this.startPort = startPort;
	}

	public String getEndPort() {
		return endPort;
	}

	public void setEndPort(String endPort) {
		this.endPort = endPort;
	}
}
