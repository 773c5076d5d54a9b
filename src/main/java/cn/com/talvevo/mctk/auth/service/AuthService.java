/*
 * Client side of the gateway authentication exchange. askGWServer stores the gateway address and
 * port and returns the original text the client must sign. authGWServer or authGWServerForOAuth
 * then sends the signed data as request headers and keeps the parsed result in authResult. Later
 * calls depend on that stored result: qrAuthorize and logout need its token, and app lookup and
 * forward-proxy creation need its app list, proxy port and token. findApp matches a target address
 * and port against the apps in the result and caches the match in selectedAppInfo, which the proxy
 * and attribute calls reuse.
 */
package cn.com.talvevo.mctk.auth.service;

import android.text.TextUtils;

import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.auth.netConfig.GwReponseParse;
import cn.com.talvevo.mctk.auth.pojo.AppAddress;
import cn.com.talvevo.mctk.auth.pojo.AppInfo;
import cn.com.talvevo.mctk.auth.pojo.AskInfo;
import cn.com.talvevo.mctk.auth.pojo.AuthRequest;
import cn.com.talvevo.mctk.auth.pojo.AuthResult;
import cn.com.talvevo.mctk.auth.pojo.AuthorizeRequest;
import cn.com.talvevo.mctk.auth.pojo.AuthorizeResult;
import cn.com.talvevo.mctk.auth.pojo.CertPlugin;
import cn.com.talvevo.mctk.auth.pojo.IpAddress;
import cn.com.talvevo.mctk.auth.pojo.PortScope;
import cn.com.talvevo.mctk.auth.pojo.ProxyServerRequest;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.porperties.PropertiesUtils;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * MCTK网关鉴权 Service 封装与网关的鉴权交互及访问应用服务
 *
 */
public class AuthService {
	/**
	 * Set by the constructor, the setter or askGWServer. Every later request goes to this address
	 * and gwPort.
	 */
	private String strGWIP;//网关地址
	private int gwPort = 443;//网关端口
	/**
	 * Overwritten only when an authentication call gets a non-null response. oauthForCode does not
	 * store its result here.
	 */
	private AuthResult authResult;//鉴权结果
	/**
	 * Last app matched by findApp, reused on the next lookup and returned by getSelectedAppInfo.
	 */
	private AppInfo selectedAppInfo = null;//选择的App
	private ForwardProxyService proxyService;//正向代理
	private GMSSLProxyService gmSSLProxyService;//国密代理
	/**
	 * The no-argument constructor replaces this value from properties. The address/port
	 * constructor keeps 1.
	 */
	private int sslmode = 1;//SSL模式

	public AuthService() {
		this.initSSLMode();
	}

	public AuthService(String strGWIP, int gwPort) {
		this.strGWIP = strGWIP;
		this.gwPort = gwPort;
	}

	/**
	 * 请求网关服务器 返回origin
	 * 
	 * @return
	 * @throws Exception
	 */
	public String askGWServer(String gw_ip, int gw_port) throws Exception {
		long start = System.currentTimeMillis();
		//网关IP
		this.strGWIP = gw_ip;
		this.gwPort = gw_port;
		byte[] result;
		MLog.i("AskGWServer INPARAM: ", "gw_ip=" + gw_ip + ", gw_port="+ gw_port);
		// The ask request carries no body. The service type header and the /clientAsk path select
		// the operation.
		ConnectParam connectParam = new ConnectParam(gw_ip, gw_port, "/clientAsk", sslmode);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Service-Type", "clientAskService");
		connectParam.setHeaderParams(headers);
		connectParam.setAbort(false);
		result = NetExecutors.getHttpExecutor().execute(connectParam);
		MLog.i("AskGWServer OUTPARAM: ", result == null ? "null" : new String(result, "UTF-8"));
		//解析结果
		AskInfo askInfo = GwReponseParse.getAskInfo(result);
		// A response that cannot be parsed and a non-zero gateway error code both map to the same
		// client code. The latter also carries text such as "[5] message" built from the gateway's
		// code and message.
		if (askInfo == null) {
			throw new PNXAuthClientException("C0200501");
		}
		if (!"0".equals(askInfo.getErrorcode())) {
			String errorMsg = "[" + askInfo.getErrorcode() + "] " + askInfo.getErrormsg();
			throw new PNXAuthClientException("C0200501", errorMsg);

		}
		MLog.i("askGWServer", "END Time:" + (System.currentTimeMillis() - start));
		// The original comes from the response's cert plugin section. A missing section or an
		// empty value fails with the same code.
		String strOriginal = fetchOriginal(askInfo);
		return strOriginal;
	}

