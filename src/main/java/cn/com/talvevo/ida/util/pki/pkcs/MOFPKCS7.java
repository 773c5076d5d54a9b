/*
 * Builds and verifies signed data of the gm_PKCS7_signedData type whose content is a
 * MOFSignedData. That content holds an SM3/SM2 signature, an optional signer certificate, a
 * ServerInfo with caller data and a timestamp, and optional 32-byte extend data. genP7_Sign signs
 * the SM3 digest of the data, or that digest followed by the digest of the encoded ServerInfo, and
 * keeps the result in signedData. load parses existing bytes into signedData and p7cnt, and
 * verifyP7Sign checks whichever of the two last set signedData. Digests go through digSession, a
 * software-library session, while signing and verification use the caller's session.
 */
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.exception.PKI30ExceptionMessage;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERSet;
import cn.com.talvevo.ida.util.pki.asn1.DERUTCTime;
import cn.com.talvevo.ida.util.pki.asn1.mof.MOFSignedData;
import cn.com.talvevo.ida.util.pki.asn1.mof.SM2Signature;
import cn.com.talvevo.ida.util.pki.asn1.mof.ServerInfo;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.ContentInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509CertificateStructure;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Mechanisms;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.lib.JSoftLib;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.util.ArraysUtil;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Date;

/**
 * 移动政务模型P7结构
 * 
 */
public class MOFPKCS7 {
    /**用于计算摘要——使用软件库*/
    private Session digSession;
    
    /**保留原始session*/
    private Session session;
    
    /**移动政务模型对应的p7结构*/
    private MOFSignedData signedData;
    
    /**p7参数信息*/
    private P7Param p7cnt;
    
    /**
     * 构造函数
     * @param session 传入的session
     * @throws PKIException
     */
    public MOFPKCS7(Session session) throws PKIException{
        //保留参数中的session
        this.session = session;
        //判断传入的session是否是软件库
        if(session instanceof JSoftLib){
            //如果是，则直接是digSession
            digSession = session;
        }else{
            //否则，用软件库的实例
        	JCrypto jcrypto = JCrypto.getInstance();
        	// A session that is not the software library is kept for signing and verifying only; a
        	// software-library session is opened here for digests.
        	jcrypto.initialize("JSOFT_LIB", null);
            digSession = jcrypto.openSession("JSOFT_LIB");
        }
    }
    
    /**
     * 加载p7数据
     * @param p7data 待加载的p7数据
     * @return 返回p7类型
     * @throws PKIException
     */
    public int load(byte[] p7data) throws PKIException{
        // Accepts PEM, raw Base64 or DER input: PEM armour is stripped first, then Base64 is
        // decoded only if the remainder looks Base64.
        byte[] tempData = Parser.decodePem(p7data);
        
        if (Parser.isBase64Encode(tempData)) {
            tempData = Base64.decode(tempData);
        }
        
        try{
            ByteArrayInputStream bin = new ByteArrayInputStream(tempData);
            ASN1InputStream in = new ASN1InputStream(bin);
            // Any parse failure, including a top-level object that is not a sequence, is wrapped
            // as PKIException 8211.
            ContentInfo info = new ContentInfo((ASN1Sequence)in.readObject());
            in.close();
            bin.close();
            return parserCnt(info);
        }catch(Exception e){
            throw new PKIException("8211","Load P7 object error", e);
        }
    }
    
    /**
     * 解析p7
     * @param info 待解析的Content
     * @return 待解析的Content解析后的类型
     */
    private int parserCnt(ContentInfo info){
        //获得Content类型
        DERObjectIdentifier id = info.getContentType();
        // p7cnt is replaced on every load, so certificates from an earlier load do not survive.
        p7cnt = new P7Param();
        //判断id值
        if(id.equals(PKCSObjectIdentifiers.gm_PKCS7_signedData)){
            //签名
            signedData = MOFSignedData.getInstance(info.getContent());
            p7cnt.SetSignCerts(GetCerts(signedData.getCertificates()));
            // Returns 2 for signed data, 3 and 4 for the two enveloped types, and 0 otherwise.
            // Only type 2 sets signedData and certificates; the other types leave signedData as it
            // was.
            return 2;
        }else if(id.equals(PKCSObjectIdentifiers.gm_PKCS7_envelopedData)){
            //数字信封
            return 3;
        }else if(id.equals(PKCSObjectIdentifiers.gm_PKCS7_signedAndEnvelopedData)){
            //数字信封的数字签名
            return 4;
        }
        return 0;
    }
    
