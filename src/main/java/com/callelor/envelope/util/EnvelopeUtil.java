/*
 * Holds the building blocks used by DigitalEnvelopeUtil and SignatureEnvelopeUtil: JSON conversion
 * with fastjson, SM2 signing, verification and key encryption, SM4 content encryption, and
 * assembly of the envelope maps. Encodings are paired across methods. Signatures travel as Base64
 * and ciphertexts as hex, so each pack helper's encoding is undone by the matching verify or
 * decrypt helper. The methods hold no state and hand the cryptography to GMSM2Util, GMSM3Util and
 * GMSM4Util.
 */
package com.callelor.envelope.util;

import com.alibaba.fastjson.JSON;
import com.callelor.gmsm.GMSM2Util;
import com.callelor.gmsm.GMSM3Util;
import com.callelor.gmsm.GMSM4Util;
import com.callelor.gmsm.gmhelper.GMBaseUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class EnvelopeUtil extends GMBaseUtil {

    /**
     *
     * 获取map数据结构的json
     * @param map
     * @return
     */
    public static String getMapSingleString(Map map) {
        // A TreeMap sorts keys, so the same entries always serialize in the same order; an empty
        // input yields "{}" and a null map throws from isEmpty.
        Map envelope = new TreeMap();
        if(!map.isEmpty()) {
            envelope.putAll(map);
        }
        return JSON.toJSONString(envelope);
    }

    /**
     *
     *  获取json转map
     */
    public static Map<String, Object> getSingleStringToMap(String unpackDigtalEnvelope) {
        // Values come back as fastjson's parsed types, so callers use toString on them; a missing
        // key gives null, which then throws at that toString.
        return JSON.parseObject(unpackDigtalEnvelope, Map.class);
    }

    /**
     * 消息摘要算法--SM3摘要
     * @param source  源-->待摘要数据
     * @return
     */
    public static byte[] MdigestSimpleHash(byte[] source) {
        return GMSM3Util.MdigestSimpleHash(source);
    }

    /**
     * 签名-SM2 算法
     * @param privateKey
     * @param source-->签名数据
     * @return
     */
    public static byte[] sign(byte[] privateKey, byte[] source) {
        return GMSM2Util.sign(privateKey, source);
    }

    /**
     * 验签-SM2 算法
     * @param sourceResponse
     * @param signBase64Data
     * @return
     */
    public static boolean verifySign(byte[] publicKey, String sourceResponse, String signBase64Data) {
        // The source is re-encoded as UTF-8, matching the UTF-8 bytes signed in the pack methods,
        // and the signature is expected in Base64 as written by getEnvelopeContent and
        // packSignatureEnvelope.
        return GMSM2Util.verifySign(publicKey, sourceResponse.getBytes(StandardCharsets.UTF_8), Base64.decode(signBase64Data));
    }

    /**
     * Same check as verifySign, but returns the source string on success and null on failure.
     */
    public static String getSource(byte[] publicKey, String sourceResponse, String signBase64Data) {
        boolean flag = GMSM2Util.verifySign(publicKey, sourceResponse.getBytes(StandardCharsets.UTF_8), Base64.decode(signBase64Data));
        if(flag) {
            return sourceResponse;
        }
        return null;
    }

    /**
     * 打签名信封
     * @param source
     * @param signData
     * @return
     */
    public static String getEnvelopeContent(String source, byte[] signData) {
        // Builds the inner JSON of a digital envelope; HashMap gives no fixed key order, which
        // does no harm because getSingleStringToMap reads fields by name.
        Map envelopeMap = new HashMap();
        envelopeMap.clear();
        envelopeMap.put("source", source);
        envelopeMap.put("signBase64Data", new String(Base64.encode(signData)));
        String zip = JSON.toJSONString(envelopeMap);
        return zip;
    }

    /**
     * 生成sm4加密密钥
     * @return
     */
    public static byte[] generateSM4Key() {
        return GMSM4Util.generateKey();
    }

    public static byte[] encryptEnvelopeContent(byte[] sm4Key, byte[] contentData) {
        // SM4 in ECB mode with padding; decryptEnvelopeContent must get the same key and this
        // ciphertext hex-encoded.
        return GMSM4Util.encrypt_Ecb_Padding(sm4Key, contentData);
    }

    public static byte[] decryptEnvelopeContent(byte[] sm4Key, String encryptDataHex) {
        return GMSM4Util.decrypt_Ecb_Padding(sm4Key, Hex.decode(encryptDataHex));
    }

    /**
     * 用接收方的SM2公钥对sm4密钥进行加密
     * @param encryptPublicKeyHex
     * @param sm4Key
     * @return
     */
    public static byte[] encryptSM4Key(byte[] encryptPublicKeyHex, byte[] sm4Key) {
        //用接收方的SM2公钥对sm4密钥进行加密，用于解密获取明文数据
        return GMSM2Util.encrypt(encryptPublicKeyHex, sm4Key);
    }

    public static byte[] decryptEncryptSM4Key(byte[] decryptPrivateKeyHex, String encryptSM4Key) {
        //用接收方的私钥解密sm4key
        return GMSM2Util.decrypt(decryptPrivateKeyHex, Hex.decode(encryptSM4Key));
    }

    /**
     * 打封数字信封
     * @param encryptSM4KeyBase64Data
     * @param encryptDataHex
     * @return
     */
    public static Map<String, String> packDigtalEnvelope(byte[] encryptSM4KeyBase64Data, byte[] encryptDataHex) {
        Map<String, String> digtalEnvelope = new HashMap();
        digtalEnvelope.clear();
        // Both byte arrays are written as hex, matching the Hex.decode calls in
        // decryptEncryptSM4Key and decryptEnvelopeContent.
        digtalEnvelope.put("encryptSM4Key", new String(Hex.encode(encryptSM4KeyBase64Data)));
        digtalEnvelope.put("encryptDataHex", new String(Hex.encode(encryptDataHex)));
        return digtalEnvelope;
    }

    /**
     * 打封签名信封
     * @param source
     * @param signData
     * @return
     */
    public static Map<String, String> packSignatureEnvelope(String source, byte[] signData) {
        // Produces the same two fields as getEnvelopeContent but as a map, which
        // SignatureEnvelopeUtil serializes itself.
        Map<String, String> digtalEnvelope = new HashMap();
        digtalEnvelope.clear();
        digtalEnvelope.put("source", source);
        digtalEnvelope.put("signBase64Data", new String(Base64.encode(signData)));
        return digtalEnvelope;
    }
}
