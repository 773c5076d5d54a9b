package cn.com.talvevo.mctk.cert.pojo;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;

import java.util.Arrays;

/**
 * A waiting request file (.hardpub / .softpub in the cache directory): its first line is the
 * Base64 P10, the second (soft only) the P10 encrypted under the key file's password. A
 * certificate is paired with it when Base64(SHA1(public key)) equals getP10Alias().
 */
public class PubFileVo {
	private String fileName;
	private String path;
	private String p10;
	private String encP10;
	private X509Cert cert;
	private String alias;
	private String repacleAlias;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getP10() {
		return p10;
	}

	public void setP10(String p10) {
		this.p10 = p10;
	}

	public String getEncP10() {
		return encP10;
	}

	public void setEncP10(String encP10) {
		this.encP10 = encP10;
	}

	public X509Cert getCert() {
		return cert;
	}

	public void setCert(X509Cert cert) {
		this.cert = cert;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getRepacleAlias() {
		return repacleAlias;
	}

	public void setRepacleAlias(String repacleAlias) {
		this.repacleAlias = repacleAlias;
	}

	/** Base64(SHA1(public key of the P10)) */
	public String getP10Alias() throws PKIException {
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
		PKCS10 pkcs10 = new PKCS10(session);
		pkcs10.load(p10.getBytes());
		JKey pubKey = pkcs10.getPubKey();
		return new String(Base64.encode(session.digest(new Mechanism("SHA1"), pubKey.getKey())));
	}

	/**
	 * Whether password opens this request: the encrypted P10 decrypts (3DES, key = the password
	 * padded to 24 bytes with 10s) to the P10.
	 */
	public boolean isEquals(String password) {
		if (encP10 == null || password == null) {
			return false;
		}
		try {
			byte[] pwd = password.getBytes();
			byte[] key = new byte[24];
			System.arraycopy(pwd, 0, key, 0, Math.min(pwd.length, 24));
			for (int i = pwd.length; i < 24; i++) {
				key[i] = 10;
			}
			JCrypto.getInstance().initialize("JSOFT_LIB", null);
			Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
			byte[] plain = session.decrypt(new Mechanism("DESede/ECB/PKCS7Padding"), new JKey("DESede", key),
					Base64.decode(encP10));
			return plain != null && Arrays.equals(plain, p10.getBytes());
		} catch (Exception e) {
			return false;
		}
	}
}
