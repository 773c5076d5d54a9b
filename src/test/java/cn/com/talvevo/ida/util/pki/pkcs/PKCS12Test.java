/*
 * Reads PKCS#12 files with PKCS12 in a fixed order: load, then decrypt with the password, then
 * read the private key and certificates. The helper builds each file with BouncyCastle and uses
 * one password for both the key entry and the store. An RSA key and an SM2 key are read back and
 * compared byte for byte. A wrong password must raise a PKIException with code 8192.
 */
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.TestCerts;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class PKCS12Test {

	private static byte[] pfx(KeyPair kp, X509Certificate cert, char[] pwd) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		ks.load(null, null);
		ks.setKeyEntry("key", kp.getPrivate(), pwd, new Certificate[] { cert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, pwd);
		return out.toByteArray();
	}

	@Test
	public void readsKeyAndCertificateOfAPfx() throws Exception {
		KeyPair kp = TestCerts.rsa();
		X509Certificate cert = TestCerts.selfSigned(kp, "CN=PFX Owner,C=CN", "SHA256withRSA");
		PKCS12 p12 = new PKCS12();
		// load is given an InputStream here and a byte array below.
		p12.load(new ByteArrayInputStream(pfx(kp, cert, "secret".toCharArray())));
		p12.decrypt("secret".toCharArray());
		// The key is only requested after decrypt.
		assertEquals("RSA_Private", p12.getPrivateKey().getKeyType());
		assertArrayEquals(kp.getPrivate().getEncoded(), p12.getPrivateKey().getKey());
		// The chain built by the helper holds one certificate.
		assertEquals(1, p12.getCerts().length);
		assertEquals(cert.getSerialNumber(), p12.getCertificate().getSerialNumber());

		KeyPair sm2 = TestCerts.sm2();
		PKCS12 smP12 = new PKCS12();
		smP12.load(pfx(sm2, TestCerts.selfSigned(sm2, "CN=SM2 Owner,C=CN", "SM3withSM2"), "pw".toCharArray()));
		smP12.decrypt("pw".toCharArray());
		assertArrayEquals(TestCerts.sm2Private(sm2).getKey(), smP12.getPrivateKey().getKey());
	}

	@Test
	public void aWrongPasswordIsRejected() throws Exception {
		KeyPair kp = TestCerts.rsa();
		PKCS12 p12 = new PKCS12();
		p12.load(pfx(kp, TestCerts.selfSigned(kp, "CN=PFX,C=CN", "SHA256withRSA"), "secret".toCharArray()));
		try {
			p12.decrypt("wrong".toCharArray());
			fail("decrypted with a wrong password");
		} catch (PKIException e) {
			assertEquals("8192", e.getErrCode());
		}
	}
}
