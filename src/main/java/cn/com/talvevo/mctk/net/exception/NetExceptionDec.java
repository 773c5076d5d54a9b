/*
 * Network error catalogue: NetException uses each constant's name as the error code and its text
 * as the message.
 */
package cn.com.talvevo.mctk.net.exception;

/**
 * Network error codes and their messages.
 */
public enum NetExceptionDec {
	NE000("网络请求失败"),
	NE001("未知的主机"),
	NE002("连接被拒绝"),
	NE003("端口绑定失败"),
	NE004("连接超时"),
	NE005("读取超时"),
	NE006("协议错误"),
	NE007("编码错误"),
	NE016("无法创建SSL连接工厂");

	private final String msg;

	NetExceptionDec(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
