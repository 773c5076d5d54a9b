/*
 * Static helpers that move elliptic-curve keys, signatures and SM2 ciphertext between DER-encoded
 * ASN.1 structures and fixed-width raw byte arrays. The parsing helpers share one pattern: read a
 * single DER object, cast it to a sequence, and pick the needed element by its position. The
 * byteconvert family pads or trims big integers to 32 or 48 bytes, and the key and signature
 * converters rely on it to build raw concatenations. encedDataEncode writes a four-element
 * sequence that getXY, getHash and getEnc later read back by index. The class keeps no state, so
 * the methods can be called in any order.
 */
package cn.com.talvevo.ida.util.pki.cipher.softsm;

import cn.com.talvevo.ida.util.pki.ECDSAParser;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERObject;
import cn.com.talvevo.ida.util.pki.asn1Ext.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1Ext.x509.SubjectPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.encoders.Hex;
import cn.com.talvevo.ida.util.pki.jce.JitKeyFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;

public class Util {

	public static PublicKey getPubKey(byte[] pubKey)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeySpecException {
		// The bytes must be an X.509 SubjectPublicKeyInfo encoding; parsing is delegated to the
		// "BC" provider under the "ECDSA" algorithm name.
		PublicKey pub = JitKeyFactory.getInstance("ECDSA", "BC")
				.generatePublic(new X509EncodedKeySpec(pubKey));
		return pub;
	}

	/**
	 * 生成PrivateKey对象
	 * 
	 * @param privKey
	 * @return PrivateKey
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws InvalidKeySpecException
	 */
	public static PrivateKey getPrivKey(byte[] privKey)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeySpecException {
		// Expects a PKCS#8 PrivateKeyInfo encoding and resolves the factory the same way as
		// getPubKey.
		PrivateKey priv = JitKeyFactory.getInstance("ECDSA", "BC")
				.generatePrivate(new PKCS8EncodedKeySpec(privKey));
		return priv;
	}

	public static byte[] getKeyAsRawBytes(ECPublicKey key) throws IOException {
		// Builds the 65-byte uncompressed point form: one tag byte, then X and Y, each fixed to 32
		// bytes by byteconvert32.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(65);
		bos.write(4);
		byte[] x = byteconvert32(key.getW().getAffineX());
		byte[] y = byteconvert32(key.getW().getAffineY());
		bos.write(x);
		bos.write(y);
		return bos.toByteArray();
	}
    /**
     * 把BigInteger转换为至少32字节的数组（不足时在左侧补零）
     * @param res
     * @return
     */
    private static byte[] formatBigInteger32(BigInteger res){
    	// The check uses the two's-complement length, so a 32-byte magnitude with its top bit set
    	// comes back as 33 bytes with its 0x00 sign byte kept; only shorter values are
    	// left-padded.
    	if(res.toByteArray().length<32){
    	  byte[] resByte = new byte[32];
    	  System.arraycopy(res.toByteArray(), 0, resByte, resByte.length - res.toByteArray().length, res.toByteArray().length);
    	  return resByte;
    	}else {
    		return res.toByteArray();
		}
    }
	/**
	 * 把BigInteger对象转换为byte[]
	 * 
	 * @param res
	 * @param length
	 * @return byte[]
	 */
	public static byte[] byteconvert(BigInteger res, int length) {
		if (res == null)
			return null;
		// toByteArray may add one leading sign byte, which the first branch drops. Example with
		// length 32: a 33-byte array loses byte 0, and a 30-byte array is copied to offset 2 after
		// two zero bytes.
		byte[] resByte = res.toByteArray();
		byte[] result = new byte[length];
		if (resByte.length == (length + 1)) {
			result = new byte[length];
			System.arraycopy(resByte, 1, result, 0, length);
		} else if (resByte.length == length) {
			result = resByte;
		} else {
			result = new byte[length];
			for (int i = 0; i < length - resByte.length; i++) {
				result[i] = 0;
			}
			// If the value needs more than length+1 bytes, the destination offset goes negative
			// and arraycopy throws.
			System.arraycopy(resByte, 0, result, result.length
					- resByte.length, resByte.length);
		}
		return result;
	}

