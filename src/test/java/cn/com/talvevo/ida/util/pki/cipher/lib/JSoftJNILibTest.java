/*
 * Checks that the JSOFTJNI_LIB engine gives the same results as JSOFT_LIB: its SM3 of "abc" must
 * equal the known digest, and RSA and SM2 signatures made by one engine must verify in the other,
 * while the changed message "abd" must fail. Both engines take the same Mechanism and JKey
 * objects, so keys from TestCerts serve either one.
 */
package cn.com.talvevo.ida.util.pki.cipher.lib;

import cn.com.talvevo.ida.util.pki.cert.TestCerts;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import java.security.KeyPair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The "JSOFTJNI_LIB" engine, over the native toolkit's stand-in, agrees with "JSOFT_LIB". */
public class JSoftJNILibTest {

	@Test
	public void digestsSignsAndVerifiesLikeTheSoftLibrary() throws Exception {
		// Each library is initialized before its session is opened; TestCerts.soft does this for
		// JSOFT_LIB.
		JCrypto.getInstance().initialize("JSOFTJNI_LIB", null);
		Session jni = JCrypto.getInstance().openSession("JSOFTJNI_LIB");
		Session soft = TestCerts.soft();
		byte[] data = "abc".getBytes();
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				Hex.toHexString(jni.digest(new Mechanism("SM3"), data)));

		KeyPair rsa = TestCerts.rsa();
		// The public key is read from a self-signed certificate so both engines get it in X509Cert
		// form.
		X509Cert rsaCert = new X509Cert(TestCerts.selfSigned(rsa, "CN=JNI RSA", "SHA256withRSA").getEncoded());
		Mechanism sha256Rsa = new Mechanism("SHA256withRSAEncryption");
		byte[] rsaSig = jni.sign(sha256Rsa, TestCerts.rsaPrivate(rsa), data);
		assertTrue(soft.verifySign(sha256Rsa, rsaCert.getPublicKey(), data, rsaSig));
		assertFalse(jni.verifySign(sha256Rsa, rsaCert.getPublicKey(), "abd".getBytes(), rsaSig));

		KeyPair sm2 = TestCerts.sm2();
		X509Cert sm2Cert = new X509Cert(TestCerts.selfSigned(sm2, "CN=JNI SM2", "SM3withSM2").getEncoded());
		Mechanism sm3Sm2 = new Mechanism("SM3withSM2Encryption");
		// SM2 signatures change from call to call, so they are checked by verifying rather than
		// compared as bytes.
		assertTrue(soft.verifySign(sm3Sm2, sm2Cert.getPublicKey(), data, jni.sign(sm3Sm2, TestCerts.sm2Private(sm2), data)));
		byte[] softSig = soft.sign(sm3Sm2, TestCerts.sm2Private(sm2), data);
		assertTrue(jni.verifySign(sm3Sm2, sm2Cert.getPublicKey(), data, softSig));
		assertFalse(jni.verifySign(sm3Sm2, sm2Cert.getPublicKey(), "abd".getBytes(), softSig));
	}
}
