/*
 * Makes an SM2 signature with MOFPKCS7 and loads it back. Two signatures over the same data differ
 * only in the last genP7_Sign flag. The first is checked with no certificate list passed, and the
 * second with the signer certificate passed explicitly.
 */
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.cert.TestCerts;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import org.junit.Test;

import java.security.KeyPair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MOFPKCS7Test {

	@Test
	public void signsAndVerifiesAMobileGovernmentP7() throws Exception {
		Session session = TestCerts.soft();
		KeyPair kp = TestCerts.sm2();
		X509Cert cert = new X509Cert(TestCerts.selfSigned(kp, "CN=MOF Signer,C=CN", "SM3withSM2").getEncoded());
		P7Param p = new P7Param();
		p.SetSignParam(TestCerts.sm2Private(kp), new Mechanism("SM3withSM2Encryption"), new X509Cert[] { cert }, null,
				null, null);
		byte[] data = "mobile government data".getBytes();
		byte[] p7 = new MOFPKCS7(session).genP7_Sign(data, "server-1".getBytes(), new P7Param[] { p }, true, true);

		MOFPKCS7 loaded = new MOFPKCS7(session);
		// load returns 2 for this output; the test checks that value only for the first form.
		assertEquals(2, loaded.load(p7));
		assertTrue(loaded.verifyP7Sign(data, null));
		assertFalse(loaded.verifyP7Sign("other data".getBytes(), null));

		byte[] plain = new MOFPKCS7(session).genP7_Sign(data, "server-1".getBytes(), new P7Param[] { p }, true, false);
		MOFPKCS7 noExtend = new MOFPKCS7(session);
		noExtend.load(plain);
		assertTrue(noExtend.verifyP7Sign(data, new X509Cert[] { cert }));
	}
}