	public static byte[] byteconvert48(BigInteger res) {
		if (res == null)
			return null;
		byte[] result = null;
		// Same rules as byteconvert with length fixed at 48, used for the 96-byte signature
		// layout.
		if (res.toByteArray().length == 48 + 1) {
			result = new byte[48];
			System.arraycopy(res.toByteArray(), 1, result, 0, 48);
		} else if (res.toByteArray().length == 48) {
			result = res.toByteArray();
		} else {
			result = new byte[48];
			for (int i = 0; i < 48 - res.toByteArray().length; i++) {
				result[i] = 0;
			}
			System.arraycopy(res.toByteArray(), 0, result, result.length
					- res.toByteArray().length, res.toByteArray().length);
		}
		return result;
	}

	/**
	 * 把BigInteger对象转换为byte[]
	 * 
	 * @param res
	 * @return byte[]
	 */
	public static byte[] byteconvert32(BigInteger res) {
		if (res == null)
			return null;
		byte[] result = null;
		// Same rules as byteconvert with length fixed at 32. A positive value with the high bit
		// set, such as a full 256-bit coordinate, arrives here as 33 bytes and is trimmed.
		if (res.toByteArray().length == 32 + 1) {
			result = new byte[32];
			System.arraycopy(res.toByteArray(), 1, result, 0, 32);
		} else if (res.toByteArray().length == 32) {
			result = res.toByteArray();
		} else {
			result = new byte[32];
			for (int i = 0; i < 32 - res.toByteArray().length; i++) {
				result[i] = 0;
			}
			System.arraycopy(res.toByteArray(), 0, result, result.length
					- res.toByteArray().length, res.toByteArray().length);
		}
		return result;
	}

	/**
	 * 把byte[]转换为BigInteger对象
	 * 
	 * @param b
	 * @return BigInteger
	 */
	public static BigInteger byteconvertInteger(byte[] b) {
		// Signum 1 reads the bytes as an unsigned magnitude, so the result is never negative; an
		// empty array yields zero.
		return new BigInteger(1, b);
	}
	

