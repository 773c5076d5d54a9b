/*
 * Reads and writes password-protected SM2 key files, and keeps the last certificate and private
 * key that passed the key check in static fields. The path overload buffers the file and hands the
 * bytes to the byte overload. That overload unwraps PEM or Base64, pulls the encrypted scalar and
 * the certificate out of the ASN.1 sequence, and decrypts with SM4-CBC keyed from the password. It
 * accepts the result only if the scalar times the curve generator equals the certificate's public
 * key. genSM2FileFromJIT builds the same structure in reverse, so its output can be fed back to
 * parseSMFile.
 */
package cn.com.talvevo.ida.util.pki.util;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Util;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Security;

/**
 * SM2 soft-certificate files (GM/T 0010 style):
 * <pre>
 * SEQUENCE {
 *   INTEGER 1,
 *   SEQUENCE { OID 1.2.156.10197.6.1.4.2.1 (data), SEQUENCE { OID 1.2.156.10197.1.104 (SM4) },
 *              OCTET STRING SM4-CBC(d) },
 *   SEQUENCE { OID 1.2.156.10197.6.1.4.2.1 (data), OCTET STRING certificate }
 * }
 * </pre>
 * The SM4 key and IV are the 32 bytes the SM3 KDF derives from the password. parseSMFile keeps the
 * last file's certificate and private key for getCert and getPrvKey.
 */
public class SMFileTool {

	/**
	 * Both the key part and the certificate part carry this OID as their first element;
	 * parseSMFile finds the parts by position and does not compare it.
	 */
	private static final ASN1ObjectIdentifier GM_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
	private static final ASN1ObjectIdentifier SM4 = new ASN1ObjectIdentifier("1.2.156.10197.1.104");

	/**
	 * Shared by every caller and replaced only after a parse passes the key check, so a failed
	 * parse leaves the previous certificate and key in place.
	 */
	private static X509Cert cert;

	private static JKey prvKey;

	public static void parseSMFile(String fileName, String password) throws PKIException {
		try (InputStream in = new FileInputStream(fileName)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at end of stream, which ends the loop; the whole file is buffered
			// because the ASN.1 parse needs all the bytes at once.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			parseSMFile(out.toByteArray(), password);
		} catch (IOException e) {
			throw new PKIException("8195", "read SM2 file failed", e);
		}
	}

	/**
	 * Reads an SM2 file (DER, Base64 or PEM). A wrong password, or a key that does not match the
	 * certificate, throws.
	 */
	public static synchronized void parseSMFile(byte[] data, String password) throws PKIException {
		// Null data or a null password is rejected with 8195 before any decoding.
		if (data == null || password == null) {
			throw new PKIException("8195", "SM2 file or password is empty");
		}
		// PEM armor is handled first; Base64 is decoded only when Parser.isBase64Encode accepts
		// the bytes, otherwise they are parsed as DER.
		byte[] der = Parser.decodePem(data);
		if (Parser.isBase64Encode(der)) {
			der = Base64.decode(der);
		}
		X509Cert fileCert;
		byte[] encD;
		try {
			// Positions follow the class layout: element 1 is the key part, whose element 2 holds
			// the SM4 ciphertext, and element 2 is the certificate part, whose element 1 holds the
			// certificate DER; the version at element 0 is not read.
			ASN1Sequence seq = ASN1Sequence.getInstance(der);
			ASN1Sequence keyPart = ASN1Sequence.getInstance(seq.getObjectAt(1));
			encD = ASN1OctetString.getInstance(keyPart.getObjectAt(2)).getOctets();
			ASN1Sequence certPart = ASN1Sequence.getInstance(seq.getObjectAt(2));
			fileCert = new X509Cert(ASN1OctetString.getInstance(certPart.getObjectAt(1)).getOctets());
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("8195", "not an SM2 file", e);
		}
		byte[] d;
		try {
			// A wrong password usually surfaces here as a padding failure from doFinal.
			d = sm4(Cipher.DECRYPT_MODE, password, encD);
		} catch (Exception e) {
			throw new PKIException("8196", "SM2 file decryption failed, may be a wrong password", e);
		}
		byte[] pub = Util.hardKey2SoftPubKey(fileCert.getPublicKey());
		// d·G on sm2p256v1 in uncompressed form (04 || x || y, 65 bytes); a wrong password that
		// still unpads cleanly gives an unrelated point, so this comparison is the deciding check.
		byte[] calc = GMNamedCurves.getByName("sm2p256v1").getG().multiply(new BigInteger(1, d)).normalize()
				.getEncoded(false);
		if (!Arrays.areEqual(pub, calc)) {
			throw new PKIException("8196", "SM2 file decryption failed, may be a wrong password");
		}
		cert = fileCert;
		// d is re-encoded to exactly 32 bytes, so a scalar that decrypts to 31 bytes gets one
		// leading zero.
		prvKey = Util.getPrvKey(BigIntegers.asUnsignedByteArray(32, new BigInteger(1, d)));
	}

	public static X509Cert getCert() {
		return cert;
	}

	public static JKey getPrvKey() {
		return prvKey;
	}

	/**
	 * Writes an SM2 file holding cert and its SM2 private key, protected by password.
	 */
	public static byte[] genSM2FileFromJIT(String password, X509Cert cert, JKey prvKey) throws PKIException {
		if (password == null || cert == null || prvKey == null) {
			throw new PKIException("8197", "SM2 file parameters are empty");
		}
		try {
			// The scalar is fixed at 32 bytes; with PKCS7 padding, SM4-CBC adds a full block and
			// turns it into 48 bytes of ciphertext.
			byte[] d = BigIntegers.asUnsignedByteArray(32, Util.getPrivKeyD(prvKey));
			byte[] encD = sm4(Cipher.ENCRYPT_MODE, password, d);
			ASN1Encodable keyPart = new DERSequence(new ASN1Encodable[] { GM_DATA,
					new DERSequence(SM4), new DEROctetString(encD) });
			ASN1Encodable certPart = new DERSequence(new ASN1Encodable[] { GM_DATA,
					new DEROctetString(cert.getEncoded()) });
			// Element order must match the indexes parseSMFile reads: version, key part,
			// certificate part.
			return new DERSequence(new ASN1Encodable[] { new ASN1Integer(1), keyPart, certPart }).getEncoded("DER");
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("8197", "SM2 file generation failed", e);
		}
	}

	/**
	 * Registers the provider process-wide on first use if it is absent. KDF2 over SM3, with the
	 * UTF-8 password as its only input, gives 32 bytes: the first 16 are the SM4 key and the last
	 * 16 the IV. One password therefore always yields the same key and IV for both directions.
	 */
	private static byte[] sm4(int mode, String password, byte[] data) throws Exception {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		KDF2BytesGenerator kdf = new KDF2BytesGenerator(new SM3Digest());
		kdf.init(new KDFParameters(password.getBytes("UTF-8"), null));
		byte[] keyIv = new byte[32];
		kdf.generateBytes(keyIv, 0, 32);
		Cipher c = Cipher.getInstance("SM4/CBC/PKCS7Padding", BouncyCastleProvider.PROVIDER_NAME);
		c.init(mode, new SecretKeySpec(keyIv, 0, 16, "SM4"), new IvParameterSpec(keyIv, 16, 16));
		return c.doFinal(data);
	}
}
