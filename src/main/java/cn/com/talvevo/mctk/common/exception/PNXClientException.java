/*
 * Defines the toolkit's unchecked error type. Each instance holds a code and a description, and
 * its message joins them as "code:desc". Constructors given only a code look the description up in
 * ClientCodeDesc. A listed code such as C0100125 gets its table text, while an unlisted code
 * becomes its own description. PNXCertException extends it, and CertSupport.wrap reads
 * getErrorCode and getErrorDesc to rebuild one from another.
 */
package cn.com.talvevo.mctk.common.exception;

/**
 * Error of the client toolkit, carrying a code (C0000000 ...) and its description. It is
 * unchecked: the contexts catch it around loadHandler and getInstance, which declare nothing
 * (PnxBaseContext, PNXCertContext, PNXCryptoContext, UnlockUtil), while the methods that throw it
 * still name it in their throws clauses.
 */
public class PNXClientException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private String errorCode;
	private String errorDesc;

	public PNXClientException(String errorCode) {
		// Example: new PNXClientException("C9999999") has errorDesc "C9999999" and message
		// "C9999999:C9999999".
		this(errorCode, ClientCodeDesc.getDesc(errorCode));
	}

	public PNXClientException(String errorCode, String errorDesc) {
		// A null description is concatenated as the text "null" in the message, while errorDesc
		// itself stays null.
		super(errorCode + ":" + errorDesc);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	public PNXClientException(String errorCode, Throwable cause) {
		this(errorCode, ClientCodeDesc.getDesc(errorCode), cause);
	}

	public PNXClientException(String errorCode, String errorDesc, Throwable cause) {
		// The cause is kept for chaining; CertSupport.wrap nests a PKIException this way.
		super(errorCode + ":" + errorDesc, cause);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorDesc() {
		return errorDesc;
	}

	/** Descriptions of the common codes. */
	public static class ClientCodeDesc {
		public static String getDesc(String code) {
			// Needed because a switch on a null String throws NullPointerException.
			if (code == null) {
				return null;
			}
			switch (code) {
				case "C0000000": return "初始化失败";
				case "C0000003": return "初始化key类型不匹配";
				case "C0000116": return "无外部存储";
				case "C0000202": return "密钥库未加载";
				case "C0000203": return "未初始化密钥库";
				case "C0000903": return "密码模块不支持该算法";
				case "C0100001": return "读取证书列表失败";
				case "C0100002": return "获取证书列表异常";
				case "C0100102": return "P10请求解析失败";
				case "C0100103": return "保存证书失败";
				case "C0100105": return "证书下载失败";
				case "C0100107": return "生成SM2 P10请求失败";
				case "C0100108": return "生成RSA P10请求失败";
				case "C0100109": return "计算证书公钥摘要失败";
				case "C0100110": return "读取证书文件失败，可能是密码错误";
				case "C0100111": return "导入证书失败,导入证书与p10不匹配";
				case "C0100113": return "加密证书与密钥不匹配";
				case "C0100122": return "文件不存在";
				case "C0100123": return "拆分证书文件失败";
				case "C0100125": return "证书不存在";
				case "C0100126": return "参数为空";
				case "C0100127": return "服务器拒绝请求";
				case "C0100133": return "服务器无响应数据";
				case "C0100202": return "获取密钥项失败";
				case "C0100301": return "删除证书失败";
				case "C0100401": return "修改证书密码失败";
				case "C0100402": return "修改证书密码异常";
				case "C0100701": return "密码错误";
				case "C0100702": return "新密码长度不能少于4位";
				case "C1111111": return "证书申请失败";
				// Returning the code means an unlisted code never yields a null description.
				default: return code;
			}
		}
	}
}