	/**
	 * 从硬件提供的公钥数据里得到公钥的原始数据
	 * @param pubKey
	 * @return JKey
	 * @throws PKIException
	 */
	public static JKey hardKey2SoftPubKey_SafeNet(JKey pubKey) throws PKIException {
		// The key bytes must hold a DER SubjectPublicKeyInfo. A top-level object that is not a
		// sequence fails at the cast below with ClassCastException instead of PKIException.
		ByteArrayInputStream bis = new ByteArrayInputStream(pubKey.getKey());
		ASN1InputStream dis = new ASN1InputStream(bis);
		DERObject objKey;
		try {
			objKey = dis.readObject();
		} catch (Exception e) {
			throw new PKIException("8137", "Constructing a DER object with a byte failed", e);
		}
		ASN1Sequence s = (ASN1Sequence) objKey;
		SubjectPublicKeyInfo subInfo = new SubjectPublicKeyInfo(s);
		byte[] temp = subInfo.getPublicKeyData().getBytes();//返回 包含填充的空字节值
		// Keeps everything after the first three bytes of the bit string contents and keeps the
		// input's key type; contents shorter than three bytes make the array size negative.
		byte[] key_body = new byte[temp.length-3];
		System.arraycopy(temp, 3, key_body, 0, key_body.length);
		JKey softpubKey = new JKey(pubKey.getKeyType(), key_body);
		return softpubKey;
	}
	public static byte[] hardKey2SoftPubKey(JKey pubKey) throws PKIException {
		ByteArrayInputStream bis = new ByteArrayInputStream(pubKey.getKey());
		ASN1InputStream dis = new ASN1InputStream(bis);
		DERObject objKey;
		try {
			objKey = dis.readObject();
		} catch (Exception e) {
			throw new PKIException("8137", "Constructing a DER object with a byte failed", e);
		}
		ASN1Sequence s = (ASN1Sequence) objKey;
		SubjectPublicKeyInfo subInfo = new SubjectPublicKeyInfo(s);
		// Unlike the _SafeNet variant, the bit string contents are returned with no bytes removed.
		byte[] xyPubkey = subInfo.getPublicKeyData().getBytes();//返回 包含填充的空字节值
		return xyPubkey;
	}
	/**
	 * 从硬件提供的私钥数据里得到私钥的原始数据
	 * @param privKey
	 * @return BigInteger
	 * @throws PKIException
	 */
	public static BigInteger hardKey2SoftPrivKey(JKey privKey) throws PKIException {
		ByteArrayInputStream bis = new ByteArrayInputStream(privKey.getKey());
		ASN1InputStream dis = new ASN1InputStream(bis);
		DERObject objKey;
		try {
			objKey = dis.readObject();
		} catch (Exception e) {
			throw new PKIException("8137", "Constructing a DER object with a byte failed", e);
		}
		ASN1Sequence s = (ASN1Sequence) objKey;
		// The private scalar is taken from the second sequence element, an OCTET STRING, and read
		// as unsigned.
		DEROctetString value = (DEROctetString) (s
				.getObjectAt(1));
		return byteconvertInteger(value.getOctets());
	}
	/**
	 * 从DER数据中得到RSA私钥
	 * @param privKey
	 * @return byte[]
	 * @throws PKIException
	 */
	public static byte[] hardKey2SoftPrivKey_RSA(JKey privKey) throws PKIException {
		ByteArrayInputStream bis = new ByteArrayInputStream(privKey.getKey());
		ASN1InputStream dis = new ASN1InputStream(bis);
		DERObject objKey;
		try {
			objKey = dis.readObject();
		} catch (Exception e) {
			throw new PKIException("8137", "Constructing a DER object with a byte failed", e);
		}
		ASN1Sequence s = (ASN1Sequence) objKey;
		// Here the third element, index 2, is returned as raw octets without conversion.
		DEROctetString value = (DEROctetString) (s
				.getObjectAt(2));
		return value.getOctets();
	}
	/**
	 * 把原始数据的签名转换为硬件提供的格式
	 * @param signData
	 * @param signData1
	 * @return byte[]
	 */
	public static byte[] soft2HardSignData(BigInteger signData,
			BigInteger signData1){
		// Each value is first widened to at least 32 bytes by formatBigInteger32, so short values
		// reach the encoder left-padded with zeros; the output is SEQUENCE { INTEGER r, INTEGER s
		// }.
		DERInteger r = new DERInteger(formatBigInteger32(signData));
		DERInteger s = new DERInteger(formatBigInteger32(signData1));
		ASN1EncodableVector v = new ASN1EncodableVector();
		
		v.add(r);
		v.add(s);

		DERSequence sequence = new DERSequence(v);

		return sequence.getDEREncoded();
	}
	/**
	 * 把从硬件提供的原始数据的签名转换为原始数据并得到签名结果
	 * @param signData
	 * @return SM2Result
	 * @throws PKIException
	 */
	public static SM2Result Hard2softSignData(byte[] signData)
			throws PKIException {
		ByteArrayInputStream bis = new ByteArrayInputStream(signData);
		ASN1InputStream dis = new ASN1InputStream(bis);
		DERObject objKey;
		try {
			objKey = dis.readObject();
		} catch (Exception e) {
			throw new PKIException("8137", "Constructing a DER object with a byte failed", e);
		}
		ASN1Sequence s = (ASN1Sequence) objKey;

		// Only the first two elements are read, in order r then s; extra elements are ignored and
		// fewer than two raise NoSuchElementException.
		Enumeration e = s.getObjects();// R，s值
		BigInteger signData2 = ((DERInteger) (e.nextElement())).getValue();
		BigInteger signData3 = ((DERInteger) (e.nextElement())).getValue();
		// A negative decoded integer is reinterpreted as an unsigned magnitude, so both results
		// are non-negative.
		BigInteger signData4 = ConvertBigInt(signData2);
		BigInteger signData5 = ConvertBigInt(signData3);
		SM2Result sm2Result = new SM2Result();

		sm2Result.r = signData4;
		sm2Result.s = signData5;
		return sm2Result;
	}

	/**
	 * 按字节直接解析DER格式签名中的r、s值（长度须为31~33字节）
	 * @param signData
	 * @return SM2Result
	 * @throws PKIException
	 */
	public static SM2Result JitHard2softSignData(byte[] signData)
			throws PKIException {
		byte signData2[] = null;
		// Parses by fixed offsets: byte 3 is r's length and byte 4+rlen+1 is s's length. Only the
		// sequence tag and these two length bytes are checked; byte 1 and the INTEGER tags are
		// passed over by position.
		if(signData[0]!=0x30){
			throw new PKIException("signdata format is wrong!");
		}else {
			if(signData[3]!=31&&signData[3]!=32&&signData[3]!=33){
				throw new PKIException("the length of r value in signdata is "+signData[3]);	
			}else {
				signData2=new byte[signData[3]];
				System.arraycopy(signData, 4, signData2, 0, signData2.length);
				// With rlen 32, r occupies indexes 4 to 35, s's tag is at 36, its length at 37,
				// and s starts at 38.
				if(signData[signData2.length+5]!=31&&signData[signData2.length+5]!=32&&signData[signData2.length+5]!=33){
					throw new PKIException("the length of s value in signdata is "+signData[signData2.length+5]);
				}	
			} 
		}
		byte signData3[] = new byte[signData[signData2.length+5]];
		System.arraycopy(signData, signData2.length+6, signData3, 0, signData3.length);
		byte[] signData4 = signData2;
		byte[] signData5 = signData3;
		// Both values are read unsigned, so a leading 0x00 in a 33-byte field adds nothing to the
		// value.
		BigInteger signData6 = new BigInteger(1, signData4);
		BigInteger signData7 = new BigInteger(1, signData5);
		SM2Result sm2Result = new SM2Result(); 
		sm2Result.r = signData6;
		sm2Result.s = signData7;
		return sm2Result;
	}
	
