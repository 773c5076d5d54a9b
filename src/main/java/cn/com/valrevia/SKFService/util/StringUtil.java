/*
 * Converts between strings, hex text and bytes, and builds SM4-protected command strings for PIN
 * and key operations. Values travel as lowercase hex text; hex2byte and ByteHexToStringHex move
 * them to and from bytes around each SM4 or SHA-1 call. The three command builders share one
 * shape: pad the random challenge to 16-byte blocks, encrypt a length-prefixed, 80-padded secret
 * block through sm4_crypt_ecb, append the ciphertext to a fixed header, then pad header plus
 * ciphertext and append 4 bytes taken from the last block that sm4_crypt_cbc returns.
 * getEncrytData uses the same block layout but returns the encrypted bytes alone.
 */
package cn.com.valrevia.SKFService.util;

import android.text.TextUtils;

import cn.com.valrevia.SKFService.algorithm.SM4;
import cn.com.valrevia.SKFService.algorithm.SM4_Context;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class StringUtil {

    /**
     * Writes each char's low 8 bits into a buffer of exactly length bytes, cutting longer input
     * and zero-filling the rest; e.g. ("AB", 4) gives "41420000". Null or empty input returns
     * null.
     */
    public static String stringToAscii(String s, int length) {
        if (TextUtils.isEmpty(s)) {
            return null;
        }

        byte[] b = new byte[length];
        char[] c = s.toCharArray();
        for (int i = 0; i < b.length; i++) {
            if (i < c.length) {
                b[i] = (byte) c[i];
            } else {
                b[i] = 0;
            }
        }
        return ByteHexToStringHex(b);
    }

    /**
     * Parses two hex chars per byte; returns null for empty or odd-length input, and
     * Integer.parseInt throws NumberFormatException on a non-hex pair. E.g. "0aff" gives {0x0a,
     * (byte) 0xff}.
     */
    public static byte[] hex2byte(String strhex) {
        if (TextUtils.isEmpty(strhex))
            return null;
        if (strhex.length() % 2 != 0)
            return null;
        int l = strhex.length() / 2;
        byte[] result = new byte[l];
        for (int i = 0, j = 0; i < l; i++, j += 2) {
            result[i] = (byte) Integer.parseInt(strhex.charAt(j) + "" + strhex.charAt(j + 1), 16);
        }
        return result;
    }

    /**
     * Emits two lowercase digits per byte, negative bytes included (-1 gives "ff"); null or empty
     * input gives "" rather than null.
     */
    public static String ByteHexToStringHex(byte[] data) {
        if (data == null || data.length == 0)
            return "";
        StringBuilder sb = new StringBuilder(data.length);
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Debug form such as "[0a,ff]"; null or empty input gives null, not "[]".
     */
    public static String printBytesToStringHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0)
            return null;
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
            sb.append(",");
        }
        // Drops the comma after the last byte; at least one byte is present because empty input
        // returned above.
        sb.deleteCharAt(sb.length() - 1);
        sb.append("]");
        return sb.toString();
    }

    /**
     * 判断目标字符串是否符合指定正则规则
     *
     * @param regex 正则规则
     * @param s     目标字符串
     * @return 是否匹配
     */
    public static boolean match(String regex, String s) {
        if (TextUtils.isEmpty(s) || TextUtils.isEmpty(regex))
            return false;
        // matches() requires the whole string to fit the pattern, not just a part of it; the regex
        // is compiled again on every call.
        return Pattern.compile(regex).matcher(s).matches();
    }

    /**
     * Hashes the bytes the hex text stands for, not its characters, and returns the 20-byte digest
     * as 40 lowercase hex chars; the callers keep the first 32 chars as a 16-byte SM4 key.
     */
    public static String sha1(String hexStr) throws NoSuchAlgorithmException {
        MessageDigest MD = MessageDigest.getInstance("SHA1");
        MD.update(hex2byte(hexStr));
        byte[] sourceByte = MD.digest();

        final char HEX_DIGITS[] = {
                '0', '1', '2', '3', '4', '5',
                '6', '7', '8', '9', 'a', 'b',
                'c', 'd', 'e', 'f'
        };

        int k = 0;
        char str[] = new char[sourceByte.length * 2];
        for (int i = 0; i < sourceByte.length; i++) {
            byte byte0 = sourceByte[i];
            // The byte is sign-extended to int before the shift, so the mask keeps just the high
            // nibble; e.g. byte 0xab gives 'a' then 'b'.
            str[k++] = HEX_DIGITS[byte0 >>> 4 & 0xf];
            str[k++] = HEX_DIGITS[byte0 & 0xf];
        }
        return new String(str);
    }

    /**
     * 修改密码加密
     *
     * @param rand   随机数
     * @param key    密钥
     * @param oldPin 旧密码
     * @return
     */
    public static String getChangeAuthKeyEncryt(String rand, String key, String oldPin) {
        //凑够16字节整数
        StringBuilder randSb = new StringBuilder();
        randSb.append(rand);
        // rand needs an even number of hex chars, since appending "00" pairs reaches a multiple of
        // 32 only from an even length; input already aligned is left as it is.
        while (randSb.toString().length() % 32 != 0) {
            randSb.append("00");
        }
        //补位,SM4运算
        String length = String.format("%04x", oldPin.length() / 2);
        String userPin = length + oldPin;
        // Because 80 always goes in before the zero fill, data that already fills a block grows by
        // one: a 14-byte PIN makes 32 chars with the prefix, 34 with 80, so it is padded to 64.
        userPin += "80";
        StringBuilder userPinSb = new StringBuilder();
        userPinSb.append(userPin);
        while (userPinSb.toString().length() % 32 != 0) {
            userPinSb.append("00");
        }
        try {
            SM4 sm4 = new SM4();
            SM4_Context ctx = new SM4_Context();
            // Padding is done by hand above, so every input handed to SM4 here is already a whole
            // number of 16-byte blocks.
            ctx.isPadding = false;
            ctx.mode = 1;
            // Unlike the other two builders, the key is used as given rather than hashed, so it
            // has to be 32 hex chars to make a 16-byte SM4 key.
            sm4.sm4_setkey_enc(ctx, hex2byte(key));
            byte[] encryptedData = sm4.sm4_crypt_ecb(ctx, hex2byte(userPinSb.toString()));
            String str = "841200" + "02" + "24";
            String hexEncrypted = ByteHexToStringHex(encryptedData);
            str += hexEncrypted;
            //mac
            // the 80 pads the MAC input only; it is not sent (Lc 24 counts ENC and MAC)
            StringBuilder oprWipeStepSb = new StringBuilder();
            oprWipeStepSb.append(str + "80");
            while (oprWipeStepSb.toString().length() % 32 != 0) {
                oprWipeStepSb.append("00");
            }
            // The padded random goes in as the first argument to sm4_crypt_cbc, with header plus
            // ciphertext as the data, so the MAC changes with each challenge.
            byte[] plainTextBytes2 = hex2byte(randSb.toString());
            byte[] enterBytes = hex2byte(oprWipeStepSb.toString());
            byte[] encryptedDataBytes = sm4.sm4_crypt_cbc(ctx, plainTextBytes2, enterBytes);
            String hexMac = ByteHexToStringHex(encryptedDataBytes);
            // 截取4字节MAC
            str += hexMac.substring(hexMac.length() - 32).substring(0, 8);
            return str;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解锁加密算法
     *
     * @param rand   随机数
     * @param tries  尝试输入的次数
     * @param adminPin 管理员密码
     * @param adminKey 管理员密钥
     * @return
     */
    public static String getUnlockEncrytMac(String rand, int tries, String adminPin, String adminKey) {
        //凑够16字节整数
        StringBuilder randomSb = new StringBuilder();
        randomSb.append(rand);
        while (randomSb.toString().length() % 32 != 0) {
            randomSb.append("00");
        }
        try {
            // 对adminPIN做摘要并取前128位
            String digestPin = sha1(adminPin).substring(0, 32);
            // sm4加密
            StringBuilder userPinSb = new StringBuilder();
            // The block encrypted here is adminKey, length-prefixed, while adminPin only supplies
            // the SM4 key through its digest.
            userPinSb.append(String.format("%04x", adminKey.length()/2));
            userPinSb.append(adminKey);
            userPinSb.append("80");
            while (userPinSb.toString().length() % 32 != 0) {
                userPinSb.append("00");
            }
            SM4 sm4 = new SM4();
            SM4_Context ctx = new SM4_Context();
            ctx.isPadding = false;
            ctx.mode = 1;
            // 明文为1234 则userPinSb = 0004 31323334 80 000...
            sm4.sm4_setkey_enc(ctx, hex2byte(digestPin));
            byte[] encryptedData = sm4.sm4_crypt_ecb(ctx, hex2byte(userPinSb.toString()));
            // 加密完成，拼接计算mac的数据
            StringBuilder macSb = new StringBuilder();
            // 841A0000 16 0000
            String str = "841A000016" + String.format("%04x",tries) + ByteHexToStringHex(encryptedData);
            // tries fills a two-byte field, e.g. 10 becomes "000a"; the MAC input is the header
            // through the ciphertext, then 80 and zeros.
            macSb.append(str);
            macSb.append("80");
            while (macSb.toString().length() % 32 != 0) {
                macSb.append("00");
            }
            // Printed only when NLog has been enabled.
            NLog.e("Pwd", "randomSb: " + randomSb.toString());
            byte[] randByte = hex2byte(randomSb.toString());
            byte[] macByte = hex2byte(macSb.toString());
            // The same ctx keyed from the digest serves both the ECB step and this MAC step.
            byte[] encryptedDataBytes = sm4.sm4_crypt_cbc(ctx, randByte, macByte);
            String hexMac = ByteHexToStringHex(encryptedDataBytes);
            // 截取4字节MAC
            str += hexMac.substring(hexMac.length() - 32).substring(0, 8);
            return str;
        } catch (Exception e) {
            // Unlike the other builders, the failure is logged through NLog before null is
            // returned.
            NLog.e("Pwd", "" + e.toString());
            return null;
        }
    }

    /**
     * 修改密码加密
     *
     * @param rand   随机数
     * @param key    密钥
     * @param oldPin 旧密码
     * @param newPin 新密码
     * @return
     */
    public static String getChangeEncrytMac(String rand, int tries, String key, String oldPin, long newPin) {
        //凑够16字节整数
        StringBuilder randSb = new StringBuilder();
        randSb.append(rand);
        while (randSb.toString().length() % 32 != 0) {
            randSb.append("00");
        }
        try {
            // key, not oldPin, is hashed to make the SM4 key; oldPin is the block that gets
            // encrypted.
            String digest = sha1(key);
            String digestPin = digest.substring(0, 32);
            //补位,SM4运算
            String length = String.format("%04x", oldPin.length() / 2);
            String userPin = length + oldPin;
            userPin += "80";
            StringBuilder userPinSb = new StringBuilder();
            userPinSb.append(userPin);
            while (userPinSb.toString().length() % 32 != 0) {
                userPinSb.append("00");
            }
            SM4 sm4 = new SM4();
            SM4_Context ctx = new SM4_Context();
            ctx.isPadding = false;
            ctx.mode = 1;
            //SM4 enc
            sm4.sm4_setkey_enc(ctx, hex2byte(digestPin));
            byte[] encryptedData = sm4.sm4_crypt_ecb(ctx, hex2byte(userPinSb.toString()));
            String str = "841600";
            // newPin is written as one hex field; values from 0 to 255 give exactly two digits,
            // e.g. 5 gives "05".
            str += String.format("%02x", newPin);
            str += "16";
            // tries becomes four hex digits, e.g. 3 gives "0003".
            str += String.format("%04x", tries);

            //密文
            String hexEncrypted = ByteHexToStringHex(encryptedData);
            str += hexEncrypted;
            //加密完成之后补位
            // the 80 pads the MAC input only; it is not sent (Lc 16 counts appId, ENC and MAC)
            StringBuilder macSb = new StringBuilder();
            macSb.append(str + "80");
            while (macSb.toString().length() % 32 != 0) {
                macSb.append("00");
            }
            byte[] randSbBytes = hex2byte(randSb.toString());
            byte[] macSbBytes = hex2byte(macSb.toString());
            // The MAC input is everything in str so far, so newPin and tries are covered along
            // with the ciphertext.
            byte[] encryptedDataBytes = sm4.sm4_crypt_cbc(ctx, randSbBytes, macSbBytes);
            String hexMac = ByteHexToStringHex(encryptedDataBytes);
            //截取4字节MAC校验码
            str += hexMac.substring(hexMac.length() - 32).substring(0, 8);
            return str;
        } catch (Exception e) {
            // Exceptions from hashing, hex parsing or SM4 all come back as null.
            return null;
        }
    }

    /**
     * 加密函数
     *
     * @param mac  mac
     * @param rand 随机数
     * @return
     */
    public static byte[] getEncrytData(String mac, String rand) {
        // mac and rand each need an even hex length, or the pad loops below never reach a multiple
        // of 32.
        StringBuilder sb = new StringBuilder();
        // This prefix is fixed rather than computed from mac's length; with a 16-char mac the
        // block is 4 + 16 + 2 chars, zero-filled by 10 to 32.
        sb.append("0008");
        sb.append(mac);
        sb.append("80");
        while (sb.toString().length() % 32 != 0) {
            sb.append("00");
        }
        StringBuilder randSb = new StringBuilder();
        randSb.append(rand);
        while (randSb.toString().length() % 32 != 0) {
            randSb.append("00");
        }
        try {
            // The challenge is padded before hashing, so the zero fill is part of what SHA-1 sees;
            // the first 16 digest bytes become the key.
            String digest = sha1(randSb.toString());
            SM4 sm4 = new SM4();
            SM4_Context ctx = new SM4_Context();
            ctx.isPadding = false;
            ctx.mode = 1;
            sm4.sm4_setkey_enc(ctx, hex2byte(digest.substring(0, 32)));
            byte[] encryptedData = sm4.sm4_crypt_ecb(ctx, hex2byte(sb.toString()));
            // 返回未转string，转
            return encryptedData;
        } catch (Exception e) {
            return null;
        }
    }
}
