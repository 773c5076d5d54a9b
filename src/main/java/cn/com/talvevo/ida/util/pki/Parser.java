/*
 * Converts keys, certificates and their encodings between several forms: JKey values (a type
 * string plus encoded bytes), JCA Key and X509Certificate objects built through the "BC" provider,
 * SPKI and PKCS#8 DER, and device-side "hard" layouts. The hard layouts are either hex text with
 * decimal length fields or fixed-width byte-reversed binary. Every member is static; the only
 * shared state is the three PEM marker constants used by decodePem. writeDERObj2Bytes and
 * writeBytes2DERObj are the common DER encode/parse steps reused by most converters. Exact type
 * strings such as "RSA_Public" drive dispatch, with convertKey routing to the secret, private or
 * public converters. Most failures surface as PKIException carrying a numeric code string.
 */
package cn.com.talvevo.ida.util.pki;

import cn.com.talvevo.ida.util.pki.asn1.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DEROutputStream;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.ed.EDObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.RSAPrivateKeyStructure;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs8.PrivateKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.x509.CertificateList;
import cn.com.talvevo.ida.util.pki.asn1.x509.RSAPublicKeyStructure;
import cn.com.talvevo.ida.util.pki.asn1.x509.SubjectPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509CertificateStructure;
import cn.com.talvevo.ida.util.pki.asn1Ext.x9.X9ObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.encoders.Hex;
import cn.com.talvevo.ida.util.pki.jce.JitKeyFactory;
import cn.com.talvevo.ida.util.pki.jce.JitSecretKeyFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PKI数据解析类
 */
public class Parser {

	/**
	 * BEGIN is compared against the first ten bytes of the input in decodePem, and END marks where
	 * the Base64 body stops.
	 */
	private final static String BEGIN = "-----BEGIN";
	private final static String END = "-----END";
	/**
	 * TAG is searched for after BEGIN, so it matches the dashes that close the header line, e.g.
	 * the trailing "-----" of "-----BEGIN CERTIFICATE-----".
	 */
	private final static String TAG = "-----";
	
	/**
	 * SM2软公钥到软KEY
	 * @param qx
	 *        公钥数据
	 * @param qy
	 *        未使用
	 * @return 外部DER编码的数据
	 */
	public static byte[] customData2SoftPublicKey(byte[] qx, byte[] qy) {
		// qy is never read; null is passed in its place, so the result depends only on qx and on
		// what ECDSAParser does with it.
		return ECDSAParser.customData2SoftPublicKey(qx, null);
	}
	
