/*
 * Stand-in for cn.com.talvevo.platform.pki.PKIToolkits, the Java face of a native PKI toolkit (a
 * soft crypto library, or an SDF crypto device reached through a gateway) that can't be had.
 * It does the software part with BouncyCastle: digests, PKCS#1 RSA and SM2 signatures, RSA and SM2
 * encryption, symmetric ciphers (one-shot and streamed), CMAC and random numbers. It holds no device
 * keys: calls on internal keys, imported session keys or key slots fail with KEY_NOT_FOUND, and
 * ciphers no served library has (SM1, SSF33) fail with NOT_SUPPORTED.
 */
package cn.com.talvevo.platform.pki;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.util.BigIntegers;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PKIToolkits {

	public static final int NOT_SUPPORTED = 0x01000002;
	public static final int OPERATION_FAILED = 0x01000001;
	public static final int KEY_NOT_FOUND = 0x01000008;
	public static final int VERIFY_FAILED = 0x0100000E;
	public static final int BAD_HANDLE = 0x01000010;

	private static final byte[] SM2_DEFAULT_ID = "1234567812345678".getBytes();
	private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
	private static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(SM2_CURVE.getCurve(),
			SM2_CURVE.getG(), SM2_CURVE.getN(), SM2_CURVE.getH());

	private static PKIToolkits softInstance;

	private final SecureRandom random = new SecureRandom();
	private final Map<Long, Cipher> streams = new HashMap<Long, Cipher>();
	private long nextHandle = 1;

	private PKIToolkits() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	public static synchronized PKIToolkits getInstance() {
		if (softInstance == null) {
			softInstance = new PKIToolkits();
		}
		return softInstance;
	}

	/** A device session; the ini file, gateway address and password name a device this stand-in has not. */
	public static PKIToolkits getInstance(String iniFilePath, String gatewayAddress, String password) {
		return new PKIToolkits();
	}

	public synchronized void closeInstance() {
		streams.clear();
	}

	public void digest(String algo, byte[] data, HandleResult result) {
		try {
			result.success(MessageDigest.getInstance(algo, BouncyCastleProvider.PROVIDER_NAME).digest(data));
		} catch (Exception e) {
			result.fail(NOT_SUPPORTED);
		}
	}

	public void randomNumber(int length, HandleResult result) {
		byte[] out = new byte[length];
		random.nextBytes(out);
		result.success(out);
	}

	public void p1Sign(byte[] key, String digestAlgo, int flag, byte[] data, HandleResult result) {
		try {
			if (Flag.isSM2(flag)) {
				BigInteger d = sm2PrivateD(key);
				ECPoint p = SM2_DOMAIN.getG().multiply(d).normalize();
				result.success(sm2Sign(sm2E(p, data), d));
			} else {
				Signature s = Signature.getInstance(digestAlgo.replace("-", "") + "withRSA", BouncyCastleProvider.PROVIDER_NAME);
				s.initSign(rsaPrivate(key));
				s.update(data);
				result.success(s.sign());
			}
		} catch (Exception e) {
			result.fail(OPERATION_FAILED);
		}
	}

	public void p1DigestSign(byte[] key, String digestAlgo, int flag, byte[] hash, HandleResult result) {
		try {
			if (Flag.isSM2(flag)) {
				result.success(sm2Sign(hash, sm2PrivateD(key)));
			} else {
				Signature s = Signature.getInstance("NONEwithRSA", BouncyCastleProvider.PROVIDER_NAME);
				s.initSign(rsaPrivate(key));
				s.update(digestInfo(digestAlgo, hash));
				result.success(s.sign());
			}
		} catch (Exception e) {
			result.fail(OPERATION_FAILED);
		}
	}

	public void p1InternalKeySign(int keyIndex, String digestAlgo, int flag, byte[] data, HandleResult result) {
		result.fail(KEY_NOT_FOUND);
	}

	public void p1Verify(byte[] signature, String digestAlgo, byte[] key, int flag, byte[] data, HandleResult result) {
		try {
			boolean ok;
			if (Flag.isSM2(flag)) {
				ECPoint p = sm2Public(key);
				ok = sm2Verify(sm2E(p, data), p, signature);
			} else {
				Signature s = Signature.getInstance(digestAlgo.replace("-", "") + "withRSA", BouncyCastleProvider.PROVIDER_NAME);
				s.initVerify(rsaPublic(key));
				s.update(data);
				ok = s.verify(signature);
			}
			verified(ok, result);
		} catch (Exception e) {
			result.fail(OPERATION_FAILED);
		}
	}

	public void p1DigestVerify(byte[] signature, String digestAlgo, byte[] key, int flag, byte[] hash, HandleResult result) {
		try {
			boolean ok;
			if (Flag.isSM2(flag)) {
				ok = sm2Verify(hash, sm2Public(key), signature);
			} else {
				Signature s = Signature.getInstance("NONEwithRSA", BouncyCastleProvider.PROVIDER_NAME);
				s.initVerify(rsaPublic(key));
				s.update(digestInfo(digestAlgo, hash));
				ok = s.verify(signature);
			}
			verified(ok, result);
		} catch (Exception e) {
			result.fail(OPERATION_FAILED);
		}
	}

	/** type 4: SM2 (04||x||y public key, C1C3C2 output); 0: RSA PKCS#1 v1.5. */
	public void asymmetricEncryption(byte[] key, int type, byte[] data, HandleResult result) {
		try {
			if (type == 4) {
				SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
				engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(sm2Public(key), SM2_DOMAIN), random));
				result.success(engine.processBlock(data, 0, data.length));
			} else {
				Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", BouncyCastleProvider.PROVIDER_NAME);
				c.init(Cipher.ENCRYPT_MODE, rsaPublic(key));
				result.success(c.doFinal(data));
			}
		} catch (Exception e) {
			result.fail(OPERATION_FAILED);
		}
	}

	public void asymmetricDecryption(byte[] key, int type, byte[] data, HandleResult result) {
		try {
			if (type == 4) {
				SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
				engine.init(false, new ECPrivateKeyParameters(sm2PrivateD(key), SM2_DOMAIN));
				result.success(engine.processBlock(data, 0, data.length));
			} else {
				Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", BouncyCastleProvider.PROVIDER_NAME);
				c.init(Cipher.DECRYPT_MODE, rsaPrivate(key));
				result.success(c.doFinal(data));
			}
		} catch (Exception e) {
			result.fail(OPERATION_FAILED);
		}
	}

	/** RSA-OAEP with SHA-256 and MGF1; p is the OAEP label. */
	public void asymmetricEncryptionParam(byte[] key, int type, byte[] data, String algo, byte[] p, HandleResult result) {
		oaep(Cipher.ENCRYPT_MODE, key, data, algo, p, result);
	}

	public void asymmetricDecryptionParam(byte[] key, int type, byte[] data, String algo, byte[] p, HandleResult result) {
		oaep(Cipher.DECRYPT_MODE, key, data, algo, p, result);
	}

	public void symmetricalEncryption(String algo, byte[] key, byte[] iv, int padding, byte[] data, HandleResult result) {
		oneShot(Cipher.ENCRYPT_MODE, algo, key, iv, data, result);
	}

	public void symmetricalDecryption(byte[] data, String algo, int padding, byte[] key, byte[] iv, HandleResult result) {
		oneShot(Cipher.DECRYPT_MODE, algo, key, iv, data, result);
	}

	public void symmetricalEncryptionInit(String algo, byte[] key, byte[] iv, int blockSize, HandleResult result) {
		streamInit(Cipher.ENCRYPT_MODE, algo, key, iv, result);
	}

	public void symmetricalEncryptionUpdate(long handle, byte[] data, HandleResult result) {
		streamUpdate(handle, data, result);
	}

	public void symmetricalEncryptionFinal(long handle, HandleResult result) {
		streamFinal(handle, result);
	}

	public void symmetricalDecryptionInit(String algo, byte[] key, byte[] iv, int blockSize, HandleResult result) {
		streamInit(Cipher.DECRYPT_MODE, algo, key, iv, result);
	}

	public void symmetricalDecryptionUpdate(long handle, byte[] data, HandleResult result) {
		streamUpdate(handle, data, result);
	}

	public void symmetricalDecryptionFinal(long handle, HandleResult result) {
		streamFinal(handle, result);
	}

	public void symmetricalInternalKeyEncryption(int keyIndex, String algo, byte[] iv, int padding, byte[] data, HandleResult result) {
		result.fail(KEY_NOT_FOUND);
	}

	public void symmetricalInternalKeyDecryption(int keyIndex, byte[] data, String algo, int padding, byte[] iv, HandleResult result) {
		result.fail(KEY_NOT_FOUND);
	}

	public void symmetricEncryptImportISK_ECC(String algo, byte[] key, int keyIndex, byte[] iv, byte[] data, HandleResult result) {
		result.fail(KEY_NOT_FOUND);
	}

	public void symmetricDecryptImportISK_ECC(String algo, byte[] key, int keyIndex, byte[] iv, byte[] data, HandleResult result) {
		result.fail(KEY_NOT_FOUND);
	}

	public void symmetricEncryptWithIPK_ECC(String algo, int keyIndex, int keyLen, byte[] iv, byte[] data, HandleResult result) {
		result.fail(KEY_NOT_FOUND);
	}

	public void findKeyPair(int type, int keyIndex, HandleResult result) {
		result.fail(KEY_NOT_FOUND);
	}

	/** type 0: RSA (public key PKCS#1, private PKCS#8); 1: SM2 (public 04||x||y, private the 32-byte d). */
	public void generateKeyPair(int type, int keyLen, HandleResult result) {
		try {
			if (type == 1) {
				BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, SM2_DOMAIN.getN().subtract(BigInteger.ONE), random);
				result.success(BigIntegers.asUnsignedByteArray(32, d), SM2_DOMAIN.getG().multiply(d).getEncoded(false));
			} else {
				java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA", BouncyCastleProvider.PROVIDER_NAME);
				g.initialize(keyLen, random);
				java.security.KeyPair kp = g.generateKeyPair();
				byte[] spki = kp.getPublic().getEncoded();
				byte[] pkcs1 = org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(spki).getPublicKeyData().getBytes();
				result.success(kp.getPrivate().getEncoded(), pkcs1);
			}
		} catch (Exception e) {
			result.fail(OPERATION_FAILED);
		}
	}

	public void calculateMAC(String algo, byte[] key, byte[] iv, byte[] data, HandleResult result) {
		String base = algo.replace("/NO_PADDING", "");
		String name;
		if ("AES-MAC".equals(base)) {
			name = "AESCMAC";
		} else if ("DES3-MAC".equals(base)) {
			name = "DESEDECMAC";
		} else if ("SM4-MAC".equals(base)) {
			name = "SM4-CMAC";
		} else {
			result.fail(NOT_SUPPORTED);
			return;
		}
		try {
			Mac mac = Mac.getInstance(name, BouncyCastleProvider.PROVIDER_NAME);
			mac.init(new SecretKeySpec(key, base.substring(0, base.indexOf('-'))));
			result.success(mac.doFinal(data));
		} catch (Exception e) {
			result.fail(OPERATION_FAILED);
		}
	}

	// ---- helpers ----

	private static void verified(boolean ok, HandleResult result) {
		if (ok) {
			result.success(null);
		} else {
			result.fail(VERIFY_FAILED);
		}
	}

	private void oaep(int mode, byte[] key, byte[] data, String algo, byte[] p, HandleResult result) {
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding", BouncyCastleProvider.PROVIDER_NAME);
			OAEPParameterSpec spec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
					p == null || p.length == 0 ? PSource.PSpecified.DEFAULT : new PSource.PSpecified(p));
			c.init(mode, mode == Cipher.ENCRYPT_MODE ? rsaPublic(key) : rsaPrivate(key), spec);
			result.success(c.doFinal(data));
		} catch (Exception e) {
			result.fail(OPERATION_FAILED);
		}
	}

	private void oneShot(int mode, String algo, byte[] key, byte[] iv, byte[] data, HandleResult result) {
		try {
			Cipher c = cipher(mode, algo, key, iv);
			if (c == null) {
				result.fail(NOT_SUPPORTED);
				return;
			}
			result.success(c.doFinal(data));
		} catch (Exception e) {
			result.fail(OPERATION_FAILED);
		}
	}

	private synchronized void streamInit(int mode, String algo, byte[] key, byte[] iv, HandleResult result) {
		try {
			Cipher c = cipher(mode, algo, key, iv);
			if (c == null) {
				result.fail(NOT_SUPPORTED);
				return;
			}
			long h = nextHandle++;
			streams.put(h, c);
			result.handle = h;
			result.success(null);
		} catch (Exception e) {
			result.fail(OPERATION_FAILED);
		}
	}

	private synchronized void streamUpdate(long handle, byte[] data, HandleResult result) {
		Cipher c = streams.get(handle);
		if (c == null) {
			result.fail(BAD_HANDLE);
			return;
		}
		result.success(c.update(data));
	}

	private synchronized void streamFinal(long handle, HandleResult result) {
		Cipher c = streams.remove(handle);
		if (c == null) {
			result.fail(BAD_HANDLE);
			return;
		}
		try {
			result.success(c.doFinal());
		} catch (Exception e) {
			result.fail(OPERATION_FAILED);
		}
	}

	/** Maps the toolkit's cipher names (e.g. "SM4-CBC", "AES-128-ECB/NO_PADDING", "aes-256-gcm") to JCA. */
	private static Cipher cipher(int mode, String algo, byte[] key, byte[] iv) throws Exception {
		boolean noPad = algo.toUpperCase().endsWith("/NO_PADDING");
		String base = noPad ? algo.substring(0, algo.length() - "/NO_PADDING".length()) : algo;
		base = base.toUpperCase();
		String keyAlg;
		String modeName;
		if (base.startsWith("AES")) {
			keyAlg = "AES";
		} else if (base.startsWith("SM4")) {
			keyAlg = "SM4";
		} else if (base.startsWith("DES-EDE3")) {
			keyAlg = "DESede";
		} else if (base.startsWith("DES")) {
			keyAlg = "DES";
		} else {
			return null;
		}
		if (base.endsWith("GCM")) {
			modeName = "GCM";
		} else if (base.endsWith("CBC")) {
			modeName = "CBC";
		} else if (base.endsWith("CTR")) {
			modeName = "CTR";
		} else if (base.endsWith("ECB") || "DES-EDE3".equals(base)) {
			modeName = "ECB";
		} else {
			return null;
		}
		String padding = noPad || "CTR".equals(modeName) || "GCM".equals(modeName) ? "NoPadding" : "PKCS7Padding";
		Cipher c = Cipher.getInstance(keyAlg + "/" + modeName + "/" + padding, BouncyCastleProvider.PROVIDER_NAME);
		SecretKeySpec k = new SecretKeySpec(key, keyAlg);
		if ("ECB".equals(modeName)) {
			c.init(mode, k);
		} else if ("GCM".equals(modeName)) {
			c.init(mode, k, new GCMParameterSpec(128, iv));
		} else {
			c.init(mode, k, new IvParameterSpec(iv));
		}
		return c;
	}

	private static byte[] digestInfo(String digestAlgo, byte[] hash) throws Exception {
		AlgorithmIdentifier alg = new DefaultDigestAlgorithmIdentifierFinder().find(digestAlgo.replace("SHA", "SHA-"));
		if ("SM3".equals(digestAlgo) || "MD5".equals(digestAlgo)) {
			alg = new DefaultDigestAlgorithmIdentifierFinder().find(digestAlgo);
		}
		return new DigestInfo(new AlgorithmIdentifier(alg.getAlgorithm(), DERNull.INSTANCE), hash).getEncoded("DER");
	}

	/** PKCS#8, or a PKCS#1 RSAPrivateKey. */
	private static PrivateKey rsaPrivate(byte[] key) throws Exception {
		KeyFactory kf = KeyFactory.getInstance("RSA", BouncyCastleProvider.PROVIDER_NAME);
		try {
			return kf.generatePrivate(new PKCS8EncodedKeySpec(key));
		} catch (Exception e) {
			org.bouncycastle.asn1.pkcs.RSAPrivateKey k = org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(key);
			return kf.generatePrivate(new java.security.spec.RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(),
					k.getPrivateExponent(), k.getPrime1(), k.getPrime2(), k.getExponent1(), k.getExponent2(), k.getCoefficient()));
		}
	}

	/** An X.509 SubjectPublicKeyInfo, or a PKCS#1 RSAPublicKey. */
	private static PublicKey rsaPublic(byte[] key) throws Exception {
		KeyFactory kf = KeyFactory.getInstance("RSA", BouncyCastleProvider.PROVIDER_NAME);
		ASN1Sequence seq = ASN1Sequence.getInstance(key);
		if (seq.getObjectAt(0) instanceof ASN1Integer) {
			org.bouncycastle.asn1.pkcs.RSAPublicKey k = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(seq);
			return kf.generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
		}
		return kf.generatePublic(new X509EncodedKeySpec(key));
	}

	/** The 32-byte d, or SEQUENCE { INTEGER, OCTET STRING d, ... } (the toolkit's SM2 private form). */
	private static BigInteger sm2PrivateD(byte[] key) {
		if (key.length <= 32) {
			return new BigInteger(1, key);
		}
		ASN1Sequence seq = ASN1Sequence.getInstance(key);
		return new BigInteger(1, ASN1OctetString.getInstance(seq.getObjectAt(1)).getOctets());
	}

	/** 04||x||y, or x||y. */
	private static ECPoint sm2Public(byte[] key) {
		if (key.length == 64) {
			byte[] k = new byte[65];
			k[0] = 4;
			System.arraycopy(key, 0, k, 1, 64);
			key = k;
		}
		return SM2_DOMAIN.getCurve().decodePoint(key);
	}

	/** e = SM3(Z || M), Z from the default user ID. */
	private static byte[] sm2E(ECPoint p, byte[] data) throws Exception {
		MessageDigest sm3 = MessageDigest.getInstance("SM3", BouncyCastleProvider.PROVIDER_NAME);
		int bits = SM2_DEFAULT_ID.length * 8;
		sm3.update((byte) (bits >> 8));
		sm3.update((byte) bits);
		sm3.update(SM2_DEFAULT_ID);
		sm3.update(BigIntegers.asUnsignedByteArray(32, SM2_CURVE.getCurve().getA().toBigInteger()));
		sm3.update(BigIntegers.asUnsignedByteArray(32, SM2_CURVE.getCurve().getB().toBigInteger()));
		sm3.update(BigIntegers.asUnsignedByteArray(32, SM2_DOMAIN.getG().getAffineXCoord().toBigInteger()));
		sm3.update(BigIntegers.asUnsignedByteArray(32, SM2_DOMAIN.getG().getAffineYCoord().toBigInteger()));
		p = p.normalize();
		sm3.update(BigIntegers.asUnsignedByteArray(32, p.getAffineXCoord().toBigInteger()));
		sm3.update(BigIntegers.asUnsignedByteArray(32, p.getAffineYCoord().toBigInteger()));
		byte[] z = sm3.digest();
		sm3.update(z);
		sm3.update(data);
		return sm3.digest();
	}

	/** SM2 signature of the digest e, DER SEQUENCE { r, s }. */
	private byte[] sm2Sign(byte[] e, BigInteger d) throws Exception {
		BigInteger n = SM2_DOMAIN.getN();
		BigInteger ei = new BigInteger(1, e);
		BigInteger r;
		BigInteger s;
		do {
			BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
			BigInteger x1 = SM2_DOMAIN.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
			r = ei.add(x1).mod(n);
			if (r.signum() == 0 || r.add(k).equals(n)) {
				continue;
			}
			s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
			if (s.signum() != 0) {
				break;
			}
		} while (true);
		return new DERSequence(new ASN1Encodable[] { new ASN1Integer(r), new ASN1Integer(s) }).getEncoded("DER");
	}

	/** Takes DER SEQUENCE { r, s } or r||s (64 bytes). */
	private static boolean sm2Verify(byte[] e, ECPoint p, byte[] signature) {
		BigInteger r;
		BigInteger s;
		if (signature.length == 64) {
			r = new BigInteger(1, Arrays.copyOfRange(signature, 0, 32));
			s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(signature);
			r = ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue();
			s = ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue();
		}
		BigInteger n = SM2_DOMAIN.getN();
		if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
			return false;
		}
		BigInteger t = r.add(s).mod(n);
		if (t.signum() == 0) {
			return false;
		}
		ECPoint q = SM2_DOMAIN.getG().multiply(s).add(p.multiply(t)).normalize();
		return new BigInteger(1, e).add(q.getAffineXCoord().toBigInteger()).mod(n).equals(r);
	}
}
