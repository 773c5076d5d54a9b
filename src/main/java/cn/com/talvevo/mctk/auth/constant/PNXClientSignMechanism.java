package cn.com.talvevo.mctk.auth.constant;

/**
 * Signature mechanisms of the gateway authentication: the key algorithm and the Mechanism name.
 */
public enum PNXClientSignMechanism {
	SHA1_RSA("RSA", "SHA1withRSAEncryption"),
	SHA256_RSA("RSA", "SHA256withRSAEncryption"),
	SM3_SM2("SM2", "SM3withSM2Encryption");

	private final String encrptyMechanism;
	private final String signMechanism;

	PNXClientSignMechanism(String encrptyMechanism, String signMechanism) {
		this.encrptyMechanism = encrptyMechanism;
		this.signMechanism = signMechanism;
	}

	/** "RSA" or "SM2" */
	public String getEncrptyMechanism() {
		return encrptyMechanism;
	}

	public String getSignMechanism() {
		return signMechanism;
	}
}
