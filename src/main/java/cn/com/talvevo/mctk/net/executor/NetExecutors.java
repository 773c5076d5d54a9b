/*
 * Holds a single HttpExecutor, created when the class loads, that every getHttpExecutor caller
 * shares. Its execute hands the ConnectParam to HttpConnect and returns the reply bytes or throws
 * that call's NetException.
 */
package cn.com.talvevo.mctk.net.executor;

import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.connect.HttpConnect;
import cn.com.talvevo.mctk.net.connect.IConnect;
import cn.com.talvevo.mctk.net.exception.NetException;

/**
 * Entry to the network: getHttpExecutor() runs requests over HttpConnect.
 */
public class NetExecutors {
	private static final HttpExecutor HTTP = new HttpExecutor(HttpConnect.getInstance());

	public static HttpExecutor getHttpExecutor() {
		return HTTP;
	}

	public static class HttpExecutor {
		private final IConnect connect;

		HttpExecutor(IConnect connect) {
			this.connect = connect;
		}

		/**
		 * Uses the one-argument connServer, so no connect or request timeouts are chosen here.
		 */
		public byte[] execute(ConnectParam param) throws NetException {
			return connect.connServer(param);
		}
	}
}
