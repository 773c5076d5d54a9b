/*
 * Converts DSA public keys between DER SubjectPublicKeyInfo and a flat byte layout.
 * softKey2HardCustomKey parses the structure, re-parses the algorithm parameters as p, q and g,
 * and takes the public key bit-string bytes. It then writes a '4' marker and four
 * decimal-length-prefixed hex fields. customData2SoftPublicKey takes raw p, q, g and y arrays and
 * builds a DER SubjectPublicKeyInfo under the DSA object identifier.
 */
package cn.com.talvevo.ida.util.pki;

import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERObject;
import cn.com.talvevo.ida.util.pki.asn1Ext.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.asn1Ext.x509.DSAParameter;
import cn.com.talvevo.ida.util.pki.asn1Ext.x509.SubjectPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1Ext.x9.X9ObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.spec.DSAParameterSpec;

/**
 * DSA公钥解析器
 * <p>Title: DSA Public Key parser</p>
 */
public class DSAParser {

	/**
	 * 将软件x509格式的公钥转换为自定义定义的公钥格式
	 * @param pub 原始的x509公钥格式数据
	 * @return 自定义的公钥格式数据
	 * @throws PKIException 当受到非法参数时，抛出该异常
	 */
	public static byte[] softKey2HardCustomKey(byte[] pub)throws PKIException{
		ByteArrayInputStream dataStream = new ByteArrayInputStream(pub);
		ASN1InputStream asn1Stream = new ASN1InputStream(dataStream);
		DERObject obj = null;
		try {
			obj = asn1Stream.readObject();
		} catch (Exception e) {
			throw new PKIException("8137", "Constructing a DER object with a byte"
                    + " failed", e);
		}
		// Input whose top object is not a sequence fails here with ClassCastException, not
		// PKIException.
		SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo((ASN1Sequence)obj);
		
		AlgorithmIdentifier aid = spki.getAlgorithmId();
		// The parameters are re-encoded to DER so they can be read back below as a sequence for
		// DSAParameter.
		byte[] param1 = aid.getParameters().getDERObject().getDEREncoded();
		// These bytes are used as they are, without the leading-zero stripping applied to p, q and
		// g.
		byte[] param2 = spki.getPublicKeyData().getBytes();
		
		dataStream = new ByteArrayInputStream(param1);
		asn1Stream = new ASN1InputStream(dataStream);
		try {
			obj = asn1Stream.readObject();
		} catch (Exception e) {
			throw new PKIException("8137", "Constructing a DER object with a byte"
                    + " failed", e);
		}

		DSAParameter param = new DSAParameter((ASN1Sequence)obj);
		
		byte[] p_buf = param.getP().toByteArray();
		byte[] q_buf = param.getQ().toByteArray();
		byte[] g_buf = param.getG().toByteArray();
		byte[] pk_buf = param2;

		byte[] p_hex = null,q_hex = null,g_hex = null,pk_hex = null;
		// BigInteger.toByteArray adds a zero sign byte when the top bit is set, so one such byte
		// is dropped before hex encoding. Example: 0x00 0x80 0x01 becomes 0x80 0x01.
		if(p_buf[0] == 0){
			byte[] tmp = new byte[p_buf.length-1];
			tmp[0] = 0;
			System.arraycopy(p_buf, 1, tmp, 0, p_buf.length-1);
			p_hex = Hex.encode(tmp);
		} else {
			p_hex = Hex.encode(p_buf);
		}
		if(q_buf[0] == 0){
			byte[] tmp = new byte[q_buf.length-1];
			tmp[0] = 0;
			System.arraycopy(q_buf, 1, tmp, 0, q_buf.length-1);
			q_hex = Hex.encode(tmp);
		} else {
			q_hex = Hex.encode(q_buf);
		}
		if(g_buf[0] == 0){
			byte[] tmp = new byte[g_buf.length-1];
			tmp[0] = 0;
			System.arraycopy(g_buf, 1, tmp, 0, g_buf.length-1);
			g_hex = Hex.encode(tmp);
		} else {
			g_hex = Hex.encode(g_buf);
		}
		
		pk_hex = Hex.encode(pk_buf);
		
		// The 22 extra bytes are the marker, one zero gap byte and four 5-byte length fields.
		byte[] signature = new byte[p_hex.length+q_hex.length+g_hex.length+pk_hex.length+22];
		System.arraycopy("4".getBytes(), 0, signature, 0, "4".getBytes().length);
		
		// Each length is decimal ASCII text, left-aligned in its 5-byte field, and the unused
		// field bytes stay zero.
		byte[] pLen = Integer.toString(p_hex.length).getBytes();
		byte[] qLen = Integer.toString(q_hex.length).getBytes();
		byte[] gLen = Integer.toString(g_hex.length).getBytes();
		byte[] yLen = Integer.toString(pk_hex.length).getBytes();
		
		// 每个长度字段占5字节，其后紧跟对应的十六进制数据
		System.arraycopy(pLen,0,signature,2,pLen.length);
		// Example: if p_hex has 256 bytes, bytes 2–4 hold 256, bytes 5–6 stay zero, p_hex fills
		// 7–262 and q's length field starts at 263.
		System.arraycopy(p_hex,0,signature,7,p_hex.length);
		
		System.arraycopy(qLen,0,signature,p_hex.length+7,qLen.length);
		System.arraycopy(q_hex,0,signature,p_hex.length+12,q_hex.length);
		
		System.arraycopy(gLen,0,signature,p_hex.length+12+q_hex.length,gLen.length);
		System.arraycopy(g_hex,0,signature,p_hex.length+17+q_hex.length,g_hex.length);
		
		System.arraycopy(yLen,0,signature,p_hex.length+17+q_hex.length+g_hex.length,yLen.length);
		System.arraycopy(pk_hex,0,signature,p_hex.length+22+q_hex.length+g_hex.length,pk_hex.length);
		
		return signature;
	}

