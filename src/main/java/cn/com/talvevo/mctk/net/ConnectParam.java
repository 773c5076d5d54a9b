package cn.com.talvevo.mctk.net;

import java.util.Map;

/**
 * One HTTP request to a server: address, path, mode (1 = https, 0 = http), headers and body
 * (a null body means GET).
 */
public class ConnectParam {
	private String ip;
	private int port;
	private String path;
	private int mode;
	private Map<String, String> headerParams;
	private String bodyParams;
	private boolean abort = true;

	public ConnectParam(String ip, int port, String path, int mode) {
		this.ip = ip;
		this.port = port;
		this.path = path;
		this.mode = mode;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getMode() {
		return mode;
	}

	public Map<String, String> getHeaderParams() {
		return headerParams;
	}

	public void setHeaderParams(Map<String, String> headerParams) {
		this.headerParams = headerParams;
	}

	public String getBodyParams() {
		return bodyParams;
	}

	public void setBodyParams(String bodyParams) {
		this.bodyParams = bodyParams;
	}

	/** whether the connection is dropped after the request (true unless a caller keeps it) */
	public boolean isAbort() {
		return abort;
	}

	public void setAbort(boolean abort) {
		this.abort = abort;
	}

	@Override
	public String toString() {
		return "ConnectParam[" + (mode == 1 ? "https" : "http") + "://" + ip + ":" + port + "/" + path
				+ ", headers=" + headerParams + ", body=" + (bodyParams == null ? "null" : bodyParams.length() + " chars")
				+ ", abort=" + abort + "]";
	}
}
