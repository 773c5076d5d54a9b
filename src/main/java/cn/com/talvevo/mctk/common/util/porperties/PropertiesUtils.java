package cn.com.talvevo.mctk.common.util.porperties;

/**
 * Client settings read from System properties: mctk.sslmode (1 = https to the gateway, the
 * default; 0 = http).
 */
public class PropertiesUtils {
	public static int getSSLMode() {
		try {
			return Integer.parseInt(System.getProperty("mctk.sslmode", "1").trim());
		} catch (NumberFormatException e) {
			return 1;
		}
	}
}