	/**
	 * 将自定义公钥格式转换为软件x509公钥格式
	 * @param p 自定义公钥格式P值
	 * @param q 自定义公钥格式Q值
	 * @param g 自定义公钥格式G值
	 * @param y 自定义公钥格式公钥值
	 * @return x509公钥格式
	 */
	public static byte[] customData2SoftPublicKey(byte[] p,byte[] q,byte[] g,byte[] y){
		BigInteger _p = null,_q = null,_g = null;
		byte[] param1 = p,param2 = q,param3 = g;
		// A first byte with its top bit set would make BigInteger negative, so a zero byte is
		// prefixed. Example: 0xFF alone reads as -1, but 0x00 0xFF reads as 255.
		if(param1[0] < 0){
			byte[] tmp = new byte[param1.length+1];
			tmp[0] = 0;
			System.arraycopy(param1, 0, tmp, 1, param1.length);
			_p = new BigInteger(tmp);
		} else {
			_p = new BigInteger(param1);
		}
		if(param2[0] < 0){
			byte[] tmp = new byte[param2.length+1];
			tmp[0] = 0;
			System.arraycopy(param2, 0, tmp, 1, param2.length);
			_q = new BigInteger(tmp);
		} else {
			_q = new BigInteger(param2);
		}
		if(param3[0] < 0){
			byte[] tmp = new byte[param3.length+1];
			tmp[0] = 0;
			System.arraycopy(param3, 0, tmp, 1, param3.length);
			_g = new BigInteger(tmp);
		} else {
			_g = new BigInteger(param3);
		}
		
		// The spec only carries the three values into DSAParameter unchanged.
		DSAParameterSpec parms = new DSAParameterSpec(_p,_q,_g);
		DSAParameter dp = new DSAParameter(parms.getP(),parms.getQ(),parms.getG());
		AlgorithmIdentifier oId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa, dp.getDERObject());
		// y is placed into the public key bit string as given, with no sign handling.
		SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(oId, y);
		
		return spki.getDEREncoded();
	}
	
	public static void main(String args[]) {
	}

}
