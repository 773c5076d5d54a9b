/*
 * Holds SM4 settings: mode 1, padding on, and a 32-entry sk array.
 */
package cn.com.valrevia.SKFService.algorithm;

public class SM4_Context {
	public int mode;
	public long[] sk;
	public boolean isPadding;

	public SM4_Context() {
		this.mode = 1;
		this.isPadding = true;
		this.sk = new long[32];
	}
}
