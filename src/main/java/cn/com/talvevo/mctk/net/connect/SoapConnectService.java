/*
 * Abstract IConnect base that declares the port-taking byte variant and both string variants as
 * abstract, so every concrete connector must supply them.
 */
package cn.com.talvevo.mctk.net.connect;

import cn.com.talvevo.mctk.net.ConnectParam;

/**
 * 网络连接接口的抽象类
 */
public abstract class SoapConnectService implements IConnect {

	public abstract byte[] connServer(ConnectParam connParam, int port);

	public abstract String connServerStr(ConnectParam connParam);

	public abstract String connServerStr(ConnectParam connParam, int port);

}
