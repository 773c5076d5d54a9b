/*
 * Converts certificate-service output into hex strings. getPubKey returns the hex of one
 * certificate's encoded public key from a P7B. getEncryptEnvBlob decodes a Base64 DER enveloped
 * private key and lays out its parts, together with that public key hex, as fixed 8-hex-digit
 * fields and raw values. The helpers convert between DER bytes and ASN.1 objects and left-pad hex
 * text.
 */
package com.velnenix.gxq.ca.service;

import android.util.Base64;
import android.util.Log;

import com.velnenix.guomi.Util;
import com.velnenix.gxq.ca.util.CertificateUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.util.BigIntegers;

public class BusinessServer {

	/**
	 * 传入P7b证书，返回公钥公钥信息
	 *
	 * @param p7b
	 *            证书。
	 * @return 公钥信息
	 */
	public String getPubKey(String p7b) {
		try {
			Collection collection = CertificateUtil.getCertificates(p7b);
			Log.e("collection", "size:" + collection.size());
			// With more than one certificate the last one is used, otherwise index 0; for example,
			// three certificates give index 2.
			int pubKeyIndex = 0;
			if (collection.size() > 1) {
				pubKeyIndex = collection.size() - 1;
			}
			Log.e("kpi", "pubKeyIndex:" + pubKeyIndex);
			// The cast assumes CertificateUtil returns a List; any exception, including a failed
			// cast or parse, ends in the catch and returns null.
			X509Certificate certificate = (X509Certificate) ((List) collection).get(pubKeyIndex);
			byte[] temp = ((X509Certificate) certificate).getPublicKey().getEncoded();
			String result = Util.byteToHex(temp);
			return result;
		} catch (Exception e) {
			Log.e("kpi", "pubKey:" + e.getMessage());
			return null;
		}

	}

	/**
	 * 传入私钥密文信息，P7b公钥，返回转换后的加密信封结构
	 *
	 * @param pri
	 *            私钥密文信息。
	 * @param pubKey
	 *            公钥。
	 * @return 加密信封结构
	 */
	public String getEncryptEnvBlob(String pri, String pubKey) {

		// 获得EnvelopedData
		ASN1Sequence asn1 = DERSequence.getInstance(writeBytes2DERObj(Base64.decode(pri, Base64.DEFAULT)));
		// 获得算法标识符
		String algId = AlgorithmIdentifier.getInstance(asn1.getObjectAt(0)).getAlgorithm().getId();
		Log.e("KPI", "algId:" + algId);

		// unsigned long ulSymmAlgID; // 对称算法标识符
		StringBuilder encryptEvnBuilder = new StringBuilder().append("00000001");
		// Only these two algorithm OIDs add an algorithm field; any other OID omits it, so every
		// later field starts 8 hex digits earlier.
		if ("1.2.156.10197.1.102".equals(algId)) {
			encryptEvnBuilder.append("00000101");
		} else if ("1.2.156.10197.1.104".equals(algId)) {
			encryptEvnBuilder.append("00000401");
		}
		// EncedPriKey encedPriKey; // 加密私钥数据
		// EnvelopedKeyBlob结构中EncedKey部分，ECCCIPHERBLOB中的HASH固定，4字节01
		encryptEvnBuilder.append("00000100");

		encryptEvnBuilder.append("00000040");
		// Element 3 of the outer sequence is a BIT STRING whose content bytes, the encrypted
		// private key, are copied in raw.
		DERBitString encedPriKeyObj = (DERBitString) asn1.getObjectAt(3);
		byte[] encedPriKeyBytes = encedPriKeyObj.getBytes();
		Log.e("KPI", "ulEncrytPriKeyLen:" + fillTextLen(String.valueOf(Integer.parseInt(String.valueOf(encedPriKeyBytes.length), 16)), 4));
		encryptEvnBuilder.append(Util.byteToHex(encedPriKeyBytes));

		encryptEvnBuilder.append("00000100");

		Log.e("KPI", "pubKey:" + pubKey);
		encryptEvnBuilder.append(pubKey);


		// RealC1C3 realC1C3
		ASN1Sequence realC1C3 = DERSequence.getInstance(writeDERObj2Bytes(asn1.getObjectAt(1)));
		// C1x
		String c1x = Util.byteToHex(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(realC1C3.getObjectAt(0)).getValue()));
		encryptEvnBuilder.append(c1x);
		// unsigned long ulC1BtisLen; // C1点数组实际比特位长度
		// C1y
		String c1y = Util.byteToHex(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(realC1C3.getObjectAt(1)).getValue()));

		encryptEvnBuilder.append(c1y);
		// (64 + 64) / 2 = 64; this value is used only in the log line.
		int ulC1BtisLen = (c1x.length() + c1y.length()) / 2;
		Log.e("KPI", "ulC1BtisLen:" + fillTextLen(String.valueOf(Integer.parseInt(String.valueOf(ulC1BtisLen), 16)), 4));

		// C3
		String c3 = Util.byteToHex(writeDERObj2Bytes(realC1C3.getObjectAt(2)));
		// Dropping 4 hex digits strips the DER tag and one-byte length: 04 20 followed by 32 bytes
		// leaves the 64 hex digits of the value.
		encryptEvnBuilder.append(c3.substring(4));

		// C2
		String c2Data = Util.byteToHex(writeDERObj2Bytes(realC1C3.getObjectAt(3)));
		// The second byte of C2's DER encoding is read as its short-form length; 16 content bytes
		// encode as xx 10, giving the field 00000010.
		String c2LenString = c2Data.substring(2, 4);
		String c2 = c2Data.substring(4);
		encryptEvnBuilder.append(fillTextLen(c2LenString, 4));
		Log.e("KPI", "c2LenString:" + fillTextLen(c2LenString, 4));
		encryptEvnBuilder.append(c2);
		return encryptEvnBuilder.toString();

	}

	/**
	 * DER格式byte[]转换成ASN1formatder
	 *
	 * @param der
	 *            byte[] der格式的byte[] 。
	 * @return 返回ASN1格式的der
	 */
	private ASN1Encodable writeBytes2DERObj(byte[] der) {
		ByteArrayInputStream is = new ByteArrayInputStream(der);
		ASN1InputStream aIn = new ASN1InputStream(is);
		try {
			ASN1Encodable result = aIn.readObject();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			// Parse failures reach the caller as an unchecked IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * ASN1formatder转换成der格式byte[]
	 *
	 * @param asn1
	 *            ASN1格式的der
	 * @return byte[] der格式的byte[]
	 */
	private byte[] writeDERObj2Bytes(ASN1Encodable asn1) {
		ASN1Encodable signedAsn1Encodable = asn1;
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		try {
			ASN1OutputStream bOut;
			bOut = ASN1OutputStream.create(result);
			bOut.writeObject(signedAsn1Encodable);
		} catch (IOException e) {
			// On a write error the trace is printed and whatever bytes were written, possibly
			// none, are returned.
			e.printStackTrace();
		}
		return result.toByteArray();
	}

	/**
	 * 不足length个字节，在之前补0
	 *
	 * @param text
	 *            需要格个字节的byte数组，length 字节长度
	 * @return 返回转换后的字符串
	 */
	private String fillTextLen(String text, int length) {
		StringBuffer stringBuffer = new StringBuffer();
		// Pads to length*2 characters; text that is already that long or longer is returned
		// unchanged. For example, ("10", 4) gives 00000010.
		int fillLen = (length * 2 - text.length());
		for (int i = 0; i < fillLen; i++) {
			stringBuffer.append("0");
		}
		stringBuffer.append(text);
		return stringBuffer.toString();
	}

}
