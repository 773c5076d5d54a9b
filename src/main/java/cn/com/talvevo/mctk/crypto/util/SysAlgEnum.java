package cn.com.talvevo.mctk.crypto.util;

/**
 * Symmetric algorithms of SysCrypto and the envelopes, with the names SysCryptoManager
 * dispatches on.
 */
public enum SysAlgEnum {
	SM4_ECB("SM4_ECB"),
	SM4_CBC("SM4_CBC"),
	AES128ECB("AES-128-ECB"),
	AES192ECB("AES-192-ECB"),
	AES256ECB("AES-256-ECB"),
	AES128CBC("AES-128-CBC"),
	AES192CBC("AES-192-CBC"),
	AES256CBC("AES-256-CBC"),
	DES3_ECB("DES3-ECB"),
	DES3_CBC("DES3-CBC");

	private final String alg;

	SysAlgEnum(String alg) {
		this.alg = alg;
	}

	public String getAlg() {
		return alg;
	}
}
