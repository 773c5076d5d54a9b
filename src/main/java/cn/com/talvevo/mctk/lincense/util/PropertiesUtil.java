package cn.com.talvevo.mctk.lincense.util;

/**
 * Where the licence comes from. The licence server's address is read from System properties
 * (mctk.lic.host, mctk.lic.port, mctk.lic.platform = the platform's service path instead of the
 * gateway's). A licence is always required.
 */
public class PropertiesUtil {
	private static final String DEFAULT_HOST = "license.ca-service.example";
	private static final String DEFAULT_PORT = "9540";

	/** a licence is required */
	public static boolean isL() {
		return true;
	}

	public static String getIP() {
		return System.getProperty("mctk.lic.host", DEFAULT_HOST);
	}

	public static String getPort() {
		return System.getProperty("mctk.lic.port", DEFAULT_PORT);
	}

	public static boolean isPlatForm() {
		return Boolean.parseBoolean(System.getProperty("mctk.lic.platform", "false"));
	}
}
