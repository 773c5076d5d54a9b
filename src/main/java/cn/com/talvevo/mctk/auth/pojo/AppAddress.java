/*
 * Holds the address and port ranges of one application; GwReponseParse fills both lists, possibly
 * empty.
 */
package cn.com.talvevo.mctk.auth.pojo;

import java.util.List;

/**
 * Where an application lives: address ranges and port ranges.
 */
public class AppAddress {
	/**
	 * The setters store the given lists by reference.
	 */
	private List<IpAddress> ipList;
	private List<PortScope> tcpPorts;

	public List<IpAddress> getIpList() {
		return ipList;
	}

	public void setIpList(List<IpAddress> ipList) {
		this.ipList = ipList;
	}

	public List<PortScope> getTcpPorts() {
		return tcpPorts;
	}

	public void setTcpPorts(List<PortScope> tcpPorts) {
		this.tcpPorts = tcpPorts;
	}
}
