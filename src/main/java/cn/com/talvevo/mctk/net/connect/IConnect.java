package cn.com.talvevo.mctk.net.connect;

import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;

/**
 * A transport that sends one ConnectParam to its server and returns the reply body.
 */
public interface IConnect {
	byte[] connServer(ConnectParam param) throws NetException;

	byte[] connServer(ConnectParam param, int connectTime, int requestTime) throws NetException;
}