	/**
	 * 鉴权网关服务器
	 * 
	 * @param authRequest
	 * @return
	 */
	public AuthResult authGWServer(AuthRequest authRequest) throws Exception {
		long start = System.currentTimeMillis();
		//1.创建请求参数
		byte[] result;
		Map<String, String> headers = new HashMap<String, String>();
		// All authentication fields travel as headers. The hardware fingerprint is added only when
		// it is non-empty.
		headers.put("Service-Type", "clientLoginService");
		headers.put("authmode", authRequest.getAuthmode());
		headers.put("ALGID", authRequest.getALGID());
		headers.put("SIGNALGID", authRequest.getSIGNALGID());
		headers.put("CERTB64", authRequest.getCERTB64());
		headers.put("SIGNDATA", authRequest.getSINGDATA());
		headers.put("ORIGINAL", authRequest.getORIGINAL());
		headers.put("clientip", authRequest.getClientip());
		headers.put("CustomAttributes", authRequest.getCustomAttributes());
		if (!TextUtils.isEmpty(authRequest.getHardwarefinger())) {
			headers.put("hardwarefinger", authRequest.getHardwarefinger());
		}
		ConnectParam connectParam = new ConnectParam(strGWIP, gwPort, "/clientAuth", sslmode);
		connectParam.setHeaderParams(headers);
		//2.执行请求
		result = NetExecutors.getHttpExecutor().execute(connectParam);

		// With no response, null is returned and any earlier authResult stays in place.
		if (result == null) {
			return null;
		}
		// 响应中含有token,只记录长度
		MLog.i("AuthGWServer OUTPARAM: ", "length=" + result.length);
		//3.解析鉴权结果
		authResult = GwReponseParse.parseAuthXml(result);
		MLog.i("authGWServer END Time", "" + (System.currentTimeMillis() - start));
		return authResult;
	}
	
	/**
	 * 鉴权网关服务器
	 * 
	 * @param authRequest
	 * @return
	 */

	public AuthResult authGWServerForOAuth(AuthRequest authRequest) throws Exception {
		long start = System.currentTimeMillis();
		//1.创建请求参数
		byte[] result;
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Service-Type", "clientLoginService");
		headers.put("authmode", authRequest.getAuthmode());
		headers.put("ALGID", authRequest.getALGID());
		headers.put("SIGNALGID", authRequest.getSIGNALGID());
		headers.put("CERTB64", authRequest.getCERTB64());
		headers.put("SIGNDATA", authRequest.getSINGDATA());
		headers.put("ORIGINAL", authRequest.getORIGINAL());
		headers.put("clientip", authRequest.getClientip());
		// The OAuth variant also sends client_id and redirect_uri, omits the hardware fingerprint
		// and parses the response with the OAuth parser.
		headers.put("client_id", authRequest.getClient_id());
		headers.put("redirect_uri", authRequest.getRedirect_uri());
		headers.put("CustomAttributes", authRequest.getCustomAttributes());
		ConnectParam connectParam = new ConnectParam(strGWIP, gwPort, "/clientAuth", sslmode);
		connectParam.setHeaderParams(headers);
		//2.执行请求
		result =  NetExecutors.getHttpExecutor().execute(connectParam);
		if (result == null) {
			return null;
		}
		// 响应中含有token,只记录长度
		MLog.i("AuthGWServer OUTPARAM: ", "length=" + result.length);

		authResult = GwReponseParse.parseOAuthXml(result);
		MLog.i("", "authGWServerForOAuth END Time :"+ (System.currentTimeMillis() - start));
		return authResult;
	}

