/*
 * Builds and opens a sign-then-encrypt digital envelope. Packing signs the UTF-8 source with an
 * SM2 private key and wraps the source and its Base64 signature into JSON. It then encrypts that
 * JSON under a new SM4 key, encrypts the SM4 key with the receiver's SM2 public key, and emits
 * JSON with the hex fields encryptSM4Key and encryptDataHex. Unpacking runs these steps backwards
 * with the matching keys and returns the source only if the signature verifies. All helper calls
 * go through EnvelopeUtil, and every exception is rethrown via ExceptionFactory.wrapException.
 */
package com.callelor.envelope.util;

import com.alibaba.fastjson.JSON;
import com.callelor.gmsm.exception.ExceptionFactory;
import com.callelor.gmsm.gmhelper.GMBaseUtil;

import java.util.Map;

import org.bouncycastle.util.encoders.Hex;

/**
 * 数字信封工具类
 */
public class DigitalEnvelopeUtil extends GMBaseUtil {

    /**
     *
     * 打包原文到数字信封
     * @param source 源明文数据
     * @param signPrivateKeyHex
     * @param encryptPublicKeyHex
     * @return
     */
    public static String getPackdigtalEnvelope(String source, String signPrivateKeyHex, String encryptPublicKeyHex) {
        try {
            //对内容签名，签名原文为源明文数据
            byte[] signData = EnvelopeUtil.sign(Hex.decode(signPrivateKeyHex), source.getBytes("UTF-8"));
            // The signature covers the plaintext bytes, not this JSON, so on unpack the verifier
            // checks it against the source field it reads back out of the decrypted JSON.
            String zip = EnvelopeUtil.getEnvelopeContent(source,signData);

            // 生成sm4加密密钥
            byte[] sm4Key = EnvelopeUtil.generateSM4Key();
            // 用sm4密钥对信封内容（原文及签名）进行加密
            byte[] signDataEnc = EnvelopeUtil.encryptEnvelopeContent(sm4Key, zip.getBytes("UTF-8"));
            // 用接收方的SM2公钥对sm4密钥进行加密，用于解密获取明文数据
            byte[] sm4KeyEnc = EnvelopeUtil.encryptSM4Key(Hex.decode(encryptPublicKeyHex), sm4Key);
            Map envelope = EnvelopeUtil.packDigtalEnvelope(sm4KeyEnc, signDataEnc);
            return JSON.toJSONString(envelope);
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

    /**
     * 解开并验签数字信封
     * @param unpackDigtalEnvelope 数字信封信息
     * @param decryptPrivateKeyHex
     * @param verifyPublicKeyHex
     * @return
     */
    public static String getUnPackdigtalEnvelope(String unpackDigtalEnvelope, String decryptPrivateKeyHex, String verifyPublicKeyHex) {
        try {
            //获取信封内的数据-->解密获取原文
            Map<String, Object> map = EnvelopeUtil.getSingleStringToMap(unpackDigtalEnvelope);
            //用接收方的私钥解密sm4key
            byte[] sm4Key = EnvelopeUtil.decryptEncryptSM4Key(Hex.decode(decryptPrivateKeyHex), map.get("encryptSM4Key").toString());
            //用sm4key解密获取签名数据
            byte[] decSignData = EnvelopeUtil.decryptEnvelopeContent(sm4Key, map.get("encryptDataHex").toString());
            //获取信封内的数据-->验签
            map = EnvelopeUtil.getSingleStringToMap(new String(decSignData, "UTF-8"));
            String signBase64Data = map.get("signBase64Data").toString();
            String source = map.get("source").toString();
            // A failed check yields null rather than an exception, while a missing source or
            // signBase64Data field throws from toString and is wrapped, so callers must handle
            // both outcomes.
            boolean verifyFlag = EnvelopeUtil.verifySign(Hex.decode(verifyPublicKeyHex), source, signBase64Data);
            if (verifyFlag) {
                return source;
            }
            return null;
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }
}
