package cn.com.talvevo.mctk.net.connect;

/**
 * Shared part of the transports: the request path without its leading '/', since the URL is
 * built as scheme://ip:port/ + path.
 */
public abstract class AbsConnect {
	protected String getUrl(String path) {
		if (path == null) {
			return "";
		}
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path;
	}
}
