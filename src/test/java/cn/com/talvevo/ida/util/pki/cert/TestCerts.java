/*
 * Makes the keys, certificates, private JKeys and soft-library sessions that the PKI tests use.
 * RSA and SM2 key pairs come from the BouncyCastle provider, which the static block registers
 * before any helper runs, since every helper here that builds keys or certificates names "BC".
 * cert builds and signs a v3 certificate, copying generated extensions in, and selfSigned fills in
 * a serial and a validity window from the current time. The JKey converters turn BouncyCastle
 * private keys into the form the project's engines sign with.
 */
package cn.com.talvevo.ida.util.pki.cert;

import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Util;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

/** Keys, certificates and a JSOFT_LIB session for the PKI tests, made with BouncyCastle. */
public final class TestCerts {

	static {
		// The check skips registration when another class has already installed the provider.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private TestCerts() {
	}

	public static KeyPair rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "BC");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	public static KeyPair sm2() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "BC");
		// sm2p256v1 is the SM2 named curve, so the EC generator yields SM2 keys.
		g.initialize(new ECGenParameterSpec("sm2p256v1"));
		return g.generateKeyPair();
	}

	/** A certificate for subjectKey, signed with issuerKey ("SHA256withRSA" or "SM3withSM2"). */
	public static X509Certificate cert(KeyPair subjectKey, String subject, KeyPair issuerKey, String issuer,
			BigInteger serial, Date notBefore, Date notAfter, String sigAlg, ExtensionsGenerator ext) throws Exception {
		// The public key is the subject's, while signing below uses the issuer's private key, so
		// the two pairs may differ.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), serial, notBefore,
				notAfter, new X500Name(subject), subjectKey.getPublic());
		// null means no extensions; otherwise each generated extension is added one at a time by
		// OID.
		if (ext != null) {
			Extensions exts = ext.generate();
			for (ASN1ObjectIdentifier oid : exts.getExtensionOIDs()) {
				b.addExtension(exts.getExtension(oid));
			}
		}
		// The holder is converted through the BC provider into a JDK X509Certificate, which tests
		// can getEncoded.
		return new JcaX509CertificateConverter().setProvider("BC")
				.getCertificate(b.build(new JcaContentSignerBuilder(sigAlg).setProvider("BC").build(issuerKey.getPrivate())));
	}

	public static X509Certificate selfSigned(KeyPair key, String name, String sigAlg) throws Exception {
		Date now = new Date();
		// The current time in milliseconds is the serial, and the window runs from one minute
		// before now to one day after, so the certificate is valid while the test runs.
		return cert(key, name, key, name, BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 60000L),
				new Date(now.getTime() + 86400000L), sigAlg, null);
	}

	public static JKey rsaPrivate(KeyPair kp) {
		// The PKCS#8 bytes from getEncoded are wrapped as an "RSA_Private" JKey.
		return new JKey("RSA_Private", kp.getPrivate().getEncoded());
	}

	public static JKey sm2Private(KeyPair kp) {
		// The private scalar is written as exactly 32 unsigned bytes, since a BigInteger's own
		// bytes may be shorter or carry a leading sign byte, and that raw value goes to
		// Util.getPrvKey.
		return Util.getPrvKey(BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey) kp.getPrivate()).getS()));
	}

	public static Session soft() throws Exception {
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		return JCrypto.getInstance().openSession("JSOFT_LIB");
	}
}
