/*
 * Carries a licence failure's code and description, with the exception message always built as
 * code, a colon and description. Known C0400xxx codes get a fixed description from a table. Any
 * other code is echoed as its own description.
 */
package cn.com.talvevo.mctk.lincense.exception;

/**
 * Licence error (codes C0400xxx) with its description.
 */
public class PNXLicException extends Exception {
	private static final long serialVersionUID = 1L;
	private String errorCode;
	private String errorDesc;

	public PNXLicException(String errorCode) {
		// With only a code, getDesc supplies the description, so "C0400099" gives the description
		// "C0400099" and the message "C0400099:C0400099".
		this(errorCode, getDesc(errorCode));
	}

	public PNXLicException(String errorCode, String errorDesc) {
		super(errorCode + ":" + errorDesc);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorDesc() {
		return errorDesc;
	}

	private static String getDesc(String code) {
		// A switch on a null String throws NullPointerException, so null is answered first and
		// yields a null description.
		if (code == null) {
			return null;
		}
		switch (code) {
			case "C0400000": return "授权服务地址无效";
			case "C0400001": return "授权服务端口无效";
			case "C0400002": return "授权服务返回数据为空";
			case "C0400004": return "授权服务拒绝授权";
			case "C0400005": return "授权签名验证失败";
			case "C0400006": return "授权验证密码库初始化失败";
			case "C0400007": return "授权签名为空";
			case "C0400008": return "授权验证公钥为空";
			case "C0400009": return "授权设备标识为空";
			case "C0400011": return "授权设备标识不匹配";
			case "C0400015": return "不能在主线程中获取授权";
			case "C0400016": return "授权服务请求失败";
			default: return code;
		}
	}
}