	/**
	 * 获取授权码
	 * 
	 * @param authRequest
	 * @return
	 */

	public AuthResult oauthForCode(AuthRequest authRequest) throws Exception {
		long start = System.currentTimeMillis();
		//1.创建请求参数
		byte[] result;
		//根据服务token,客户端的应用id,设备回调地址,生成对应的授权码
		String path = "jit_oauth_authorization?service_token="
				+ authRequest.getServer_token()
				+ "&response_type=code&display=mobile&client_id="
				+ authRequest.getClient_id() + "&redirect_uri="
				+ authRequest.getRedirect_uri();
		ConnectParam connectParam = new ConnectParam(strGWIP, gwPort, "", sslmode);
		connectParam.setPath(path);
		//2.执行请求
		result = NetExecutors.getHttpExecutor().execute(connectParam);
		if (result == null) {
			return null;
		}
		// 响应中含有授权码,只记录长度
		MLog.i("oAuthForCode OUTPARAM: ", "length=" + result.length);
		//3.解析获取结果
		AuthResult codeResult = GwReponseParse.parseOAuthXml(result);
		MLog.i("oAuthForCode END Time", "" + (System.currentTimeMillis() - start));
		return codeResult;

	}

	/**
	 * 二维码鉴权
	 * @param request
	 * @return
	 * @throws PNXAuthClientException
	 * @throws NetException
	 * @throws IOException
	 */
	public AuthorizeResult qrAuthorize(AuthorizeRequest request)
			throws PNXAuthClientException, NetException, IOException {
		//1.判断是否能进入该方法(需要先通过其他鉴权方法获取authResult)
		if(authResult == null || authResult.getToken()== null) {
			// A prior successful authentication is required, because the QR request reuses that
			// session's token.
			throw new PNXAuthClientException("C0200503");
		}
		//2.创建请求参数
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Service-Type", "qr_authorization");
		ConnectParam connectParam = new ConnectParam(strGWIP, gwPort, "qr_authorization", sslmode);
		connectParam.setHeaderParams(headers);
		//设置本次qrAuthorize与前次token一致
		request.setToken(authResult.getToken());
		connectParam.setBodyParams(request.generateXML());
		//3.执行请求
		byte[] result =  NetExecutors.getHttpExecutor().execute(connectParam);
		//4.解析并返回结果
		return AuthorizeResult.fromXML(result);
	}
	/**
	 * 注销服务
	 * 
	 * @return
	 */

	public boolean logout() throws PNXAuthClientException {
		// Logout can only run after authentication has stored a token.
		if (authResult == null || authResult.getToken() == null) {
			MLog.e("logout", "authResult:"+authResult);
			throw new PNXAuthClientException("C0200503");
		}
		Map<String, String> headers = new HashMap<String, String>();
		// The session token is sent as a header. The response body is not read.
		headers.put("token", authResult.getToken());
		ConnectParam connectParam = new ConnectParam(strGWIP, gwPort, "/jit_client/logoutService", sslmode);
		connectParam.setHeaderParams(headers);
		try {
			NetExecutors.getHttpExecutor().execute(connectParam);
		} catch (Throwable e) {
			MLog.e("logout","Throwable",e);
			throw new PNXAuthClientException("C0200501");
		}
		return true;

	}


	private String fetchOriginal(AskInfo askInfo) throws PNXAuthClientException {
		CertPlugin certPlugin = askInfo.getCertplugin();
		String original = null;
		if (certPlugin != null) {
			original = certPlugin.getOriginal();
		}
		// Throws when the cert plugin section is absent or its original is empty.
		if (CommonUtil.isEmpty(original)) {
			throw new PNXAuthClientException("C0200501");
		}
		return original;
	}

	/**
	 * 获取应用属性
	 * 
	 * @param target_address
	 * @return
	 */
	public byte[] getAppAttribute(String target_address, int targetPort, String attributeName) throws PNXAuthClientException {
		// The lookup also replaces selectedAppInfo. An unknown target fails, and a missing
		// attribute returns null rather than throwing.
		selectedAppInfo = findApp(target_address, targetPort);
		if (selectedAppInfo == null) {
			throw new PNXAuthClientException("C0200602");
		}
		String strAttribute = (String) selectedAppInfo.getAttributeMap().get(attributeName);
		if (strAttribute == null) {
			return null;
		}
		// Converted with the platform default charset.
		return strAttribute.getBytes();
	}

