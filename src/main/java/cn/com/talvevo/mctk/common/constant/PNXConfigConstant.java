package cn.com.talvevo.mctk.common.constant;

/**
 * Client-wide settings. CACHEDIR is set once by PNXClientContext.assignStore (null until then).
 */
public class PNXConfigConstant {
	public static String CACHEDIR = null;

	public static final String KEYSTOREFILE = "client.bks";

	public static String KEYSTOREFILEPATH() {
		return CACHEDIR + "/" + KEYSTOREFILE;
	}
}