	/**
	 * 负数时按无符号数重新解释其字节
	 * @param signData
	 * @return BigInteger
	 */
	public static BigInteger ConvertBigInt(BigInteger signData) {
		// Example: -1 has toByteArray {0xFF}, which read unsigned gives 255.
		if (signData.signum() >= 0) {
			return signData;
		} else {
			return byteconvertInteger(signData.toByteArray());

		}
	}

	/**
	 * @param pubKey
	 * @param priKey
	 * @return JKeyPair
	 */
	public static JKeyPair getSM2Key(
			ECPublicKeyParameters pubKey,
			ECPrivateKeyParameters priKey) {
		// Only a fully absent input yields null; otherwise a pair is returned whose missing half
		// is null.
		if (pubKey == null && priKey == null) {
			return null;
		}
		byte[] pub;
		JKey pubKeyPair = null;
		if (pubKey != null) {
			// Drops the uncompressed-point tag byte, leaving X followed by Y.
			byte[] bb = pubKey.getQ().getEncoded(false);
			pub = new byte[bb.length - 1];
			System.arraycopy(bb, 1, pub, 0, bb.length - 1);
			pubKeyPair = new JKey("SM2_Public", ECDSAParser
					.customData2SoftPublicKey(pub, null));
		} else {
			pub = null;
		}
		JKey priKeyPair = null;
		if (priKey != null) {
			byte[] d = byteconvert32(priKey.getD());
			// The private key is built only when the public point is also present, because both go
			// into the encoding; a private key given without a public key leaves the private entry
			// null.
			if (pub != null) {
				priKeyPair = new JKey("SM2_Private", ECDSAParser
						.customData2SoftECPrivKey(pub, d));
			}
		}
		JKeyPair keyPair = new JKeyPair(pubKeyPair, priKeyPair);
		return keyPair;
	}

	/**
	 * sm2加密运算时使用的加密数据进行DER编码
	 * @param xg
	 * @param output1
	 * @param sm3Output
	 * @return byte[]
	 * @throws PKIException
	 */
	public static byte[] encedDataEncode(ECPoint xg, byte[] output1,
			byte[] sm3Output) throws PKIException {
		// normalize converts the point to affine coordinates before X and Y are read; each
		// coordinate is widened to at least 32 bytes.
		cn.com.talvevo.ida.util.pki.asn1.DERInteger x = new cn.com.talvevo.ida.util.pki.asn1.DERInteger(formatBigInteger32(xg.normalize().getXCoord()
				.toBigInteger()));
		cn.com.talvevo.ida.util.pki.asn1.DERInteger y = new cn.com.talvevo.ida.util.pki.asn1.DERInteger(formatBigInteger32(xg.normalize().getYCoord()
				.toBigInteger()));
		cn.com.talvevo.ida.util.pki.asn1.DEROctetString sm3_1 = new cn.com.talvevo.ida.util.pki.asn1.DEROctetString(output1);
		cn.com.talvevo.ida.util.pki.asn1.DEROctetString sm3_2 = new cn.com.talvevo.ida.util.pki.asn1.DEROctetString(sm3Output);
		cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector v = new cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector();
		// Element order is fixed as x, y, output1, sm3Output; getXY, getHash and getEnc read these
		// by index 0 to 3.
		v.add(x);
		v.add(y);
		v.add(sm3_1);
		v.add(sm3_2);
		cn.com.talvevo.ida.util.pki.asn1.DERSequence sequence = new cn.com.talvevo.ida.util.pki.asn1.DERSequence(v);
		// DER编码的数据转换至byte[]
		byte[] result=Parser.writeDERObj2Bytes(sequence);
		return result;
	}

