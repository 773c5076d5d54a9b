/*
 * Stand-in for cn.com.talvevo.platform.pki.Flag, the option word of the native PKI toolkit's Java
 * side (the native library itself can't be had). Bit 0: data is Base64; bit 1: SM2 key; bits 8-15:
 * the FIDO key/signature format number.
 */
package cn.com.talvevo.platform.pki;

public class Flag {

	public static final int BASE64 = 1;
	public static final int SM2 = 2;

	private boolean base64;
	private boolean sm2;
	private int fidoType;

	public Flag(boolean base64) {
		this.base64 = base64;
	}

	public void setBase64(boolean base64) {
		this.base64 = base64;
	}

	public void setSM2(boolean sm2) {
		this.sm2 = sm2;
	}

	public void setFidoType(int fidoType) {
		this.fidoType = fidoType;
	}

	public int toFlag() {
		return (base64 ? BASE64 : 0) | (sm2 ? SM2 : 0) | ((fidoType & 0xFF) << 8);
	}

	static boolean isBase64(int flag) {
		return (flag & BASE64) != 0;
	}

	static boolean isSM2(int flag) {
		return (flag & SM2) != 0;
	}
}