	/**
	 * DSA软公钥到软公钥
	 * @param dsakey
	 *        DSA公钥网关内部分组内容，大端模式
	 * @return 软公钥(DER编码公钥)
	 */
	public static byte[] customDSAData2SoftPublicKey(byte[] dsakey) {
		// Uses the asn1Ext SubjectPublicKeyInfo with the DSA algorithm OID and no parameters,
		// placing dsakey unparsed as the key content; its DER encoding is returned directly.
		cn.com.talvevo.ida.util.pki.asn1Ext.x509.SubjectPublicKeyInfo spki = new cn.com.talvevo.ida.util.pki.asn1Ext.x509.SubjectPublicKeyInfo(
				new cn.com.talvevo.ida.util.pki.asn1Ext.x509.AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa, null), dsakey);
		return spki.getDEREncoded();
	}


	/**
	 * 将JKey对象转换为java中的SecretKey对象
	 * 
	 * @param key JKey对象 
	 * @return java中的SecretKey对象
	 */
	public static SecretKey convertSecretKey(JKey key) throws PKIException {
		try {
			// Only these three PBE names take the password path; every other type name, including
			// AES or SM4, becomes a raw SecretKeySpec below.
			if (key.getKeyType().equals("PBEWithMD5AndDES")
					|| key.getKeyType().equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC")
					|| key.getKeyType().equals("PBEWITHSHAAND3-KEYTRIPLEDES-CBC")) {
				// The key bytes serve as the password: they are decoded with the platform default
				// charset into chars because PBEKeySpec takes a char array, and no salt or
				// iteration count is set here.
				char[] chs = new String(key.getKey()).toCharArray();
				PBEKeySpec pbeKeySpec = new PBEKeySpec(chs);
				// Requires the "BC" provider; if it is not registered, getInstance fails and the
				// error is wrapped as 8131 with the cause chained.
				return JitSecretKeyFactory.getInstance(key.getKeyType(),"BC").generateSecret(pbeKeySpec);
			}
			// No length check is made: the bytes become key material as-is, with the type string
			// as the algorithm name.
			return new SecretKeySpec(key.getKey(), key.getKeyType());
		} catch (Exception e) {
			throw new PKIException("8131", "Symmetric key conversion failed", e);
		}
	}

	/**
	 * 将证书对象X509Cert转换为java中的证书对象
	 * @param javaCert X509Cert对象 
	 * @return java中的证书对象，失败时返回null
	 */
	public static X509Certificate convertX509Cert2JavaCert(X509Cert javaCert) {
		try {
			// The certificate is re-parsed from its DER encoding by the BC X.509 factory, so the
			// result is a separate object built from bytes rather than a view of javaCert.
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
			X509Certificate cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(javaCert.getEncoded()));
			return cert;
		} catch (Exception e) {
			// On any failure the stack trace is printed and control falls through to return null,
			// so callers must test for null instead of catching an exception.
			e.printStackTrace();
		}	
		return null ; 
	}
	/**
	 * 将JKey对象转换为java中的PrivateKey对象
	 * 
	 * @param key JKey对象
	 * @return java中的PrivateKey对象
	 */
	public static PrivateKey convertPrivateKey(JKey key) throws PKIException {
		// j is the index of the first underscore; substring(0, j) later gives the factory
		// algorithm, e.g. "RSA_Private" → "RSA" and "ECDSA_Private" → "ECDSA".
		int j = key.getKeyType().indexOf("_");
		String keyType = key.getKeyType();
		// The whitelist is checked before substring runs, and every accepted name contains an
		// underscore, so j is never -1 there.
		if (!keyType.equals("RSA_Private") && !keyType.equals("DSA_Private")
				&& !keyType.equals("ECIES_Private") && !keyType.equals("SM2_Private") 
				&& !keyType.equals("ED25519_Private") && !keyType.equals("ED448_Private")
				&& !keyType.equals("X25519_Private") && !keyType.equals("X448_Private")
				&& !keyType.equals("ECDSA_Private")) {
			throw new PKIException("8132", "private key conversion failed Key type is not legal " + keyType);
		}
		try {
			// The key bytes must be PKCS#8 PrivateKeyInfo DER; parse failures and unknown
			// algorithms both become 8132 with the cause chained.
			return JitKeyFactory.getInstance(keyType.substring(0,j), "BC")
					.generatePrivate(new PKCS8EncodedKeySpec(key.getKey()));
		} catch (Exception e) {
			throw new PKIException("8132", "private key conversion failed", e);
		}
	}

	/**
	 * 将JKey对象转换为java中的PublicKey对象
	 * 
	 * @param key JKey对象
	 * @return java中的PublicKey对象
	 */
	public static PublicKey convertPublicKey(JKey key) throws PKIException {
		String keyType = key.getKeyType();
		// Same first-underscore split as convertPrivateKey, so "ECDSA_SECP_Public" yields "ECDSA"
		// and secp256k1 keys use the same factory as the other EC keys.
		int j = keyType.indexOf("_");
		if (!keyType.equals("RSA_Public") && !keyType.equals("DSA_Public")
				&& !keyType.equals("ECIES_Public") && !keyType.equals("ECDSA_SECP_Public")
				&& !keyType.equals("ED25519_Public") && !keyType.equals("ED448_Public")
				&& !keyType.equals("X25519_Public") && !keyType.equals("X448_Public")
				&& !keyType.equals("ECDSA_Public")) {
			throw new PKIException("8133",
					"Public key conversion failed Key type is not legal " + keyType);
		}
		try {
			// The key bytes must be X.509 SubjectPublicKeyInfo DER, the same form SPKI2Key stores
			// in the JKeys it creates.
			return JitKeyFactory.getInstance(keyType.substring(0,j), "BC")
					.generatePublic(new X509EncodedKeySpec(key.getKey()));
		} catch (Exception e) {
			throw new PKIException("8133", "Public key conversion failed", e);
		}
	}

	/**
	 * 将JKey对象转换为java中的Key对象
	 * @param key JKey对象
	 * @return java中的Key对象
	 */
	public static Key convertKey(JKey key) throws PKIException {
		String keyType = key.getKeyType();
		// Dispatch is by exact, case-sensitive match; symmetric and PBE names go to
		// convertSecretKey, which handles SM4 through the plain SecretKeySpec path.
		if (keyType.equals("DES") || keyType.equals("DESede")
				|| keyType.equals("RC2") || keyType.equals("RC4")
				|| keyType.equals("CAST5") || keyType.equals("IDEA")
				|| keyType.equals("AES") || keyType.equals("PBEWithMD5AndDES")
				|| keyType.equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC") 
				|| keyType.equals("SM4")			
				|| keyType.equals("PBEWITHSHAAND3-KEYTRIPLEDES-CBC")) {
			return convertSecretKey(key);
		} else if (keyType.equals("RSA_Private") || keyType.equals("DSA_Private")
				|| keyType.equals("ED25519_Private") || keyType.equals("ED448_Private")
				|| keyType.equals("X25519_Private") || keyType.equals("X448_Private")
				|| keyType.equals("ECIES_Private") || keyType.equals("ECDSA_Private")) {
			// SM2_Private is not in this list, although convertPrivateKey accepts it, so an
			// SM2_Private JKey reaches the final exception here.
			return convertPrivateKey(key);
		} else if (keyType.equals("RSA_Public") || keyType.equals("DSA_Public")
				|| keyType.equals("ED25519_Public") || keyType.equals("ED448_Public") 
				|| keyType.equals("X25519_Public") || keyType.equals("X448_Public") 
				|| keyType.equals("ECIES_Public")
				|| keyType.equals("ECDSA_Public") || keyType.equals("ECDSA_SECP_Public")) {
			return convertPublicKey(key);
		} else {
			// Code 8130 covers every type string missing from all three lists, including
			// SM2_Public and JIT_COMM_KEY.
			throw new PKIException("8130", "Key conversion operation failed Key type is not legal " + keyType);
		}
	}
	
	/**
	 * 将软公钥JKey对象转换为java中的SPKI对象
	 * @param key JKey对象
	 * @return java中的SPKI对象
	 */
	public static SubjectPublicKeyInfo key2SPKI(JKey key) {
		try {
			String keyType = key.getKeyType();
			// This check throws inside the outer try; the catch at the end rethrows it unchanged
			// through sneakyThrow, so the checked PKIException reaches callers although the
			// signature declares none.
			if (!keyType.equals("RSA_Public") && !keyType.equals("DSA_Public") && !keyType.equals("ECIES_Public") && !keyType.equals("SM2_Public") && !keyType.equals("ECDSA_Public") && !keyType.equals("ED25519_Public")
					&& !keyType.equals("ED448_Public") && !keyType.equals("X25519_Public") && !keyType.equals("X448_Public") && !keyType.equals("ECDSA_SECP_Public")) {
				throw new PKIException("8134", "Public key conversion to subject public key message failed Key type is not legal "
						+ keyType);
			}
			byte[] data = key.getKey();
			ByteArrayInputStream bIn = new ByteArrayInputStream(data);
			ASN1InputStream dIn = new ASN1InputStream(bIn);
			
			try {
				// Only the first ASN.1 object is read; a top-level object that is not a sequence
				// fails the cast and, like a parse error, becomes 8134 after its stack trace is
				// printed.
				ASN1Sequence rs = (ASN1Sequence) dIn.readObject();
				SubjectPublicKeyInfo rsaKey = new SubjectPublicKeyInfo(rs);
				return rsaKey;
			} catch (Exception e) {
				e.printStackTrace();
				throw new PKIException("8134", "Public key conversion to subject public key message failed", e);
			}
		} catch (Throwable e) {
			// sneakyThrow always throws, and the throw keyword here only lets the compiler see
			// that the method ends.
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * 将软公钥SPKI对象转换为JKey对象
	 * @param pki
	 *        主题公钥信息
	 * @return JKey对象
	 * @throws PKIException
	 */
	public static JKey SPKI2Key(SubjectPublicKeyInfo pki) throws PKIException {
		// pubKeyData is the whole SPKI re-encoded as DER, not just the key bits, so the resulting
		// JKey is in the form convertPublicKey and key2SPKI expect.
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DEROutputStream dOut = new DEROutputStream(bOut);
		try {
			DERObject der = pki.getDERObject();
			dOut.writeObject(der);
			byte[] pubKeyData = bOut.toByteArray();
			// The stream is closed only after toByteArray has captured the bytes, so closing
			// cannot shorten the result.
			dOut.close();
	
			// 判断当前密钥的算法
			AlgorithmIdentifier ai = pki.getAlgorithmId();
			if (ai.getObjectId().equals(PKCSObjectIdentifiers.rsaEncryption)) {
				return new JKey("RSA_Public", pubKeyData);
			} else if (ai.getObjectId().equals(PKCSObjectIdentifiers.ecEncryption)) {
				// For EC keys the curve comes from the algorithm parameters; a parameter that is
				// not an OID fails this cast and surfaces as 8135.
				DERObjectIdentifier dio = (DERObjectIdentifier)pki.getAlgorithmId().getParameters();
				// The curve picks the label: the SM2 curve gives SM2_Public, the five secp r1
				// curves give ECDSA_Public, secp256k1 gives ECDSA_SECP_Public, and any other curve
				// or absent parameters give ECIES_Public.
				if (dio != null && dio.equals(PKCSObjectIdentifiers.SM2)) {
					return new JKey("SM2_Public", pubKeyData);
				} else if (dio != null 
						&&(dio.equals(PKCSObjectIdentifiers.secp192r1)
						|| dio.equals(PKCSObjectIdentifiers.secp224r1)
						|| dio.equals(PKCSObjectIdentifiers.secp256r1)
						|| dio.equals(PKCSObjectIdentifiers.secp384r1)
						|| dio.equals(PKCSObjectIdentifiers.secp521r1) )
						) {
					return new JKey("ECDSA_Public", pubKeyData);
				} else if (dio != null && dio.equals(PKCSObjectIdentifiers.secp256k1)) {
					return new JKey("ECDSA_SECP_Public", pubKeyData);
				} else {
					return new JKey("ECIES_Public", pubKeyData);
				}
			} else if (ai.getObjectId().equals(EDObjectIdentifiers.id_Ed25519)) {
				return new JKey("ED25519_Public", pubKeyData);
			} else if (ai.getObjectId().equals(EDObjectIdentifiers.id_Ed448)) {
				return new JKey("ED448_Public", pubKeyData);
			} else if (ai.getObjectId().equals(EDObjectIdentifiers.id_X25519)) {
				return new JKey("X25519_Public", pubKeyData);
			} else if (ai.getObjectId().equals(EDObjectIdentifiers.id_X448)) {
				return new JKey("X448_Public", pubKeyData);
			}
			
			// An unmatched algorithm still yields a key, labelled JIT_COMM_KEY, rather than an
			// error; convertKey and convertPublicKey both reject that label.
			return new JKey("JIT_COMM_KEY", pubKeyData);
		} catch (Exception e) {
			throw new PKIException("8135", "Subject public key information converted to public key failed", e);
		}
	}
	
	/**
	 * 硬KEY转换为软KEY
	 * @param keyType
	 *        KEY类型
	 * @param keyValue
	 *        KEY
	 * @return 软KEY数据
	 * @throws PKIException
	 */
	public static byte[] hardKey2SoftKey(String keyType, byte[] keyValue)
			throws PKIException {
		byte[] softKeyValue;
		// For RSA_Public, keyValue is placed unparsed as the SPKI's key content under the
		// rsaEncryption OID with null parameters.
		if (keyType.equals("RSA_Public")) {
			try {
				AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.rsaEncryption, null);
				SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo(
						algorithmIdentifier, keyValue);
				softKeyValue = writeDERObj2Bytes(subjectPublicKeyInfo);
			} catch (Exception e) {
				throw new PKIException("8138", "Encryption key conversion soft library key failed", e);
			}
		} else if (keyType.equals("RSA_Private")) {
			try {
				AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.rsaEncryption, null);
				RSAPrivateKeyStructure rsaPrivateKeyStructure =
					new RSAPrivateKeyStructure((ASN1Sequence) writeBytes2DERObj(keyValue));
				PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(
						algorithmIdentifier, rsaPrivateKeyStructure.getDERObject());
				softKeyValue = writeDERObj2Bytes(privateKeyInfo);
			} catch (Exception e) {
				throw new PKIException("8138", "Encryption key conversion soft library key failed", e);
			}
		} else {
			throw new PKIException("8138",
					"Encryption key conversion soft library key failed Key type is not legal");
		}
		return softKeyValue;
	}
	
	/**
	 * 软KEY转换为硬KEY
	 * @param keyType
	 *        KEY类型
	 * @param keyValue
	 *        KEY
	 * @return 硬KEY数据
	 * @throws PKIException
	 */
	public static byte[] softKey2HardKey(String keyType, byte[] keyValue)
			throws PKIException {
		byte[] hardKeyValue;
		// Public keys yield the SPKI's bit-string bytes; private keys yield the inner
		// RSAPrivateKey re-encoded without the PKCS#8 wrapper. Only the two RSA types are
		// accepted.
		if (keyType.equals("RSA_Public")) {
			try {
				SubjectPublicKeyInfo rsaKey = new SubjectPublicKeyInfo(
						(ASN1Sequence) writeBytes2DERObj(keyValue));
				DERBitString bitStr = rsaKey.getPublicKeyData();
				hardKeyValue = bitStr.getBytes();
			} catch (Exception e) {
				throw new PKIException("8139", "Soft library key conversion The encryption key failed", e);
			}
		} else if (keyType.equals("RSA_Private")) {
			// 解析私钥文件
			try {
				PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(
						(ASN1Sequence) writeBytes2DERObj(keyValue));
				DERObject privDERtmp = privateKeyInfo.getPrivateKey();
				RSAPrivateKeyStructure rsaPrivKey = new RSAPrivateKeyStructure(
						(ASN1Sequence) privDERtmp);
				hardKeyValue = writeDERObj2Bytes(rsaPrivKey);
			} catch (Exception e) {
				throw new PKIException("8139", "Soft library key conversion The encryption key failed", e);
			}
		} else {
			throw new PKIException("8139",
					"Soft library key conversion The encryption key failed Key type is not legal");
		}
		return hardKeyValue;
	}
	
	/**
	 * 软KEY转换为硬KEY
	 * 
	 * @param keyType
	 *        KEY类型
	 * @param keyValue
	 *        KEY
	 * @return 硬KEY数据
	 * @throws PKIException
	 */
	public static byte[] softKey2HardCustomKey(String keyType, byte[] keyValue)
			throws PKIException {
		byte[] pvk = null;
		// Each type has its own target layout: RSA is built inline below, while the other types
		// are delegated to DSAParser, ECDSAParser or EDDSAParser. Any other type string raises
		// 8139.
		if ((keyType.equals("DSA_Public"))) {
			
			pvk=DSAParser.softKey2HardCustomKey(keyValue);
			
		} else if (keyType.equals("RSA_Public")) {
			// Parsing happens outside the try, so a decode failure propagates with
			// writeBytes2DERObj's own code 8137, and a non-sequence throws ClassCastException
			// unwrapped.
			SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo(
					(ASN1Sequence) writeBytes2DERObj(keyValue));
			RSAPublicKeyStructure rsaInter = null;
			byte[] m=null;
			byte[] e=null;
			try {
				rsaInter = RSAPublicKeyStructure
						.getInstance(subjectPublicKeyInfo.getPublicKey());
				// toByteArray is two's-complement big-endian, so a modulus with its top bit set
				// gains a leading 0x00, e.g. 129 bytes for a 1024-bit modulus.
				m = rsaInter.getModulus().toByteArray();
				e = rsaInter.getPublicExponent().toByteArray();
			} catch (Exception ex) {
				throw new PKIException("8139", "Soft library key conversion The encryption key failed", ex);
			}
			
			byte[] tempbyM = null;
			byte[] tempbyE = null;
			// 去掉前导0字节后转为十六进制
			if (m[0] == 0) {
				int len = m.length - 1;
				tempbyM = new byte[len];
				tempbyM[0] = 0;
				System.arraycopy(m, 1, tempbyM, 0, m.length - 1);
				tempbyM = Hex.encode(tempbyM);
			} else {
				tempbyM = Hex.encode(m);
			}
			
			// For e = 65537, toByteArray gives 01 00 01; the first byte is non-zero, so the hex is
			// "010001", six characters.
			if (e[0] == 0) {
				int len = e.length - 1;
				tempbyE = new byte[len];
				tempbyE[0] = 0;
				System.arraycopy(e, 1, tempbyE, 0, e.length - 1);
				tempbyE = Hex.encode(tempbyE);
			} else {
				tempbyE = Hex.encode(e);
			}
			
			// 格式："2"，每段前5字节长度域，随后为十六进制数据
			byte[] lenM = null;
			byte[] lenE = null;
			// The header uses 7 bytes before M ('2' at 0, a zero byte at 1, a 5-byte length field
			// at 2–6), and E has another 5-byte length field, hence +12. A 1024-bit key with e =
			// 65537 gives 256 + 12 + 6 = 274 bytes.
			pvk = new byte[tempbyM.length + 12 + tempbyE.length];
			System.arraycopy("2".getBytes(), 0, pvk, 0, "2".getBytes().length);
			// Lengths are written as decimal ASCII digits, e.g. "256" fills positions 2–4, and
			// unused positions of each 5-byte field stay zero.
			lenM = Integer.toString(tempbyM.length).getBytes();
			lenE = Integer.toString(tempbyE.length).getBytes();
			System.arraycopy(lenM, 0, pvk, 2, lenM.length);
			System.arraycopy(tempbyM, 0, pvk, 7, tempbyM.length);
			// E's length field starts right after M's hex, at M.length + 7, and E's hex follows
			// five bytes later at M.length + 12.
			System.arraycopy(lenE, 0, pvk, tempbyM.length + 7, lenE.length);
			System.arraycopy(tempbyE, 0, pvk, tempbyM.length + 12, tempbyE.length);
			
		} else if (keyType.equals("RSA_Private")) {
			// 解析私钥文件
			PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(
					(ASN1Sequence) writeBytes2DERObj(keyValue));
			DERObject privDERtmp = privateKeyInfo.getPrivateKey();
			RSAPrivateKeyStructure rsaPrivKey = new RSAPrivateKeyStructure(
					(ASN1Sequence) privDERtmp);
			
			// All eight components are read in RSAPrivateKey order; u1–u5 hold prime1, prime2,
			// exponent1, exponent2 and coefficient.
			byte[] m = rsaPrivKey.getModulus().toByteArray();
			byte[] d = rsaPrivKey.getPrivateExponent().toByteArray();
			byte[] e = rsaPrivKey.getPublicExponent().toByteArray();
			byte[] u1 = rsaPrivKey.getPrime1().toByteArray();
			byte[] u2 = rsaPrivKey.getPrime2().toByteArray();
			byte[] u3 = rsaPrivKey.getExponent1().toByteArray();
			byte[] u4 = rsaPrivKey.getExponent2().toByteArray();
			byte[] u5 = rsaPrivKey.getCoefficient().toByteArray();
			
			// 去掉前导0字节后转为十六进制
			byte[] tempbyM = null;
			byte[] tempbyD = null;
			byte[] tempbyE = null;
			byte[] tempbyU1 = null;
			byte[] tempbyU2 = null;
			byte[] tempbyU3 = null;
			byte[] tempbyU4 = null;
			byte[] tempbyU5 = null;
			
			// Each component drops at most one leading zero byte, as in the public branch; that is
			// the only extra byte toByteArray adds to a positive value.
			if (m[0] == 0) {
				int len = m.length - 1;
				tempbyM = new byte[len];
				tempbyM[0] = 0;
				System.arraycopy(m, 1, tempbyM, 0, m.length - 1);
				tempbyM = Hex.encode(tempbyM);
			} else {
				tempbyM = Hex.encode(m);
			}
			
			if (d[0] == 0) {
				int len = d.length - 1;
				tempbyD = new byte[len];
				tempbyD[0] = 0;
				System.arraycopy(d, 1, tempbyD, 0, d.length - 1);
				tempbyD = Hex.encode(tempbyD);
			} else {
				tempbyD = Hex.encode(d);
			}
			
			if (e[0] == 0) {
				int len = e.length - 1;
				tempbyE = new byte[len];
				tempbyE[0] = 0;
				System.arraycopy(e, 1, tempbyE, 0, e.length - 1);
				tempbyE = Hex.encode(tempbyE);
			} else {
				tempbyE = Hex.encode(e);
			}
			
			if (u1[0] == 0) {
				int len = u1.length - 1;
				tempbyU1 = new byte[len];
				tempbyU1[0] = 0;
				System.arraycopy(u1, 1, tempbyU1, 0, u1.length - 1);
				tempbyU1 = Hex.encode(tempbyU1);
			} else {
				tempbyU1 = Hex.encode(u1);
			}
			
			if (u2[0] == 0) {
				int len = u2.length - 1;
				tempbyU2 = new byte[len];
				tempbyU2[0] = 0;
				System.arraycopy(u2, 1, tempbyU2, 0, u2.length - 1);
				tempbyU2 = Hex.encode(tempbyU2);
			} else {
				tempbyU2 = Hex.encode(u2);
			}
			
			if (u3[0] == 0) {
				int len = u3.length - 1;
				tempbyU3 = new byte[len];
				tempbyU3[0] = 0;
				System.arraycopy(u3, 1, tempbyU3, 0, u3.length - 1);
				tempbyU3 = Hex.encode(tempbyU3);
			} else {
				tempbyU3 = Hex.encode(u3);
			}
			
			if (u4[0] == 0) {
				int len = u4.length - 1;
				tempbyU4 = new byte[len];
				tempbyU4[0] = 0;
				System.arraycopy(u4, 1, tempbyU4, 0, u4.length - 1);
				tempbyU4 = Hex.encode(tempbyU4);
			} else {
				tempbyU4 = Hex.encode(u4);
			}
			
			if (u5[0] == 0) {
				int len = u5.length - 1;
				tempbyU5 = new byte[len];
				tempbyU5[0] = 0;
				System.arraycopy(u5, 1, tempbyU5, 0, u5.length - 1);
				tempbyU5 = Hex.encode(tempbyU5);
			} else {
				tempbyU5 = Hex.encode(u5);
			}
			
			byte[] lenM = null;
			byte[] lenD = null;
			byte[] lenE = null;
			byte[] lenU1 = null;
			byte[] lenU2 = null;
			byte[] lenU3 = null;
			byte[] lenU4 = null;
			byte[] lenU5 = null;
			
			// 格式："8"，每段前5字节长度域，随后为十六进制数据
			pvk = new byte[tempbyM.length + tempbyD.length
					+ tempbyE.length + tempbyU1.length + tempbyU2.length
					+ tempbyU3.length + tempbyU4.length + tempbyU5.length + 42];
			
			// Each field is written as its length at a running offset, followed by its hex five
			// bytes later. The constants 7, 12, 17 … 42 add the header and the length fields
			// passed so far, and the other terms add the preceding hex. For a 1024-bit key, D's
			// length sits at 263 and D's hex at 268.
			System.arraycopy("8".getBytes(), 0, pvk, 0, "8".getBytes().length);
			
			lenM = Integer.toString(tempbyM.length).getBytes();
			lenD = Integer.toString(tempbyD.length).getBytes();
			lenE = Integer.toString(tempbyE.length).getBytes();
			lenU1 = Integer.toString(tempbyU1.length).getBytes();
			lenU2 = Integer.toString(tempbyU2.length).getBytes();
			lenU3 = Integer.toString(tempbyU3.length).getBytes();
			lenU4 = Integer.toString(tempbyU4.length).getBytes();
			lenU5 = Integer.toString(tempbyU5.length).getBytes();
			
			System.arraycopy(lenM, 0, pvk, 2, lenM.length);
			System.arraycopy(tempbyM, 0, pvk, 7, tempbyM.length);
			
			System.arraycopy(lenD, 0, pvk, tempbyM.length + 7, lenD.length);
			System.arraycopy(tempbyD, 0, pvk, tempbyM.length + 12, tempbyD.length);
			
			System.arraycopy(lenE, 0, pvk, tempbyM.length + 12 + tempbyD.length,
					lenE.length);
			System.arraycopy(tempbyE, 0, pvk, tempbyM.length + 17 + tempbyD.length,
					tempbyE.length);
			
			System.arraycopy(lenU1, 0, pvk, tempbyM.length + 17 + tempbyD.length
					+ tempbyE.length, lenU1.length);
			System.arraycopy(tempbyU1, 0, pvk, tempbyM.length + 22 + tempbyD.length
					+ tempbyE.length, tempbyU1.length);
			
			System.arraycopy(lenU2, 0, pvk, tempbyM.length + 22 + tempbyD.length
					+ tempbyE.length + tempbyU1.length, lenU2.length);
			System.arraycopy(tempbyU2, 0, pvk, tempbyM.length + 27 + tempbyD.length
					+ tempbyE.length + tempbyU1.length, tempbyU2.length);
			
			System.arraycopy(lenU3, 0, pvk, tempbyM.length + 27 + tempbyD.length
					+ tempbyE.length + tempbyU1.length + tempbyU2.length,
					lenU3.length);
			System.arraycopy(tempbyU3, 0, pvk, tempbyM.length + 32 + tempbyD.length
					+ tempbyE.length + tempbyU1.length + tempbyU2.length,
					tempbyU3.length);
			
			System.arraycopy(lenU4, 0, pvk, tempbyM.length + 32 + tempbyD.length
					+ tempbyE.length + tempbyU1.length + tempbyU2.length
					+ tempbyU3.length, lenU4.length);
			System.arraycopy(tempbyU4, 0, pvk, tempbyM.length + 37 + tempbyD.length
					+ tempbyE.length + tempbyU1.length + tempbyU2.length
					+ tempbyU3.length, tempbyU4.length);
			
			System.arraycopy(lenU5, 0, pvk, tempbyM.length + 37 + tempbyD.length
					+ tempbyE.length + tempbyU1.length + tempbyU2.length
					+ tempbyU3.length + tempbyU4.length, lenU5.length);
			System.arraycopy(tempbyU5, 0, pvk, tempbyM.length + 42 + tempbyD.length
					+ tempbyE.length + tempbyU1.length + tempbyU2.length
					+ tempbyU3.length + tempbyU4.length, tempbyU5.length);
			
		} else if (keyType.equals("SM2_Private")) {
			// SM2 private, SM2 public, both ECDSA public types and ECIES public all use the same
			// ECDSAParser method, while ECDSA_Private uses a separate one.
			pvk = ECDSAParser.sm2_softKey2HardCustomKey(keyValue);
		} else if (keyType.equals("SM2_Public")) {
			pvk = ECDSAParser.sm2_softKey2HardCustomKey(keyValue);
		} else if (keyType.equals("ECDSA_Public")
				|| keyType.equals("ECDSA_SECP_Public")) {
			pvk = ECDSAParser.sm2_softKey2HardCustomKey(keyValue);
		}else if (keyType.equals("ECDSA_Private")) {
			pvk=ECDSAParser.convertECDSAPriKey2HardKey(keyValue);
		}else if (keyType.equals("ECIES_Public")) {
			pvk = ECDSAParser.sm2_softKey2HardCustomKey(keyValue);
		}else if (keyType.equals("ED25519_Private")) {
			
			// Only Ed25519 has hard conversions here; ED448, X25519 and X448 types fall through to
			// the exception.
			pvk=EDDSAParser.convertEDPriKey2HardKey(keyValue);
		} else if(keyType.equals("ED25519_Public")) {
			pvk=EDDSAParser.ed_softKey2HardCustomKey(keyValue);
		}else {
			throw new PKIException("8139", "Soft library key conversion The encryption key failed Key type is not legal");
		}
		return pvk;
	}
	
	/**
	 * 自定义数据转换为软公钥
	 * 
	 * @param keyType
	 *        KEY类型
	 * @param modulus
	 *        模
	 * @param publicExponent
	 *        公钥指数
	 * @return 软公钥
	 * @throws PKIException
	 */
	public static byte[] customData2SoftPublicKey(String keyType,
			byte[] modulus,
			byte[] publicExponent) throws PKIException {
		byte[] softPk;
		if (keyType.equals("RSA_Public")) {
			BigInteger m;
			BigInteger e;
			// With the top bit set, BigInteger would read a negative number; prepending 0x00 keeps
			// it positive, e.g. a modulus starting C3 becomes 00 C3 …. An empty array throws
			// ArrayIndexOutOfBoundsException at modulus[0].
			if (modulus[0] < 0) {
				byte[] tmp = new byte[modulus.length + 1];
				tmp[0] = 0;
				System.arraycopy(modulus, 0, tmp, 1, modulus.length);
				m = new BigInteger(tmp);
			} else {
				m = new BigInteger(modulus);
			}
			if (publicExponent[0] < 0) {
				byte[] tmp = new byte[publicExponent.length + 1];
				tmp[0] = 0;
				System.arraycopy(publicExponent, 0, tmp, 1, publicExponent.length);
				e = new BigInteger(tmp);
			} else {
				e = new BigInteger(publicExponent);
			}
			
			// The (modulus, exponent) DER becomes the SPKI's key content under rsaEncryption with
			// null parameters, the same form hardKey2SoftKey produces from a DER RSA public key.
			RSAPublicKeyStructure rsaKey = new RSAPublicKeyStructure(m, e);
			DERObject rsaKeyDer = rsaKey.getDERObject();
			byte[] rsaOut = writeDERObj2Bytes(rsaKeyDer);
			AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(
					PKCSObjectIdentifiers.rsaEncryption, null);
			SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(
					algorithmIdentifier, rsaOut);
			softPk = writeDERObj2Bytes(info.getDERObject());
		} else {
			throw new PKIException("8138",
					"Encryption key conversion soft library key failed Key type is not legal");
		}
		return softPk;
	}
	
	/**
	 * 自定义数据转换为软公钥
	 * 
	 * @param keyType KEY类型
	 * @param p P
	 * @param q Q
	 * @param g G
	 * @param y Y
	 * 
	 * @return 软公钥
	 * @throws PKIException
	 */
	public static byte[] customData2SoftPublicKey(String keyType, byte[] p,
			byte[] q,
			byte[] g,
			byte[] y) throws PKIException {
		byte[] softPk;
		if (keyType.equals("DSA_Public")) {
			// Only DSA_Public is accepted, and the four parts are passed to DSAParser unchanged.
			softPk = DSAParser.customData2SoftPublicKey(p, q, g, y);
		} else {
			throw new PKIException("8138",
					"Encryption key conversion soft library key failed Key type is not legal");
		}
		return softPk;
	}
	
	/**
	 * 自定义数据转换为软私钥
	 * 
	 * @param keyType KEY类型
	 * @param modulus 模
	 * @param privateExponent 私钥指数
	 * @param publicExponent 公钥指数
	 * @param prime1 
	 *        p - the first prime
	 * @param prime2 
	 *        q - the second prime
	 * @param exponent1 
	 *        d mod (p-1)
	 * @param exponent2 
	 *        d mod (q-1)
	 * @param coefficient 
	 *        q^-1 mod p
	 * @return 私钥DER编码数据，SM2私钥时返回null
	 * @throws PKIException
	 */
	public static byte[] customData2SoftPrivateKey(String keyType,
			byte[] modulus, byte[] privateExponent,
			byte[] publicExponent, byte[] prime1, byte[] prime2,
			byte[] exponent1, byte[] exponent2,
			byte[] coefficient) throws PKIException {
		byte[] softPk = null;
		// Each of the eight parts gets the same sign fix as in the public-key version, so an empty
		// array for any of them throws ArrayIndexOutOfBoundsException.
		if (keyType.equals("RSA_Private")) {
			BigInteger modulu;
			BigInteger privateExpon;
			BigInteger publicExpon;
			BigInteger prime1int;
			BigInteger prime2int;
			BigInteger exponent1int;
			BigInteger exponent2int;
			BigInteger coefficientint;
			
			if (modulus[0] < 0) {
				byte[] tmp = new byte[modulus.length + 1];
				tmp[0] = 0;
				System.arraycopy(modulus, 0, tmp, 1, modulus.length);
				modulu = new BigInteger(tmp);
			} else {
				modulu = new BigInteger(modulus);
			}
			
			if (privateExponent[0] < 0) {
				byte[] tmp = new byte[privateExponent.length + 1];
				tmp[0] = 0;
				System.arraycopy(privateExponent, 0, tmp, 1, privateExponent.length);
				privateExpon = new BigInteger(tmp);
			} else {
				privateExpon = new BigInteger(privateExponent);
			}
			
			if (publicExponent[0] < 0) {
				byte[] tmp = new byte[publicExponent.length + 1];
				tmp[0] = 0;
				System.arraycopy(publicExponent, 0, tmp, 1, publicExponent.length);
				publicExpon = new BigInteger(tmp);
			} else {
				publicExpon = new BigInteger(publicExponent);
			}
			
			if (prime1[0] < 0) {
				byte[] tmp = new byte[prime1.length + 1];
				tmp[0] = 0;
				System.arraycopy(prime1, 0, tmp, 1, prime1.length);
				prime1int = new BigInteger(tmp);
			} else {
				prime1int = new BigInteger(prime1);
			}
			
			if (prime2[0] < 0) {
				byte[] tmp = new byte[prime2.length + 1];
				tmp[0] = 0;
				System.arraycopy(prime2, 0, tmp, 1, prime2.length);
				prime2int = new BigInteger(tmp);
			} else {
				prime2int = new BigInteger(prime2);
			}
			
			if (exponent1[0] < 0) {
				byte[] tmp = new byte[exponent1.length + 1];
				tmp[0] = 0;
				System.arraycopy(exponent1, 0, tmp, 1, exponent1.length);
				exponent1int = new BigInteger(tmp);
			} else {
				exponent1int = new BigInteger(exponent1);
			}
			
			if (exponent2[0] < 0) {
				byte[] tmp = new byte[exponent2.length + 1];
				tmp[0] = 0;
				System.arraycopy(exponent2, 0, tmp, 1, exponent2.length);
				exponent2int = new BigInteger(tmp);
			} else {
				exponent2int = new BigInteger(exponent2);
			}
			
			if (coefficient[0] < 0) {
				byte[] tmp = new byte[coefficient.length + 1];
				tmp[0] = 0;
				System.arraycopy(coefficient, 0, tmp, 1, coefficient.length);
				coefficientint = new BigInteger(tmp);
			} else {
				coefficientint = new BigInteger(coefficient);
			}
			// The constructor takes the public exponent before the private exponent, the reverse
			// of this method's parameter order.
			RSAPrivateKeyStructure rsaKey = new RSAPrivateKeyStructure(modulu,
					publicExpon, privateExpon, prime1int, prime2int,
					exponent1int, exponent2int, coefficientint);
			DERObject rsaKeyDer = rsaKey.getDERObject();
			AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(
					PKCSObjectIdentifiers.rsaEncryption, null);
			// The key is wrapped as a PKCS#8 PrivateKeyInfo with rsaEncryption, matching what
			// hardKey2SoftKey produces for RSA_Private.
			PrivateKeyInfo info = new PrivateKeyInfo(algorithmIdentifier,
					rsaKeyDer);
			softPk = writeDERObj2Bytes(info.getDERObject());
		} else if (keyType.equals("SM2_Private")) {
			// SM2私钥不做转换，返回null
		} else {
			throw new PKIException("8138",
					"Encryption key conversion soft library key failed Key type is not legal");
		}
		// For SM2_Private the branch leaves softPk untouched, so null is returned rather than an
		// exception.
		return softPk;
	}
	
	/**
	 * 将DER编码对象转换为二进制数据
	 * @param rsaKeyDer DER编码对象
	 * @return 二进制数据
	 * @throws PKIException
	 */
	public static byte[] writeDERObj2Bytes(DEREncodable rsaKeyDer)
			throws PKIException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DEROutputStream dOut = new DEROutputStream(bOut);
		byte[] f;
		try {
			// Any encoding failure becomes 8136. The stream is not closed, which loses nothing
			// because ByteArrayOutputStream holds no system resource.
			dOut.writeObject(rsaKeyDer);
			f = bOut.toByteArray();
		} catch (Exception e) {
			throw new PKIException("8136",
					"Get DER object byte encoding failed", e);
		}
		return f;
	}
	
	/**
	 * 将二进制数据转换为DER编码对象
	 * @param f 二进制数据
	 * @return DER对象
	 * @throws PKIException
	 */
	public static DERObject writeBytes2DERObj(byte[] f) throws PKIException {
		ByteArrayInputStream bIn = new ByteArrayInputStream(f);
		ASN1InputStream dIn = new ASN1InputStream(bIn);
		DERObject ob;
		try {
			// Reads just the first object and does not examine any bytes after it; any failure
			// becomes 8137.
			ob = dIn.readObject();
		} catch (Exception e) {
			throw new PKIException("8137",
					"Constructing a DER object with a byte failed", e);
		}
		return ob;
	}
	
	/**
	 * 去掉Base64编码数据中的换行符
	 * @param certData Base64编码数据
	 * @return 去掉换行符后的数据
	 */
	public static byte[] convertBase64(byte[] certData) {
		ByteArrayInputStream in = new ByteArrayInputStream(certData);
		byte i;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// read() returns -1 at the end, and the byte cast keeps it -1. An input byte 0xFF also
		// casts to -1, so copying stops there, but Base64 text never contains that byte.
		while ((i = (byte) in.read()) != -1) {
			// Only CR and LF are removed; spaces and tabs are copied through.
			if (i == '\n' || i == '\r') {
				// 跳过换行符
			} else {
				out.write(i);
			}
		}
		return out.toByteArray();
	}
	
	/**
	 * 判断是否Base64编码数据
	 * @param data 二进制数据
	 * @return true:Base64编码数据 false:不是Base64编码数据
	 */
	public static boolean isBase64Encode(byte[] data) {
		// Null or empty input is reported as not Base64.
		if (data == null || data.length == 0) {
			return false;
		}
		for (int i = 0, n = data.length; i < n; i++) {
			// Accepts both the standard (+ /) and the URL-safe (- _) alphabets, line breaks and
			// '='. Length and padding position are not checked, so "abc" or "=a" pass, while PEM
			// text fails on the space in its header.
			if (!(
				(data[i] >= 'a' && data[i] <= 'z') || 
				(data[i] >= 'A' && data[i] <= 'Z') || 
				(data[i] >= '0' && data[i] <= '9') || 
				data[i] == '+' || data[i] == '/' || data[i] == '-' || data[i] == '_' || 
				data[i] == '\r' || data[i] == '\n' || 
				data[i] == '='
				)
				) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 解析PEM编码数据
	 * @param certData PEM编码数据
	 * @return 去掉PEM头尾后的Base64编码数据，非PEM数据原样返回
	 */
	public static byte[] decodePem(byte[] certData) {
		// Reads only the first ten bytes; input shorter than ten bytes makes this constructor
		// throw IndexOutOfBoundsException.
		String pDataStr = new String(certData, 0, BEGIN.length());
		if (BEGIN.equals(pDataStr)) {
			pDataStr = new String(certData);
			// The search starts after "-----BEGIN", so it finds the dashes closing the label, not
			// the opening ones.
			int begin = pDataStr.indexOf(TAG, BEGIN.length());
			int end = pDataStr.indexOf(END);
			// The body runs from the end of the header to the first "-----END", so only the first
			// block is taken. Without an END marker, end is -1 and substring throws.
			pDataStr = pDataStr.substring(begin + TAG.length(), end);
			// trim drops the surrounding line breaks, but internal ones remain; convertBase64 can
			// strip those.
			return pDataStr.trim().getBytes();
		}
		// Non-PEM input is returned as the same array, not a copy.
		return certData;
	}
	
	/**
	 * 获取RSA密钥位数
	 * @param key 数据
	 * @return 位数
	 * @throws PKIException
	 */
	public static int getRSAKeyLength(JKey key) throws PKIException {
		// Only RSA_Public is accepted, and a rejection uses the same 8133 code as
		// convertPublicKey, so both failures look alike to callers.
		if (!key.getKeyType().equals("RSA_Public")) {
			throw new PKIException("8133",
					"Public key conversion failed Key type is not legal " + key.getKeyType());
		}
		RSAPublicKey pubKey = (RSAPublicKey) convertPublicKey(key);
		// Returns the modulus bit length, e.g. 2048 for a 2048-bit key; BigInteger.bitLength does
		// not count a sign bit.
		return pubKey.getModulus().bitLength();
	}
	
	/**
	 * 获取密钥位数
	 * @param key 数据
	 * @return 位数
	 * @throws PKIException
	 */
	public static int getKeyLength(JKey key) throws PKIException {
		if (key.getKeyType().equals("RSA_Public")) {
			RSAPublicKey pubKey = (RSAPublicKey) convertPublicKey(key);
			return pubKey.getModulus().bitLength();
			
		} else if (key.getKeyType().equals("ECDSA_Public")
				|| key.getKeyType().equals("ECIES_Public")
				|| key.getKeyType().equals("ECDSA_SECP_Public")) {
			ECPublicKey pubKey = (ECPublicKey) convertPublicKey(key);
			// Returns the curve's field size in bits, e.g. 256 for secp256r1 or secp256k1 and 384
			// for secp384r1.
			return pubKey.getParams().getCurve().getField().getFieldSize();
		} else {
			throw new PKIException("8133",
					"Public key conversion failed Key type is not legal " + key.getKeyType());
		}
	}
	
	/**
	 * 判断数组是否相同
	 * 
	 * @param source 待比较数组
	 * @param des 被比较数组
	 * @return true:相同 false:不同
	 */
	public static boolean isEqualArray(byte[] source, byte[] des) {
		// Neither argument may be null: a null throws NullPointerException at .length. Two empty
		// arrays compare equal.
		if (source.length != des.length) {
			return false;
		}
		for (int i = 0; i < source.length; i++) {
			if (source[i] != des[i]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 逆向拼装DN字符串，DN字符串格式为：<br>
	 * <li>CN=TestCN,OU=TestOU,O=TestO,L=BeiJing,ST=BeiJing,C=CN</li><br>
	 * 逆向拼装后的DN字符串格式为：<br>
	 * <li>C=CN,ST=BeiJing,L=BeiJing,O=TestO,OU=TestOU,CN=TestCN</li><br>
	 * 
	 * @param dn 待逆向拼装的DN字符串
	 * @return 逆向拼装后的DN字符串
	 * 
	 */
	public static String ReverseDN(String dn) {
		Vector<String> vec = new Vector<String>();
		while (true) {
			// Splits on every comma, so a comma inside an attribute value also splits. Each piece
			// except the last is trimmed here; the last is trimmed when it is read below.
			if (dn.indexOf(",") != -1) {
				
				vec.add(dn.substring(0, dn.indexOf(",")).trim());
				dn = dn.substring(dn.indexOf(",") + 1, dn.length()).trim();
			} else {
				vec.add(dn);
				break;
			}
		}
		// Prepending each element reverses the order: "CN=A, O=B, C=CN" becomes "C=CN,O=B,CN=A",
		// with bare commas as separators. An empty input yields "".
		Enumeration<String> en = vec.elements();
		String tmpStr = "";
		int i = 0;
		while (en.hasMoreElements()) {
			Object obj = en.nextElement();
			
			// The first element goes in without a comma, so the result has no trailing separator.
			if (i == 0) {
				tmpStr = obj.toString().trim() + tmpStr;
				
			} else {
				tmpStr = obj.toString().trim() + "," + tmpStr;
			}
			
			i++;
		}
		return tmpStr;
	}
	
	/**
	 * BC 证书结构
	 * @param certStructure X509证书结构
	 * @return X509证书结构
	 */
	public static X509CertificateStructure convertJITCertStruct2BCCertStruct(
			X509CertificateStructure certStructure) throws PKIException {
		X509CertificateStructure tmpStructure = null;
		
		// The result is a separate object parsed from the argument's DER encoding. Only
		// IOException is wrapped; a top-level object that is not a sequence throws
		// ClassCastException.
		byte[] certData = writeDERObj2Bytes(certStructure.getDERObject());
		
		ByteArrayInputStream bIn = new ByteArrayInputStream(certData);
		ASN1InputStream dIn = new ASN1InputStream(bIn);
		
		try {
			ASN1Sequence c = (ASN1Sequence) dIn.readObject();
			tmpStructure = new X509CertificateStructure(c);
		} catch (IOException ioe) {
			throw new PKIException("", "convert JITX509CertStructure to BCX509CertStructure failture.", ioe);
		}
		
		return tmpStructure;
	}
	
	/**
	 * BC 证书列表结构
	 * @param cl 证书列表
	 * @return 证书列表
	 */
	public static CertificateList convertJITCertList2BCCertList(
			CertificateList cl) throws PKIException {
		CertificateList tmpCertList = null;
		// Same encode-then-parse round trip as for certificates, applied to a CRL, with the same
		// exception behaviour.
		byte[] certData = writeDERObj2Bytes(cl.getDERObject());
		
		ByteArrayInputStream bIn = new ByteArrayInputStream(certData);
		ASN1InputStream dIn = new ASN1InputStream(bIn);
		
		try {
			ASN1Sequence c = (ASN1Sequence) dIn.readObject();
			tmpCertList = new CertificateList(c);
		} catch (IOException ioe) {
			throw new PKIException("", "convert JITX509CertStructure to BCX509CertStructure failture.", ioe);
		}
		return tmpCertList;
	}
	
	/**
	 * JKEY 公钥结构
	 * @param keyAlg 公钥
	 * @return JKEY
	 */
	public static JKey convertJITPublicKey(PublicKey keyAlg) throws PKIException {
		// Substrings are checked in order, so any name containing "RSA" wins first. Every other
		// accepted branch yields ECDSA_Public, including secp256k1 keys that SPKI2Key would label
		// ECDSA_SECP_Public. The bytes come from getEncoded.
		if (keyAlg.getAlgorithm().indexOf("RSA") >= 0) {
			return new JKey("RSA_Public", keyAlg.getEncoded());
			
		} else if (keyAlg.getAlgorithm().indexOf("1.2.840.10045.2.1") >= 0) {
			return new JKey("ECDSA_Public", keyAlg.getEncoded());
			
		} else if (keyAlg.getAlgorithm().indexOf("ECDSA") >= 0) {
			return new JKey("ECDSA_Public", keyAlg.getEncoded());
			
		} else if (keyAlg.getAlgorithm().indexOf("EC") >= 0) {
			return new JKey("ECDSA_Public", keyAlg.getEncoded());
			
		} else {
			// Names containing neither "RSA" nor "EC", such as "DSA", end here with 8133; the
			// match is case-sensitive.
			throw new PKIException("8133",
					"Public key conversion failed Key type is not legal " + keyAlg.getAlgorithm());
		}
	}
	
	/**
	 * PKCS8私钥格式转换为CryptoAPI私钥格式
	 * 
	 * @param prvKey
	 *        私钥
	 * @param bits
	 *        私钥长度
	 * @return CryptoAPI私钥格式
	 * @throws PKIException
	 */
	public static byte[] cvtPKCS8PrvKeyToCryptoAPIKey(byte[] prvKey, int bits)
			throws PKIException {
		try {
			// 获取私钥序列
			ByteArrayInputStream bIn = new ByteArrayInputStream(prvKey);
			ASN1InputStream dIn = new ASN1InputStream(bIn);
			// The input must be PKCS#8 DER wrapping an RSAPrivateKey sequence. bits sets every
			// field width by integer division, e.g. 2048 gives 256-byte d and m fields and
			// 128-byte half-size fields, for a 1152-byte buffer.
			DERObject derObj = dIn.readObject();
			
			// 获取私钥信息
			ASN1Sequence rs = (ASN1Sequence) derObj;
			PrivateKeyInfo pki = new PrivateKeyInfo(rs);
			
			// 获取私钥内容
			rs = (ASN1Sequence) pki.getPrivateKey();
			
			// 交易字节数组
			byte[] tmpByteArray = new byte[bits / 16 * 9];
			// //////////////////取私钥相应内容//////////////////
			
			// 取d - the private exponent
			byte[] result = unsignedBytes((DERInteger) (rs.getObjectAt(3)), bits / 8);
			// Output layout for bits = 1024 (576 bytes = bits/16 × 9): d at 0 (128 bytes), u at
			// 128, exponent2 at 192, exponent1 at 256, q at 320, p at 384 (64 bytes each), and m
			// at 448 (128 bytes). Each value is taken as its unsigned bytes, left-padded with
			// zeros to the field width. Indices follow the
			// RSAPrivateKey sequence: 1 m, 3 d, 4 p, 5 q, 6 exponent1, 7 exponent2, 8 coefficient.
			int dint = bits / 8;
			// unsignedBytes already returns exactly dint bytes, so the source offset result.length
			// - dint is 0.
			System.arraycopy(result, result.length - dint, tmpByteArray, 0, dint);
			
			// 取u - q^-1 mod p
			result = unsignedBytes((DERInteger) (rs.getObjectAt(8)), bits / 16);
			dint = bits / 16;
			System.arraycopy(result, result.length - dint, tmpByteArray,
					bits / 8, dint);
			
			// 取exponent2 - d mod (q-1)
			result = unsignedBytes((DERInteger) (rs.getObjectAt(7)), bits / 16);
			dint = bits / 16;
			System.arraycopy(result, result.length - dint, tmpByteArray,
					bits / 8 + bits / 16, dint);
			
			// 取exponent1 - d mod (p-1)
			result = unsignedBytes((DERInteger) (rs.getObjectAt(6)), bits / 16);
			dint = bits / 16;
			System.arraycopy(result, result.length - dint, tmpByteArray,
					bits / 8 + bits / 16 * 2, dint);
			
			// 取q - the second prime
			result = unsignedBytes((DERInteger) (rs.getObjectAt(5)), bits / 16);
			dint = bits / 16;
			System.arraycopy(result, result.length - dint, tmpByteArray, bits / 8
					+ bits / 16 * 3, dint);
			
			// 取p - the first prime
			result = unsignedBytes((DERInteger) (rs.getObjectAt(4)), bits / 16);
			dint = bits / 16;
			System.arraycopy(result, result.length - dint, tmpByteArray, bits / 8
					+ bits / 16 * 4, dint);
			
			// 取m - the modulus
			result = unsignedBytes((DERInteger) (rs.getObjectAt(1)), bits / 8);
			dint = bits / 8;
			System.arraycopy(result, result.length - dint, tmpByteArray, bits / 8
					+ bits / 16 * 5, dint);
			
			// 整体字节逆序
			byte[] bytA = new byte[tmpByteArray.length];
			// Reversing the whole buffer makes each field little-endian and also reverses the
			// field order: the output starts with m, then p, q, exponent1, exponent2 and u, and
			// ends with d.
			for (int i = 0; i < tmpByteArray.length; i++) {
				bytA[i] = tmpByteArray[tmpByteArray.length - i - 1];
			}
			return bytA;
		} catch (Exception e) {
			// Every failure surfaces as code "0" with the cause's text and no chained cause.
			throw new PKIException("0", "Key conversion operation failed " + e.toString());
		}
	}
	
	/**
	 * CryptoAPI私钥格式转换为PKCS8私钥格式
	 * 
	 * @param prvTradeKey
	 *        CryptoAPI私钥格式
	 * @param bits
	 *        私钥长度
	 * @return PKCS8私钥
	 * @throws PKIException
	 */
	public static byte[] cvtCryptoAPIKeyToPKCS8PrvKey(byte[] prvTradeKey, int bits)
			throws PKIException {
		
		// Undoes the final reversal of cvtPKCS8PrvKeyToCryptoAPIKey, restoring big-endian fields
		// in the order d, u, exponent2, exponent1, q, p, m.
		byte[] bytA = new byte[prvTradeKey.length];
		for (int i = 0; i < prvTradeKey.length; i++) {
			bytA[i] = prvTradeKey[prvTradeKey.length - i - 1];
		}
		
		try {
			
			ByteArrayInputStream bIn = new ByteArrayInputStream(bytA);
			
			byte[] tmpByteArray = new byte[bits / 8];
			// /////////取d - the private exponent/////////////////////
			bIn.read(tmpByteArray);
			// The count returned by read is ignored, so a short input leaves the rest of a field
			// zero, and fields past the end of the input stay all zero.
			DERInteger d = cvtDERInt(tmpByteArray);
			
			// /////////取u - q^-1 mod p///////////////////////////////
			tmpByteArray = new byte[bits / 16];
			bIn.read(tmpByteArray);
			// cvtDERInt prepends a zero byte when the top bit is set, so each component stays
			// positive.
			DERInteger u = cvtDERInt(tmpByteArray);
			// /////////取exponent2 - d mod (q-1)///////////////////////////////
			tmpByteArray = new byte[bits / 16];
			bIn.read(tmpByteArray);
			DERInteger exp2 = cvtDERInt(tmpByteArray);
			// /////////取exponent1 - d mod (p-1)///////////////////////////////
			tmpByteArray = new byte[bits / 16];
			bIn.read(tmpByteArray);
			DERInteger exp1 = cvtDERInt(tmpByteArray);
			// /////////取q - the second prime///////////////////////////////
			tmpByteArray = new byte[bits / 16];
			bIn.read(tmpByteArray);
			DERInteger q = cvtDERInt(tmpByteArray);
			// /////////取p - the first prime///////////////////////////////
			tmpByteArray = new byte[bits / 16];
			bIn.read(tmpByteArray);
			DERInteger p = cvtDERInt(tmpByteArray);
			// /////////取m - the modulus///////////////////////////////
			tmpByteArray = new byte[bits / 8];
			bIn.read(tmpByteArray);
			DERInteger m = cvtDERInt(tmpByteArray);
			
			// 公钥指数e固定为65537
			tmpByteArray = new byte[3];
			tmpByteArray[0] = 0x01;
			tmpByteArray[2] = 0x01;
			DERInteger e = new DERInteger(tmpByteArray);
			
			// 版本号0
			tmpByteArray = new byte[1];
			DERInteger v = new DERInteger(tmpByteArray);
			
			// 将参数装载到序列
			DERObject rs;
			// The order matches the RSAPrivateKey sequence: version, modulus, e, d, p, q,
			// exponent1, exponent2, coefficient. These are the same indices the forward conversion
			// reads.
			DEREncodableVector v1 = new DEREncodableVector();
			{
				v1.add(v);// the version
				v1.add(m);// the modulus
				v1.add(e);// the public exponent
				v1.add(d);// the private exponent
				v1.add(p);// the first prime
				v1.add(q);// the second prime
				v1.add(exp1);// the first exponent
				v1.add(exp2);// the second exponent
				v1.add(u);// the coefficient
			}
			
			rs = new DERSequence(v1);
			AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(
					PKCSObjectIdentifiers.rsaEncryption, null);
			
			// Passing the assembled sequence through RSAPrivateKeyStructure re-checks its shape
			// before it is wrapped as PKCS#8.
			RSAPrivateKeyStructure rsaKey = new RSAPrivateKeyStructure(
					(ASN1Sequence) rs);
			
			DERObject rsaKeyDer = rsaKey.getDERObject();
			PrivateKeyInfo info = new PrivateKeyInfo(algorithmIdentifier, rsaKeyDer);
			return writeDERObj2Bytes(info.getDERObject());
		} catch (Exception e) {
			// As in the forward conversion, the code is "0", only the cause's text is kept, and
			// the cause is not chained.
			throw new PKIException("0", "Key conversion operation failed " + e.toString());
		}
	}
	
	/**
	 * 转换DER Integer
	 * @param byteValue 大端整数数据
	 * @return DERInteger
	 */
	private static DERInteger cvtDERInt(byte[] byteValue) {
		// A set top bit would make DERInteger negative, so a zero byte is prepended: 80 00 becomes
		// 00 80 00, i.e. 32768.
		if (byteValue[0] < 0) {
			byte[] tmp = new byte[byteValue.length + 1];
			tmp[0] = 0;
			System.arraycopy(byteValue, 0, tmp, 1, byteValue.length);
			return new DERInteger(tmp);
		}
		return new DERInteger(byteValue);
	}
	
	/**
	 * 取整数的无符号大端字节，左侧补0至指定长度
	 */
	private static byte[] unsignedBytes(DERInteger value, int len) {
		// toByteArray may carry an extra sign byte, and n limits the copy to the low-order len
		// bytes. A 129-byte modulus with len 128 copies v[1..128]; a 63-byte prime with len 64
		// leaves out[0] zero. Longer values lose their high bytes.
		byte[] v = value.getValue().toByteArray();
		byte[] out = new byte[len];
		int n = Math.min(v.length, len);
		System.arraycopy(v, v.length - n, out, len - n, n);
		return out;
	}
	
	/**
	 * 由私钥数据和公钥数据构造SM2私钥
	 * @param sm2Prikey 私钥数据，自第8字节起取32字节私钥d
	 * @param certsm2pubKeyDer 公钥DER编码数据
	 * @return SM2私钥的DER编码数据
	 */
	public static byte[] SM2PrvKeyEnc(byte[] sm2Prikey,
			byte[] certsm2pubKeyDer) throws PKIException {
		// Either argument being null returns null instead of throwing.
		if (sm2Prikey == null || certsm2pubKeyDer == null) {
			return null;
		}
		
		ByteArrayInputStream bIn = new ByteArrayInputStream(certsm2pubKeyDer);
		ASN1InputStream it = new ASN1InputStream(bIn);
		DERObject ob;
		try {
			ob = it.readObject();
		} catch (Exception ex) {
			throw new PKIException("8137", "Constructing a DER object with a byte failed", ex);
		}
		
		DERSequence dSeq = new DERSequence(ob);
		
		// Element 1 of the top sequence must be a bit string, as in a SubjectPublicKeyInfo whose
		// algorithm is at index 0; any other shape fails the cast with ClassCastException.
		ASN1Sequence locas = (ASN1Sequence) DERSequence.getInstance(ob);
		locas.size();
		
		// 得到公钥码点数据
		DERBitString bit = (DERBitString) locas.getObjectAt(1);
		byte[] puba = bit.getBytes();
		// Drops the first byte of the bit string's content and keeps the rest as pubData; empty
		// content gives a negative array size and throws.
		byte[] pubData = new byte[puba.length - 1];
		System.arraycopy(puba, 1, pubData, 0, puba.length - 1);
		
		// 从第8字节起取32字节私钥d
		byte[] privData = new byte[32];
		// sm2Prikey must hold at least 40 bytes (8 skipped plus 32 read); otherwise arraycopy
		// throws IndexOutOfBoundsException unwrapped.
		System.arraycopy(sm2Prikey, 8, privData, 0, 32);
		// 得到SM2私钥数据
		byte[] owntD = ECDSAParser.customData2SoftECPrivKey(pubData, privData);
		
		return owntD;
	}
	
	/**
	 * 获取公钥类型
	 * @param key 公钥
	 * @return 公钥类型
	 * @throws PKIException
	 */
	public static String getPublicKeyType(byte[] key) throws PKIException {
		// The stream is closed in finally whether or not parsing worked, and close errors are
		// ignored.
		ByteArrayInputStream bIn = new ByteArrayInputStream(key);
		ASN1InputStream it = new ASN1InputStream(bIn);
		DERObject ob;
		try {
			ob = it.readObject();
		} catch (Exception ex) {
			throw new PKIException("8137", "Constructing a DER object with a byte failed", ex);
		} finally {
			try {
				it.close();
			} catch (IOException e) {
				
			}
		}
		// The top object must be an SPKI sequence; a cast failure escapes as ClassCastException
		// instead of a PKIException.
		SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(
				(ASN1Sequence) ob);
		AlgorithmIdentifier ai = info.getAlgorithmId();
		String oid = ai.getObjectId().getId();
		if (ai.getObjectId().equals(PKCSObjectIdentifiers.rsaEncryption)) {
			return "RSA";
		} else if (ai.getObjectId().equals(PKCSObjectIdentifiers.ecEncryption)) {
			// Curves are compared by dotted id string, and absent parameters throw
			// NullPointerException at sdi.getId(). secp192r1 and secp224r1, which SPKI2Key
			// accepts, are not listed and raise 8137 here.
			DERObjectIdentifier sdi = (DERObjectIdentifier) ai.getParameters();
			DERObjectIdentifier sdiTmp = PKCSObjectIdentifiers.secp256r1;
			if (sdiTmp.getId().equals(sdi.getId())) {
				return "secp256r1";
			}
			sdiTmp = PKCSObjectIdentifiers.secp256k1;
			if (sdiTmp.getId().equals(sdi.getId())) {
				return "secp256k1";
			}
			sdiTmp = PKCSObjectIdentifiers.secp384r1;
			if (sdiTmp.getId().equals(sdi.getId())) {
				return "secp384r1";
			}
			sdiTmp = PKCSObjectIdentifiers.secp521r1;
			if (sdiTmp.getId().equals(sdi.getId())) {
				return "secp521r1";
			}
			sdiTmp = PKCSObjectIdentifiers.brainpoolP256r1;
			if (sdiTmp.getId().equals(sdi.getId())) {
				return "brainpoolP256r1";
			}
			sdiTmp = PKCSObjectIdentifiers.brainpoolP384r1;
			if (sdiTmp.getId().equals(sdi.getId())) {
				return "brainpoolP384r1";
			}
			sdiTmp = PKCSObjectIdentifiers.SM2;
			if (sdiTmp.getId().equals(sdi.getId())) {
				return "SM2";
			}
			throw new PKIException("8137",
					"unknowen ecc oid:" + sdi.getId());
		} else if (EDObjectIdentifiers.id_Ed25519.getId().equals(oid)) {
			return "ED25519";
		} else if (EDObjectIdentifiers.id_Ed448.getId().equals(oid)) {
			return "ED448";
		} else if (EDObjectIdentifiers.id_X25519.getId().equals(oid)) {
			return "X25519";
		} else if (EDObjectIdentifiers.id_X448.getId().equals(oid)) {
			return "X448";
		} else {
			throw new PKIException("8137", "unknowen oid:" + oid);
		}
	}
	
	/**
	 * 获取私钥类型
	 * 
	 * @param key 私钥
	 * 
	 * @return 私钥类型
	 * @throws PKIException
	 */
	public static String getPrivateType(byte[] key) throws PKIException {
		ByteArrayInputStream bIn = new ByteArrayInputStream(key);
		ASN1InputStream it = new ASN1InputStream(bIn);
		DERObject ob;
		try {
			ob = it.readObject();
		} catch (Exception ex) {
			throw new PKIException("8137", "Constructing a DER object with a byte failed", ex);
		} finally {
			try {
				it.close();
			} catch (IOException e) {
				
			}
		}
		// In a PKCS#8 PrivateKeyInfo, element 0 is the version and element 1 the algorithm
		// identifier; a non-sequence top object throws ClassCastException.
		ASN1Sequence seq = (ASN1Sequence) ob;
		DEREncodable privateKeyAlgSeq = seq.getObjectAt(1);
		// 区分SM2/RSA私钥方式
		if (privateKeyAlgSeq instanceof DERSequence) {
			AlgorithmIdentifier ai = AlgorithmIdentifier
					.getInstance(privateKeyAlgSeq);
			String oid = ai.getObjectId().getId();
			if (PKCSObjectIdentifiers.rsaEncryption.getId().equals(oid)) {
				return "RSA";
			} else if (PKCSObjectIdentifiers.ecEncryption.getId().equals(oid)) {
				DERObjectIdentifier sdi = (DERObjectIdentifier) ai
						.getParameters();
				if (PKCSObjectIdentifiers.secp256r1.getId().equals(sdi.getId())) {
					return "secp256r1";
				} else if (PKCSObjectIdentifiers.secp256k1.getId().equals(
						sdi.getId())) {
					return "secp256k1";
				} else if (PKCSObjectIdentifiers.secp384r1.getId().equals(
						sdi.getId())) {
					return "secp384r1";
				} else if (PKCSObjectIdentifiers.secp521r1.getId().equals(
						sdi.getId())) {
					return "secp521r1";
				} else if (PKCSObjectIdentifiers.brainpoolP256r1.getId().equals(
						sdi.getId())) {
					return "brainpoolP256r1";
				} else if (PKCSObjectIdentifiers.brainpoolP384r1.getId().equals(
						sdi.getId())) {
					return "brainpoolP384r1";
				} else if (PKCSObjectIdentifiers.SM2.getId().equals(
						sdi.getId())) {
					return "SM2";
				}
				else {
					throw new PKIException("8137",
							"unknowen ecc oid:" + sdi.getId());
				}
			} else if (EDObjectIdentifiers.id_Ed25519.getId().equals(oid)) {
				return "ED25519";
			} else if (EDObjectIdentifiers.id_Ed448.getId().equals(oid)) {
				return "ED448";
			} else if (EDObjectIdentifiers.id_X25519.getId().equals(oid)) {
				return "X25519";
			} else if (EDObjectIdentifiers.id_X448.getId().equals(oid)) {
				return "X448";
			} else {
				throw new PKIException("8137", "unknowen oid:"
						+ oid);
			}
		} else {
			// Any other element type at index 1, such as an octet string, is reported as SM2
			// without further checks.
			return "SM2";
		}
	}
	
	/**
	 * 原样抛出受检异常，不做包装
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased and never checked at run time, so the original Throwable is
		// thrown unwrapped. The RuntimeException return type lets callers write "throw
		// sneakyThrow(e)".
		throw (T) thrown;
	}
	
}