	/**
	 * 从DER数据中得到椭圆曲线点的坐标 
	 * @param bytes
	 * @return List<BigInteger>
	 * @throws PKIException
	 */
	public static List<BigInteger> getXY(byte[] bytes) throws PKIException {
		cn.com.talvevo.ida.util.pki.asn1.DERSequence seq = (cn.com.talvevo.ida.util.pki.asn1.DERSequence) Parser.writeBytes2DERObj(bytes);
		cn.com.talvevo.ida.util.pki.asn1.DERInteger x = (cn.com.talvevo.ida.util.pki.asn1.DERInteger) seq.getObjectAt(0);
		cn.com.talvevo.ida.util.pki.asn1.DERInteger y = (cn.com.talvevo.ida.util.pki.asn1.DERInteger) seq.getObjectAt(1);
		List<BigInteger> XY = new ArrayList<BigInteger>();
		// The two coordinates are added to the list in order, X at index 0 and Y at index 1.
		XY.add(x.getPositiveValue());
		XY.add(y.getPositiveValue());
		return XY;
	}
	/***
	 * 从DER数据中得到SM3编码的摘要
	 * @param bytes
	 * @return byte[]
	 * @throws PKIException
	 */
	public static byte[] getHash(byte[] bytes) throws PKIException {
		cn.com.talvevo.ida.util.pki.asn1.DERSequence seq = (cn.com.talvevo.ida.util.pki.asn1.DERSequence) Parser.writeBytes2DERObj(bytes);
		// Index 2 holds whatever encedDataEncode received as output1.
		cn.com.talvevo.ida.util.pki.asn1.DEROctetString sm3EncodeValue = (cn.com.talvevo.ida.util.pki.asn1.DEROctetString) seq.getObjectAt(2);
		byte[] jitSm3EncodeValue = sm3EncodeValue.getOctets();
		return jitSm3EncodeValue;
	}
	/***
	 * 从DER数据中得到真正加密后的数据
	 * @param bytes
	 * @return byte[]
	 * @throws PKIException
	 */
	public static byte[] getEnc(byte[] bytes) throws PKIException {
		cn.com.talvevo.ida.util.pki.asn1.DERSequence seq = (cn.com.talvevo.ida.util.pki.asn1.DERSequence) Parser.writeBytes2DERObj(bytes);
		// Index 3 holds whatever encedDataEncode received as sm3Output.
		cn.com.talvevo.ida.util.pki.asn1.DEROctetString encData = (cn.com.talvevo.ida.util.pki.asn1.DEROctetString) seq.getObjectAt(3);
		byte[] jitEncData = encData.getOctets();
		return jitEncData;
	}
	/**
	 * 从JKey对象中解析出椭圆曲线私钥
	 * @param key
	 * @return BigInteger
	 * @throws PKIException
	 */
	public static BigInteger getPrivKeyD(JKey key) throws PKIException {
		BigInteger dBigNum=null;
		cn.com.talvevo.ida.util.pki.asn1.DERSequence kdp = (cn.com.talvevo.ida.util.pki.asn1.DERSequence) Parser.writeBytes2DERObj(key.getKey());
		// Same layout as hardKey2SoftPrivKey: the scalar is the OCTET STRING at index 1, read
		// unsigned, but parsed through Parser with the other ASN.1 package.
		dBigNum = Util.byteconvertInteger(((cn.com.talvevo.ida.util.pki.asn1.DEROctetString) kdp.getObjectAt(1)).getOctets());
	  return dBigNum;
	}
	/**
	 * 由私钥数据计算公钥并生成SM2私钥对象
	 * @return JKey
	 */
	public static JKey getPrvKey(byte[] prikey){
		// The public point is computed as the base point held by SM2.Instance() multiplied by the
		// scalar d, then stored tagless as X followed by Y beside the original private bytes.
		BigInteger d= byteconvertInteger(prikey);
		ECPoint q = SM2.Instance().ecc_point_g.multiply(d);
		byte[] encodedPublicKey1 = q.getEncoded(false); // 未压缩格式
		byte[] encodedPublicKey = new byte[encodedPublicKey1.length-1]; // 去掉第一个字节
		System.arraycopy(encodedPublicKey1, 1, encodedPublicKey, 0, encodedPublicKey1.length-1);
		JKey PrvKey= new JKey("SM2_Private",ECDSAParser.customData2SoftECPrivKey(encodedPublicKey, prikey));
		return PrvKey;
	}
  /**
   * Builds a private key from a fixed hex scalar and discards the result.
   */
  public static void main(String[] args) {
	   Util.getPrvKey(Hex.decode("7586218F1423CAE810C400C04EC6ADE5EFE803223EB3AA8F848684EAB9200592"));
}

