/*
 * Maps an error code to its Chinese description through a fixed switch.
 */
package cn.com.talvevo.mctk.auth.constant;

/**
 * Descriptions of the authentication module's error codes.
 */
public class MessageCodeDesc {
	public static String getDesc(String code) {
		if (code == null) {
			return null;
		}
		// Unknown codes come back unchanged, so a caller always gets a printable string; only null
		// yields null.
		switch (code) {
			case "C0200001": return "签名数据编码失败";
			case "C0200002": return "证书签名失败";
			case "C0200202": return "软证书签名异常";
			case "C0200501": return "网关请求失败";
			case "C0200503": return "请先完成认证";
			case "C0200601": return "代理服务未创建";
			case "C0200602": return "应用不存在";
			case "C0200603": return "创建代理服务失败";
			case "C0200701": return "硬件证书签名异常";
			default: return code;
		}
	}
}
