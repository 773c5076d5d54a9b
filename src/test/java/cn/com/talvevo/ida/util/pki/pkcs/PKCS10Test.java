/*
 * Builds PKCS#10 certification requests with PKCS10 for an RSA key and an SM2 key, checks their
 * signatures with BouncyCastle, and loads them back through PKCS10.load. The loader is expected to
 * accept both DER and Base64 input and to return the subject and public key. A second test flips
 * one bit near the end of a DER request and expects load to throw a PKIException with code 8174.
 */
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.TestCerts;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Test;

import java.security.KeyPair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PKCS10Test {

	/**
	 * The generator wants a JKey public key; a throwaway self-signed certificate with subject CN=K
	 * turns the key pair into one.
	 */
	private static JKey publicKey(KeyPair kp, String sigAlg) throws Exception {
		return new X509Cert(TestCerts.selfSigned(kp, "CN=K", sigAlg).getEncoded()).getPublicKey();
	}

	@Test
	public void buildsRsaAndSm2RequestsAndLoadsThemBack() throws Exception {
		Session session = TestCerts.soft();
		KeyPair rsa = TestCerts.rsa();
		byte[] rsaReq = new PKCS10(session).generateCertificationRequestData_DER(PKCS10.SHA256_RSA,
				"CN=Req User,O=Req Org,C=CN", publicKey(rsa, "SHA256withRSA"), null, TestCerts.rsaPrivate(rsa));
		assertTrue(new PKCS10CertificationRequest(rsaReq)
				.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(rsa.getPublic())));
		PKCS10 loaded = new PKCS10(session);
		loaded.load(rsaReq);
		assertTrue(loaded.getSubject(), loaded.getSubject().contains("CN=Req User"));
		// The loaded public key bytes must equal the key pair's encoded public key.
		assertArrayEquals(rsa.getPublic().getEncoded(), loaded.getPubKey().getKey());

		KeyPair sm2 = TestCerts.sm2();
		byte[] sm2Req = new PKCS10(session).generateCertificationRequestData_B64("SM3withSM2Encryption",
				"CN=SM2 User,C=CN", publicKey(sm2, "SM3withSM2"), null, TestCerts.sm2Private(sm2));
		PKCS10 sm2Loaded = new PKCS10(session);
		// load gets the Base64 bytes as they are, without decoding them first.
		sm2Loaded.load(sm2Req);
		assertEquals("SM2_Public", sm2Loaded.getPubKey().getKeyType());
		assertTrue(new PKCS10CertificationRequest(org.bouncycastle.util.encoders.Base64.decode(sm2Req))
				.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(sm2.getPublic())));
	}

	@Test
	public void aTamperedRequestIsRejected() throws Exception {
		Session session = TestCerts.soft();
		KeyPair rsa = TestCerts.rsa();
		byte[] req = new PKCS10(session).generateCertificationRequestData_DER(PKCS10.SHA256_RSA, "CN=Req,C=CN",
				publicKey(rsa, "SHA256withRSA"), null, TestCerts.rsaPrivate(rsa));
		// The last bytes of a DER request belong to its signature value. Flipping the low bit of
		// the third byte from the end therefore breaks the signature but leaves the structure
		// intact.
		req[req.length - 3] ^= 1;
		try {
			new PKCS10(session).load(req);
			fail("tampered request loaded");
		} catch (PKIException e) {
			assertEquals("8174", e.getErrCode());
		}
	}
}
