/*
 * Produces and checks a signature-only envelope: JSON with the plaintext in source and its SM2
 * signature in Base64 under signBase64Data, with no encryption. Unpacking verifies with the
 * signer's public key and returns the source, or null when verification fails. All exceptions are
 * rethrown through ExceptionFactory.wrapException.
 */
package com.callelor.envelope.util;

import com.alibaba.fastjson.JSON;
import com.callelor.gmsm.exception.ExceptionFactory;
import com.callelor.gmsm.gmhelper.GMBaseUtil;

import java.util.Map;

import org.bouncycastle.util.encoders.Hex;

public class SignatureEnvelopeUtil extends GMBaseUtil {

    /**
     * 打签名信封
     * @param source
     * @param signPrivateKeyHex
     * @return
     */
    public static String getPackSignatureEnvelope(String source, String signPrivateKeyHex) {
        try {
            //对内容签名，签名原文为源明文数据
            byte[] signData = EnvelopeUtil.sign(Hex.decode(signPrivateKeyHex), source.getBytes("UTF-8"));
            Map map = EnvelopeUtil.packSignatureEnvelope(source, signData);
            return JSON.toJSONString(map);
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

    /**
     * 解签名信封
     * @param signatureEnvelope 签名信封信息
     * @param verifyPublicKeyHex
     * @return
     */
    public static String getUnPackSignatureEnvelope(String signatureEnvelope, String verifyPublicKeyHex) {
        try {
            boolean verifyFlag;
            Map<String, Object> map = EnvelopeUtil.getSingleStringToMap(signatureEnvelope);
            // A missing source or signBase64Data field makes toString throw, which ends up wrapped
            // rather than returning null.
            String source = map.get("source").toString();
            String signBase64Data = map.get("signBase64Data").toString();
            verifyFlag = EnvelopeUtil.verifySign(Hex.decode(verifyPublicKeyHex), source, signBase64Data);
            if(verifyFlag) {
                return source;
            }
            return null;
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }
}