	/**
	 * 转换硬件返回的签名为软件签名的函数
	 *  
	 * @param hardSign
	 * @return
	 */
	public static byte[] convertHardSignData2SoftSignData(byte[] hardSign) {
		BigInteger r = null;
		BigInteger s = null;
		// The input must be the raw r followed by s: 64 bytes are split 32 and 32, 96 bytes are
		// split 48 and 48, and any other length returns null.
		if (hardSign.length == 64) {
			byte[] rs = new byte[32];
			byte[] ss = new byte[32];
			System.arraycopy(hardSign, 0, rs, 0,
					32);
			System.arraycopy(hardSign, 32,
					ss, 0, 32);
			r = byteconvertInteger(rs).abs();
			s = byteconvertInteger(ss).abs();
		} else if (hardSign.length == 96) {
			byte[] rs = new byte[48];
			byte[] ss = new byte[48];

			System.arraycopy(hardSign, 0, rs, 0,
					48);
			System.arraycopy(hardSign, 48,
					ss, 0, 48);

			r = byteconvertInteger(rs).abs();
			s = byteconvertInteger(ss).abs();
		} else {
			return null;
		}

		// gen back asn1 structure with dersequence
		ASN1EncodableVector v = new ASN1EncodableVector();
		// The values are re-encoded as SEQUENCE { INTEGER r, INTEGER s }, leaving the integer
		// encoder to produce their minimal form.
		DERInteger r1 = new DERInteger(r);
		DERInteger s1 = new DERInteger(s);
		v.add(r1);
		v.add(s1);

		DERSequence sequence = new DERSequence(v);
		return sequence.getDEREncoded();
	}
	/**
	 * 把ECDSA签名算法 DER编码的签名格式转换为硬件结构体
	 *  
	 * @param softSign DER格式签名
	 * @return byte[]
	 */
	public static byte[] convertSoftSignData2HardSignData(byte[] softSign)
			throws PKIException {
		// Errors from closing the stream are ignored, so only a failed read becomes PKIException.
		ASN1InputStream bais = new ASN1InputStream(softSign);
		ASN1Sequence seq = null;
		try {
			seq = (ASN1Sequence) bais.readObject();
		} catch (Exception e){
			throw new PKIException("8137", "Constructing a DER object with a byte failed", e);
		} finally {
			try {
				bais.close();
			} catch (IOException e1) {

			}
		}
		// The sequence must hold r at index 0 and s at index 1 as INTEGERs.
		DERInteger r = ((DERInteger) (seq.getObjectAt(0)));
		DERInteger s = ((DERInteger) (seq.getObjectAt(1)));
		// check bigint r, s length
		BigInteger ecdsa_r = r.getPositiveValue();
		BigInteger ecdsa_s = s.getPositiveValue();
		// hard sign
		byte[] hardSign = null;
		// These lengths include any sign byte, so a full 32-byte r with its high bit set measures
		// 33 and still selects the 64-byte form.
		byte[] ecdsa_r_byte = ecdsa_r.toByteArray();
		byte[] ecdsa_s_byte = ecdsa_s.toByteArray();
		// The width comes from r alone: 33 bytes or fewer gives a 64-byte result, 34 to 49 a 96-byte
		// one, anything else null. byteconvert32 and byteconvert48 drop a leading sign byte and
		// left-pad shorter values.
		if (ecdsa_r_byte.length <= 32 + 1) {
			hardSign = new byte[64];
			System.arraycopy(byteconvert32(ecdsa_r), 0, hardSign, 0,
					32);
			// s is brought to r's width the same way.
			System.arraycopy(byteconvert32(ecdsa_s), 0, hardSign,
					32,
					32);
		}
		else if (ecdsa_r_byte.length <= 48 + 1) {
			hardSign = new byte[96];
			System.arraycopy(byteconvert48(ecdsa_r), 0, hardSign, 0,
					48);
			System.arraycopy(byteconvert48(ecdsa_s), 0, hardSign,
					48,
					48);
		}
		return hardSign;
	}
}
