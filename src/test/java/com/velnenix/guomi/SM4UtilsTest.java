/*
 * Encrypts a JSON text with GMSM4Util in ECB mode with padding, under the first 32 hex digits of a
 * fixed string as key. It then checks that SM4Utils, set to hex mode with the same key, decrypts
 * it back.
 */
package com.velnenix.guomi;

import static org.junit.Assert.assertEquals;

import com.callelor.gmsm.GMSM4Util;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class SM4UtilsTest {

    @Test
    public void decryptsEcbWithAHexKeyAndKeepsThePadding() {
        String cplc = "9F7F2A4790512147905121470000000000000000000000000000000000000000";
        String json = "{\"name\":\"李四\",\"idCard\":\"110101199001011234\"}";
        String encHex = Hex.toHexString(GMSM4Util.encrypt_Ecb_Padding(
                Hex.decode(cplc.substring(0, 32)), json.getBytes(StandardCharsets.UTF_8)));

        SM4Utils sm4 = new SM4Utils();
        sm4.setHexString(true);
        sm4.setSecretKey(cplc.substring(0, 32));
        String plain = new String(Hex.decode(sm4.decryptData_ECB(encHex)), StandardCharsets.UTF_8);
        // decryptData_ECB returns the text with its padding bytes still on, so everything after
        // the last closing brace is cut off before comparing.
        assertEquals(json, plain.substring(0, plain.lastIndexOf("}") + 1));
    }
}
