/*
 * Maps crypto-module error codes to readable descriptions for PNXCryptoException and
 * PKCS7Signer.getErrorInfo.
 */
package cn.com.talvevo.mctk.crypto.constant;

/**
 * Descriptions of the crypto module's error codes.
 */
public class CryptoExceptionCodeDec {
	public static String getDec(String code) {
		// Null in gives null out, so PNXCryptoException(null) has the message "null:null".
		if (code == null) {
			return null;
		}
		switch (code) {
			case "C0200004": return "PKCS7签名失败";
			case "C0200005": return "获取签名证书失败";
			case "C0200006": return "PKCS7签名异常";
			case "C0200007": return "PKCS7验签失败";
			case "C0200009": return "PKCS7签名者验证失败";
			case "C0200010": return "PKCS7数据类型错误";
			case "C0200011": return "PKCS7签名值为空";
			case "C0200012": return "PKCS1签名失败";
			case "C0200013": return "待签名数据为空";
			case "C0200014": return "未找到证书";
			case "C0200015": return "签名数据为空";
			case "C0200016": return "PKCS1验签失败";
			case "C0200017": return "不支持的摘要算法";
			case "C0200019": return "多证书签名失败";
			case "C0200022": return "PKCS7数据解析失败";
			case "C0200027": return "不支持的对称算法";
			case "C0200028": return "对称密钥长度错误";
			case "C0200029": return "非对称加密失败";
			case "C0200030": return "解密失败";
			case "C0200031": return "生成对称密钥失败";
			case "C0200032": return "数字信封加密失败";
			case "C0200033": return "数字信封解密失败";
			case "C0200034": return "会话类型错误";
			case "C0200035": return "公钥为空";
			case "C0200037": return "参数错误";
			case "C0200038": return "验签参数错误";
			// An unknown code is returned as its own description, so "C0299999" describes itself
			// and callers still get printable text.
			default: return code;
		}
	}
}