	public AppInfo getSelectedAppInfo() {
		return selectedAppInfo;
	}

	public AuthResult getAuthResult() {
		return authResult;
	}

	/**
	 * 根据目标ip地址和端口号，找到对应的authAppInfo。
	 * 
	 * @param target_address
	 * @param targetPort
	 * @return
	 */
	private AppInfo findApp(String target_address, int targetPort) {
		// It first tries the previously selected app, then scans authResult's app list in order
		// and takes the first app that matches.
		if (selectedAppInfo != null && selectedAppInfo.getAppServerAddress().equals(target_address)
				&& selectedAppInfo.getAppServerPort().equals(targetPort)) {
			return selectedAppInfo;
		}
		AppInfo[] appInfos = authResult.getAppinfos();
		for (int i = 0; i < appInfos.length; i++) {
			AppInfo appInfo = appInfos[i];
			if (selectApp(appInfo, target_address, targetPort)) {

				// The matched app is stamped with the requested address and port, with the port
				// stored as a string. The proxy creation later hands these values to the local
				// server.
				appInfo.setAppServerAddress(target_address);
				appInfo.setAppServerPort("" + targetPort);
				return appInfo;
			}
		}
		return null;
	}

	/**
	 * 验证资源是否属于当前用户
	 * 
	 * @param appInfo
	 * @param target_address
	 * @param targetPort
	 * @return boolean 资源权限标识 true：有资源的访问权限 false：没有资源的访问权限
	 */
	private boolean selectApp(AppInfo appInfo, String target_address,
			int targetPort) {
		boolean bResult = true;
		boolean network_bResult = false;
		boolean port_bResult = false;

		// Only access type "1" is checked. Any other type leaves both flags false, so the app is
		// never selected.
		if ("1".equals(appInfo.getAccess_type())) {
			AppAddress appAddress = appInfo.getAppAddress();
			List ipList = appAddress.getIpList();
			Iterator it = ipList.iterator();
			while (it.hasNext()) {
				IpAddress ipAddress = (IpAddress) it.next();
				network_bResult = matchIpAddress(ipAddress, target_address);
				if (network_bResult) {
					break;
				}
			}
			List portList = appAddress.getTcpPorts();
			Iterator portIt = portList.iterator();
			while (portIt.hasNext()) {
				PortScope port = (PortScope) portIt.next();
				// Port ranges are inclusive. With 8000 to 8080, a target of 8080 matches and 8081
				// is skipped to the next range.
				int i_start = Integer.valueOf(port.getStartPort()).intValue();
				int i_end = Integer.valueOf(port.getEndPort()).intValue();
				if ((targetPort < i_start) || (targetPort > i_end)) {
					continue;
				}
				port_bResult = true;
				break;
			}
		} else if ("2".equals(appInfo.getAccess_type())) {
		}

		// An app qualifies only when the address and the port each match at least one entry.
		bResult = (!network_bResult || !port_bResult) ? false : true;

		return bResult;
	}

	/**
	 * 判断ip地址是否在网段中
	 * 
	 * @param ipAddress
	 * @param target_address
	 * @return
	 */
	private boolean matchIpAddress(IpAddress ipAddress, String target_address) {

		String starIp = ipAddress.getStartAddre();
		String endIp = ipAddress.getEndAddre();
		if (CommonUtil.isEmpty(starIp)) {
			return false;
		}
		if ((starIp.equals(target_address)) || (endIp.equals(target_address))) {
			return true;
		}

		if (!"0".equals(ipAddress.getIsdomain())) {//忽略域名
			return false;
		}
		
		// The start address's last-dot position is used to cut the target and the end address as
		// well.
		int beginNum = starIp.lastIndexOf(".");
		String prefixStart = starIp.substring(0, beginNum);
		if (!target_address.startsWith(prefixStart + "."))
			return false;

		int i_Ip = Integer.valueOf(target_address.substring(1 + beginNum)).intValue();
		int start_Ip = Integer.valueOf(starIp.substring(1 + beginNum)).intValue();
		int end_ip = Integer.valueOf(endIp.substring(1 + beginNum)).intValue();
		if ((i_Ip > start_Ip) && (i_Ip < end_ip)) {
			return true;
		}
		return false;
	}