    /**
     * 验证p7签名
     * @param data 原文数据
     * @param signCert 签名证书
     * @return 签名验证结果
     * @throws PKIException
     */
    public boolean verifyP7Sign(byte[] data,X509Cert[] signCert) throws PKIException{
        if (session == null) {
            throw new PKIException(PKI30ExceptionMessage.PK30E0100);
        }
        
        if (data == null) {
            throw new PKIException(PKI30ExceptionMessage.PK30E0104);
        }

        if (signedData == null) {
            throw new PKIException(PKI30ExceptionMessage.PK30E0105);
        }
        // Certificates passed in win; those embedded by load are used only when none are passed.
        // Only the first certificate's key is used.
        if((signCert==null||signCert.length==0)&&p7cnt!=null&&p7cnt.GetSignCerts()!=null){
            signCert = p7cnt.GetSignCerts();
        }
        if(signCert==null||signCert.length==0){
            throw new PKIException(PKI30ExceptionMessage.PK30E0103);
        }
        //计算服务器信息摘要
        byte[] serInfoDig = digSession.digest(Mechanisms.SM3, Parser.writeDERObj2Bytes(signedData.getServerInfo()));
        //计算原文摘要
        byte[] dataDig = digSession.digest(Mechanisms.SM3, data);
        //获得扩展值
        DEROctetString easi = signedData.getExtendData();
        // Extend data must equal the byte-wise AND of the two 32-byte SM3 digests, for example
        // 0xF0 & 0x3C = 0x30 for one byte. A match makes the verified input the 64-byte
        // concatenation of data digest and server-info digest, and a mismatch returns false.
        // Without extend data, only the 32-byte data digest is verified.
        if(easi!=null){
            byte[] esi = new byte[32];
            for (int i = 0; i < esi.length; i++) {
                esi[i] = (byte) (dataDig[i] & serInfoDig[i]);
            }
            if (Arrays.equals(esi, easi.getOctets())) {
                dataDig = ArraysUtil.concat(dataDig, serInfoDig);
            }else{
                    return false;
            }
        }
        // The stored SM2Signature structure is DER-encoded back to bytes to be passed as the
        // signature.
        return session.verifySign(Mechanisms.SM3_SM2.clone()
                , signCert[0].getPublicKey()
                , dataDig, Parser.writeDERObj2Bytes(signedData.getSignature()));
    }
    
    /**
     * 生成数字签名
     * @param data 待签名数据
     * @param serverData 服务器信息
     * @param signParam 传入的参数信息
     * @param hasSignCert 是否包含证书
     * @param hasExtend 是否包含扩展数据
     * @return 签名结果
     * @throws PKIException
     */
    public byte[] genP7_Sign(byte[] data,byte[] serverData,P7Param[] signParam,boolean hasSignCert,boolean hasExtend) throws PKIException{
        
        if (session == null) {
            throw new PKIException(PKI30ExceptionMessage.PK30E0100);
        }
        //只使用第一个签名者
        if (signParam == null || signParam.length == 0) {
            throw new PKIException(PKI30ExceptionMessage.PK30E0101);
        } else {
            // Only signParam[0] is used, and its mechanism must equal SM3_SM2; extra entries are
            // ignored.
            if(!signParam[0].GetSignMech().equals(Mechanisms.SM3_SM2)){
                throw new PKIException(PKI30ExceptionMessage.PK30E0102
                        ,signParam[0].GetSignMech().toString());
            }
            
            if(hasSignCert){
                //验证签名证书
                if(signParam[0].GetSignCerts()==null||signParam[0].GetSignCerts().length == 0){
                    throw new PKIException(PKI30ExceptionMessage.PK30E0103);
                }
            }

        }
        
        //摘要算法标识
        AlgorithmIdentifier dIds = new AlgorithmIdentifier(PKCSObjectIdentifiers.SM3);
        //签名算法标识
        AlgorithmIdentifier eIds = new AlgorithmIdentifier(PKCSObjectIdentifiers.SM2_SIGN);
        //签名证书
        DERSet derSign = null;
        // Only the first certificate of the first signer is embedded.
        if(hasSignCert){
            ASN1EncodableVector vt1 = new ASN1EncodableVector();
            vt1.add(signParam[0].GetSignCerts()[0].getCertStructure());
            derSign = new DERSet(vt1);
        }
        //签名服务器信息
        ServerInfo si = new ServerInfo(new DEROctetString(serverData),new DERUTCTime(new Date()));
        byte[] serInfo_temp = digSession.digest(Mechanisms.SM3.clone()
                , Parser.writeDERObj2Bytes(si));
        byte[] ms_temp = digSession.digest(Mechanisms.SM3.clone(), data);
        //签名数据
        byte[] signData = session.sign(Mechanisms.SM3_SM2.clone(), signParam[0].GetPrvKey(), hasExtend
                ?ArraysUtil.concat(ms_temp, serInfo_temp)
                :ms_temp);
        
        SM2Signature s = new SM2Signature(signData);
        DEROctetString easi = null;
        if(hasExtend){
            // Extend data is the byte-wise AND of the two 32-byte digests, which verifyP7Sign
            // recomputes and compares.
            byte[] esi = new byte[32];
            for (int i = 0; i < esi.length; i++) {
                esi[i] = (byte) (ms_temp[i] & serInfo_temp[i]);
            }
            easi = new DEROctetString(esi);
        }
        // Stored so verifyP7Sign can run on this instance. p7cnt is not set here, so that call
        // needs signCert passed in.
        signedData = new MOFSignedData(derSign,dIds,eIds,si,s,easi);
        return Parser.writeDERObj2Bytes(new ContentInfo(PKCSObjectIdentifiers.gm_PKCS7_signedData
                , signedData));
    }
    
    /**
     * 获取证书
     * @param certsSet 证书
     * @return 证书数组
     */
    private X509Cert[] GetCerts(ASN1Set certsSet){
        if (certsSet == null){
            return null;
        }
        // The set is cast to DERSet, so an ASN1Set of another class raises ClassCastException.
        DERSet derSet = (DERSet)certsSet;
        X509Cert[] x509Certs = new X509Cert[derSet.size()];

        for (int i = 0; i < derSet.size(); i++){
            x509Certs[i] = new X509Cert(
                    X509CertificateStructure.getInstance(derSet.getObjectAt(i)));
        }

        return x509Certs;
    }

    /**
     * Null until load runs; after load it holds the embedded certificates only for signed data.
     */
    public P7Param getP7cnt() {
        return p7cnt;
    }
}
