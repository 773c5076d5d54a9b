/*
 * Signs data with PKCS7 as one attached signer, then passes the result to AndPKCS7 to add two more
 * signers, and checks the combined message. The assertions expect one SignerInfo at the top level
 * but three certificates. They also expect a signature check that accepts the original data and
 * rejects changed data.
 */
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.cert.TestCerts;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import org.junit.Test;

import java.security.KeyPair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AndPKCS7Test {

	@Test
	public void counterSignsASignedDataAndVerifiesEachCounterSigner() throws Exception {
		Session session = TestCerts.soft();
		KeyPair kp = TestCerts.rsa();
		X509Cert cert = new X509Cert(TestCerts.selfSigned(kp, "CN=Signer,C=CN", "SHA256withRSA").getEncoded());
		byte[] data = "contract".getBytes();
		byte[] signed = new PKCS7(session).genP7_Sign(data,
				new P7Param[] { PKCS7Test.signParam(kp, cert, "SHA256withRSAEncryption", false) }, true);

		KeyPair c1 = TestCerts.rsa();
		X509Cert c1Cert = new X509Cert(TestCerts.selfSigned(c1, "CN=Counter One,C=CN", "SHA256withRSA").getEncoded());
		KeyPair c2 = TestCerts.rsa();
		X509Cert c2Cert = new X509Cert(TestCerts.selfSigned(c2, "CN=Counter Two,C=CN", "SHA256withRSA").getEncoded());
		// Each of the two P7Param entries uses its own key and its own self-signed certificate.
		byte[] counterSigned = new AndPKCS7(signed, session).genP7_Sign(new P7Param[] {
				PKCS7Test.signParam(c1, c1Cert, "SHA256withRSAEncryption", false),
				PKCS7Test.signParam(c2, c2Cert, "SHA256withRSAEncryption", false) });

		AndPKCS7 and = new AndPKCS7(counterSigned, session);
		assertEquals(1, and.GetP7Cnt().GetSignInfos().length);
		assertEquals(3, and.GetP7Cnt().GetCerts().length);
		assertTrue(and.verifyP7Sign(data, null));
		assertFalse(and.verifyP7Sign("changed".getBytes(), null));
	}
}
