package cn.com.talvevo.android.ida.util.pki.cipher.param;

/**
 * A key pair handed to the safe module for import: CKID, label, algorithm, the public key and
 * the private key (DER, as the soft library encodes them) and the certificate.
 */
public class SafeModelVo {
	private String ckid;
	private String label;
	private String algorithm;
	private byte[] publicKey;
	private byte[] privateKey;
	private byte[] cert;

	public String getCkid() {
		return ckid;
	}

	public void setCkid(String ckid) {
		this.ckid = ckid;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	public byte[] getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(byte[] privateKey) {
		this.privateKey = privateKey;
	}

	public byte[] getCert() {
		return cert;
	}

	public void setCert(byte[] cert) {
		this.cert = cert;
	}
}
