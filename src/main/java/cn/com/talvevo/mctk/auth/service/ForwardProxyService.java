/*
 * Runs local forward proxies through SecuritySocket. Each create call initialises a fresh socket
 * handle, passes the app's token, alias, modes and attributes to it, and starts a local server.
 * The returned host string is stored against its handle, so close can find the handle, stop that
 * server and release the handle.
 */
package cn.com.talvevo.mctk.auth.service;

import android.text.TextUtils;

import cn.com.talvevo.mctk.auth.pojo.AppInfo;
import cn.com.talvevo.mctk.auth.pojo.ProxyServerRequest;
import cn.com.talvevo.pnxclient.net.SecuritySocket;

import java.util.HashMap;
import java.util.Map;

/**
 * 正向代理Service
 *  
 */
public class ForwardProxyService {

	private SecuritySocket securitySocket = new SecuritySocket();
	/**
	 * Handle from the latest create call. errorMsg reads its error from this handle.
	 */
	private long handle;
	//<ProxyPort><Handler>
	private Map<String, Long> map = new HashMap();

	/**
	 * Package-private, so only classes in this package create instances.
	 */
	ForwardProxyService() {
	}

	public String createProxyServer(ProxyServerRequest request) {
		//初始化代理服务
		handle = securitySocket.doInit();
		// A zero handle means initialisation failed, and null is returned before any setup.
		if (handle == 0) {
			return null;
		}
		AppInfo appInfo = request.getAppInfo();
		int protocol_type = Integer.valueOf(appInfo.getProtocol_type());
		int trans_mode = Integer.valueOf(appInfo.getTrans_mode());
		securitySocket.setAppInfo(handle, request.getToken(), appInfo.getAlias(), trans_mode, protocol_type);
		securitySocket.setAppAttributes(handle, appInfo.getAttributes());
		String createHostValue = securitySocket.createLocalServer(handle, request.getGwAddress(), request.getGwProxyPort(), appInfo.getAppServerAddress(), appInfo.getAppServerPort());
		// The map lets closeProxyServer find the handle from the host string alone.
		map.put(createHostValue, handle);
		return createHostValue;
	}

	public String errorMsg() {
		return securitySocket.getErrorMsg(handle);
	}

	public int closeProxyServer(String proxyHostString) {
		if (TextUtils.isEmpty(proxyHostString)) {
			// Returns -1 for an empty host string and for one with no stored handle.
			return -1;
		}
		Long tmp = map.remove(proxyHostString);
		if (tmp == null) {
			return -1;
		}
		// The server is closed before its handle is released. The handle's entry was already
		// removed from the map above.
		int ret = securitySocket.closeLocalServer(tmp, proxyHostString);
		securitySocket.disInit(tmp);
		return ret;
	}

}