	/**
	 * 内网映射方式:创建正向代理服务
	 * 
	 * @param target_address
	 * @param targetPort
	 * @return
	 */

	public String createAppProxyService(String target_address, int targetPort) throws PNXAuthClientException {
		// The proxy service is created once and reused, so closeAppProxyService works only after a
		// create call.
		if (proxyService == null) {
			proxyService = new ForwardProxyService();
		}

		selectedAppInfo = findApp(target_address, targetPort);
		if (selectedAppInfo == null) {
			throw new PNXAuthClientException("C0200602");
		}

		// The gateway address comes from this service, and the proxy port and token come from the
		// stored authentication result.
		ProxyServerRequest request = new ProxyServerRequest();
		request.setGwAddress(strGWIP);
		request.setGwProxyPort(authResult.getProxyPort());
		request.setToken(authResult.getToken());
		request.setAppInfo(selectedAppInfo);
		String createHostValue = proxyService.createProxyServer(request);
		// An empty host value means the proxy failed. The proxy service's own message is attached
		// to the exception.
		if (CommonUtil.isEmpty(createHostValue)) {
			throw new PNXAuthClientException("C0200603", proxyService.errorMsg());
		}
		return createHostValue;
	}

	/**
	 * 内网映射方式:关闭正向代理服务
	 * 
	 * @param proxyHostString
	 * @return
	 * @throws PNXAuthClientException
	 */

	public int closeAppProxyService(String proxyHostString) throws PNXAuthClientException {
		if (proxyService == null) {
			// Closing before any proxy was created fails with its own code.
			throw new PNXAuthClientException("C0200601");
		}
		return proxyService.closeProxyServer(proxyHostString);
	}

	/**
	 * 创建国密虚连接
	 * @param address
	 * @param port
	 * @return
	 * @throws PNXAuthClientException
	 */
	public String createGMProxyService(String address, int port) throws PNXAuthClientException {
		// Unlike the forward proxy, this path takes its address and port from the arguments and
		// does not read authResult.
		if (gmSSLProxyService == null) {
			gmSSLProxyService = new GMSSLProxyService();
		}
		ProxyServerRequest request = new ProxyServerRequest();
		request.setGwAddress(address);
		request.setGwProxyPort(String.valueOf(port));
		request.setToken("123");
		String visuConnInfo = gmSSLProxyService.createProxyServer(request);
		if (CommonUtil.isEmpty(visuConnInfo)) {
			throw new PNXAuthClientException("C0200603", gmSSLProxyService.errorMsg());
		}
		return visuConnInfo;
	}
	/**
	 * 关闭虚连接
	 * @param visuConnInfo
	 * @return
	 * @throws PNXAuthClientException
	 */
	public int closeGMSSLProxyServer(String visuConnInfo) throws PNXAuthClientException {
		// Closing before any connection was created fails with its own code.
		if (gmSSLProxyService == null) {
			throw new PNXAuthClientException("C0200601");
		}
		return gmSSLProxyService.closeProxyServer(visuConnInfo);
	}

	public String getStrGWIP() {
		return strGWIP;
	}

	public void setStrGWIP(String strGWIP) {
		this.strGWIP = strGWIP;
	}

	public int getGwPort() {
		return gwPort;
	}

	public void setGwPort(int gwPort) {
		this.gwPort = gwPort;
	}
	/**
	 * 初始化SSL链接模式
	 */
	private void initSSLMode(){
		// Read once by the no-argument constructor. Every request built afterwards passes this
		// mode to ConnectParam.
		sslmode = PropertiesUtils.getSSLMode();
		MLog.i("initSSLMode", "sslmode=>"+sslmode);
	}
}
