package cn.com.talvevo.mctk.crypto.constant;

/**
 * Digest algorithms by their Mechanism names.
 */
public enum DigestEnum {
	SHA1("SHA1"), SHA256("SHA256"), MD5("MD5"), SM3("SM3");

	private final String digest;

	DigestEnum(String digest) {
		this.digest = digest;
	}

	public String getDigest() {
		return digest;
	}
}
