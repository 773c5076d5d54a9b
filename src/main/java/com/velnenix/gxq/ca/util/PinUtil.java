/*
 * Splits a PIN into two halves and encrypts each half with SM4, using two keys derived from the
 * PIN's SM3 digest. pinDec reverses this, given the two ciphertexts and the digest. The static
 * block registers Bouncy Castle as a JCA provider when the class is loaded.
 */
package com.velnenix.gxq.ca.util;

import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.symmetric.SM4;

import com.alibaba.fastjson.JSONObject;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PinUtil {

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    public JSONObject pinEnc(String pin){
        JSONObject jsonObject = new JSONObject();
        // For odd lengths the second half is longer; for example, a 5-character PIN splits into 2
        // and 3 characters.
        int len = pin.length() / 2;
        String pin0 = pin.substring(0, len);
        String pin1 = pin.substring(len, pin.length());

        String pinKey = SmUtil.sm3().digestHex(pin.getBytes());
        // The 64-hex-character SM3 digest is split into two 32-hex halves, each of which decodes
        // to a 16-byte SM4 key. The first half encrypts pin1 and the second half encrypts pin0.
        String pinHMACKey = pinKey.substring(0, pinKey.length() / 2);
        String pinEncKey = pinKey.substring(pinKey.length() / 2);

        SM4 sm4PinEnc = SmUtil.sm4(HexUtil.decodeHex(pinEncKey));
        String pin0Enc = HexUtil.encodeHexStr(sm4PinEnc.encrypt(pin0.getBytes()));

        SM4 sm4PinHmac = SmUtil.sm4(HexUtil.decodeHex(pinHMACKey));
        String pin1Enc = HexUtil.encodeHexStr(sm4PinHmac.encrypt(pin1.getBytes()));

        jsonObject.put("pinKey", pinKey);
        jsonObject.put("pin0Enc", pin0Enc);
        jsonObject.put("pin1Enc", pin1Enc);
        return jsonObject;
    }

    public String pinDec(String serMildPin, String serSecPin, String pinKey){

        String pinHMACKey = pinKey.substring(0, pinKey.length() / 2);
        String pinEncKey = pinKey.substring(pinKey.length() / 2);
        //PIN秘钥解密Pin
        SM4 sm4PinEnc = SmUtil.sm4(HexUtil.decodeHex(pinEncKey));
        // The halves are decrypted with the same key assignment as in pinEnc and joined in order,
        // which restores the original PIN.
        byte[] midPin = sm4PinEnc.decrypt(serMildPin);
        SM4 sm4PinHmac = SmUtil.sm4(HexUtil.decodeHex(pinHMACKey));
        byte[] secPin = sm4PinHmac.decrypt(serSecPin);

        return new String(midPin) + new String(secPin);
    }

    /**
     * Runs a round trip: it encrypts 123456, prints the key and both ciphertexts, then prints the
     * decrypted result, which matches the input.
     */
    public static void main(String[] args) {
        PinUtil pinUtil = new PinUtil();
        JSONObject enc = pinUtil.pinEnc("123456");
        System.out.println(enc.getString("pinKey")+","+enc.getString("pin0Enc")+","+enc.getString("pin1Enc"));
        System.out.println(pinUtil.pinDec(enc.getString("pin0Enc"),enc.getString("pin1Enc"),enc.getString("pinKey")));
    }
}
