/*
 * Signs data with PKCS7 through a Session and checks the output in two ways: with BouncyCastle's
 * CMS classes, and by loading it back into PKCS7. The attached case also reads the content and
 * checks a chosen SignerInfo. The detached case supplies the data either as a byte array or as a
 * stream. A second test turns on SM mode and checks the content type and the signature, and the
 * helper that builds one P7Param per signer is shared with other tests.
 */
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.cert.TestCerts;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PKCS7Test {

	/**
	 * sm2 chooses between TestCerts.sm2Private and rsaPrivate for the key; the certificate list
	 * holds only cert, and the last three arguments are null.
	 */
	private static P7Param param(KeyPair kp, X509Cert cert, String mech, boolean sm2) {
		P7Param p = new P7Param();
		p.SetSignParam(sm2 ? TestCerts.sm2Private(kp) : TestCerts.rsaPrivate(kp), new Mechanism(mech),
				new X509Cert[] { cert }, null, null, null);
		return p;
	}

	@Test
	public void signsAttachedAndDetachedAndVerifies() throws Exception {
		Session session = TestCerts.soft();
		KeyPair kp = TestCerts.rsa();
		X509Cert cert = new X509Cert(TestCerts.selfSigned(kp, "CN=P7 Signer,C=CN", "SHA256withRSA").getEncoded());
		byte[] data = "to be signed".getBytes();

		byte[] attached = new PKCS7(session).genP7_Sign(data, new P7Param[] { param(kp, cert, "SHA256withRSAEncryption", false) }, true);
		// BouncyCastle reads it as a valid CMS SignedData.
		CMSSignedData cms = new CMSSignedData(attached);
		SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC")
				.build(new X509CertificateHolder(cert.getEncoded()))));

		PKCS7 p7 = new PKCS7(session);
		assertEquals(PKCS7.SIGNED_DATA, p7.load(attached));
		assertArrayEquals(data, p7.GetP7Cnt().GetSource());
		// The content is embedded, so no data needs to be passed here.
		assertTrue(p7.verifyP7Sign(null, null));
		// This overload checks a single SignerInfo, the first one, against an explicit certificate
		// list.
		assertTrue(p7.verifyP7Sign(p7.GetP7Cnt().GetSignInfos()[0], null, new X509Cert[] { cert }));

		byte[] detached = new PKCS7(session).genP7_Sign(data, new P7Param[] { param(kp, cert, "SHA256withRSAEncryption", false) }, false);
		PKCS7 d = new PKCS7(session);
		d.load(detached);
		assertTrue(d.verifyP7Sign(data, new X509Cert[] { cert }));
		// The same detached signature, checked against a stream of the data.
		assertTrue(d.verifyP7Sign_os(new ByteArrayInputStream(data), null));
		assertFalse(d.verifyP7Sign("changed".getBytes(), null));
		// BouncyCastle needs the content given separately to read a detached message; exactly one
		// signer is expected.
		assertTrue(new CMSSignedData(new CMSProcessableByteArray(data), detached).getSignerInfos().size() == 1);
	}

	@Test
	public void signsAnSmPkcs7() throws Exception {
		Session session = TestCerts.soft();
		KeyPair kp = TestCerts.sm2();
		X509Cert cert = new X509Cert(TestCerts.selfSigned(kp, "CN=SM Signer,C=CN", "SM3withSM2").getEncoded());
		byte[] data = "gm content".getBytes();
		PKCS7 p7 = new PKCS7(session);
		p7.setIsSMP7(true);
		byte[] signed = p7.genP7_Sign(data, new P7Param[] { param(kp, cert, "SM3withSM2Encryption", true) }, true);

		PKCS7 loaded = new PKCS7(session);
		assertEquals(PKCS7.SIGNED_DATA, loaded.load(signed));
		// In SM mode, the loaded content info carries this content type OID.
		assertEquals("1.2.156.10197.6.1.4.2.2", loaded.getCntInfo().getContentType().getId());
		assertTrue(loaded.verifyP7Sign(data, null));
		assertFalse(loaded.verifyP7Sign("other".getBytes(), null));
	}

	/**
	 * Package-level access lets other tests in this package reuse param.
	 */
	static P7Param signParam(KeyPair kp, X509Cert cert, String mech, boolean sm2) {
		return param(kp, cert, mech, sm2);
	}
}
