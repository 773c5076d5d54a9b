/*
 * Converts SKF key and signature blob objects to and from Base64 byte layouts, and builds a
 * PKCS#10 request object from a DN and an App public key. Encoders write each blob's fields one
 * after another in a fixed order. Bit and cipher lengths go in as eight hex digits, which become a
 * 4-byte big-endian prefix once StringUtil turns the hex back into bytes. The length-prefixed
 * decoders read the same layouts with a moving offset and pass every slice through checkRange, so
 * malformed input fails with IllegalArgumentException. The other static helpers join arrays,
 * compute a digest and map algorithm names to numeric identifiers; no state is shared, so calls
 * may come in any order.
 */
package cn.com.valrevia.kpikey.util;

import android.text.TextUtils;
import android.util.Base64;

import cn.com.valrevia.SKFService.api.SKFInterface.ECCCIPHERBLOB;
import cn.com.valrevia.SKFService.api.SKFInterface.ECCPUBLICKEYBLOB;
import cn.com.valrevia.SKFService.api.SKFInterface.PECCSIGNATUREBLOB;
import cn.com.valrevia.SKFService.api.SKFInterface.PENVELOPEDKEYBLOB;
import cn.com.valrevia.SKFService.api.SKFInterface.PUBLICKEYBOLB;
import cn.com.valrevia.SKFService.api.SKFInterface.RSAPUBLICKEYBOLB;
import cn.com.valrevia.SKFService.util.StringUtil;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class MngUtil {
    /**
     * @param sdnStr 设备DN
     * @param appPublicKey App的公钥
     * @param devicePrivateKey 设备的私钥
     *
     * 生成PKCS10证书请求
     */
    public static String genBase64PKCS10CertRequest(String sdnStr, PublicKey appPublicKey, PrivateKey devicePrivateKey) {
        // Any exception while parsing the DN or the key encoding returns null; when every step
        // succeeds, the result is the empty string from the final return.
        try {
            // 构造DN名称
            X500Name dn = new X500Name(sdnStr);
            // The subject key info is parsed from the App key's X.509 encoding, and its algorithm
            // identifier is reused below as the request's signature algorithm.
            SubjectPublicKeyInfo spinfo = SubjectPublicKeyInfo.getInstance(appPublicKey.getEncoded());
            // The empty DERSet gives the request info an empty attribute set.
            CertificationRequestInfo info = new CertificationRequestInfo(dn, spinfo, new DERSet());
            byte[] keyUsage = {16, 33};
            DERBitString ds = new DERBitString(keyUsage);
            AlgorithmIdentifier signatureInfo = spinfo.getAlgorithm();
            ASN1ObjectIdentifier objIdentifier = signatureInfo.getAlgorithm();
            if (!objIdentifier.equals(GMObjectIdentifiers.sm2sign_with_sm3)) {
                signatureInfo.getAlgorithm();
            }
            CertificationRequest certificationRequest = new CertificationRequest(info, signatureInfo, ds);
        } catch (Exception e) {
            return null;
        }
        return "";
    }

    /**
     * 公钥信息
     */
    public static String pubKeyBlobToBase64(PUBLICKEYBOLB pubKeyBlob) {
        String hexStr = "";
        // Any blob that is not RSAPUBLICKEYBOLB is cast to ECCPUBLICKEYBLOB, so another subtype
        // throws ClassCastException, and a null blob reaches the ECC branch and fails there with
        // NullPointerException.
        if (pubKeyBlob instanceof RSAPUBLICKEYBOLB) {
            long bitLen = ((RSAPUBLICKEYBOLB) pubKeyBlob).getBitLen();
            byte[] modulus = ((RSAPUBLICKEYBOLB) pubKeyBlob).getModulus();
            byte[] exponent = ((RSAPUBLICKEYBOLB) pubKeyBlob).getPublicExponent();
            // Example: bitLen 2048 gives the prefix 00000800, followed by the modulus and exponent
            // bytes exactly as stored, so the output length follows those arrays, not bitLen.
            hexStr = String.format("%08x", bitLen) + StringUtil.ByteHexToStringHex(modulus) + StringUtil.ByteHexToStringHex(exponent);
        } else {
            long bitLen = ((ECCPUBLICKEYBLOB) pubKeyBlob).getBitLen();
            byte[] x = ((ECCPUBLICKEYBLOB) pubKeyBlob).getXCoordinate();
            byte[] y = ((ECCPUBLICKEYBLOB) pubKeyBlob).getYCoordinate();
            hexStr = String.format("%08x", bitLen) + StringUtil.ByteHexToStringHex(x) + StringUtil.ByteHexToStringHex(y);
        }
        // Base64.DEFAULT inserts line breaks into long output; Base64.decode accepts them, so
        // base64ToPubKeyBlob can read this string back.
        return Base64.encodeToString(StringUtil.hex2byte(hexStr), Base64.DEFAULT);
    }

    /**
     * 公钥信息
     */
    public static PUBLICKEYBOLB base64ToPubKeyBlob(String base64, int signAlg) {
        byte[] pubKeyBlob = Base64.decode(base64, Base64.DEFAULT);
        // signAlg 0 selects the RSA layout; every other value, including unknown ones, is read
        // with the ECC layout.
        if (signAlg == 0) { // rsa
            //取长度
            checkRange(pubKeyBlob, 0, 4);
            byte[] bitLentmp = new byte[4];
            System.arraycopy(pubKeyBlob, 0, bitLentmp, 0, 4);
            // ByteBuffer reads big-endian by default, which matches the %08x prefix that
            // pubKeyBlobToBase64 writes.
            int value = ByteBuffer.wrap(bitLentmp).getInt();
            long bitLenLong = value;

            //取模
            int offset = (int) bitLenLong / 8;
            // The cast applies to bitLenLong before the division, so 2048 bits gives a 256-byte
            // modulus at offset 4 and an exponent at bytes 260 to 263; a negative or oversized
            // length makes checkRange throw, and bytes after the exponent are ignored.
            checkRange(pubKeyBlob, 4, offset);
            byte[] modulus = new byte[offset];
            System.arraycopy(pubKeyBlob, 4, modulus, 0, offset);
            checkRange(pubKeyBlob, 4 + offset, 4);
            // The exponent is always read as exactly 4 bytes, so a blob from pubKeyBlobToBase64
            // decodes to the same fields only when its stored exponent array was 4 bytes long.
            byte[] pubExp = new byte[4];
            //取公钥
            System.arraycopy(pubKeyBlob, 4 + offset, pubExp, 0, 4);
            RSAPUBLICKEYBOLB rsapublickeybolb = new RSAPUBLICKEYBOLB();
            rsapublickeybolb.setBitLen(bitLenLong);
            rsapublickeybolb.setModulus(modulus);
            rsapublickeybolb.setPublicExponent(pubExp);
            return rsapublickeybolb;
        } else { // ecc
            //取长度
            checkRange(pubKeyBlob, 0, 4);
            byte[] bitLentmp = new byte[4];
            System.arraycopy(pubKeyBlob, 0, bitLentmp, 0, 4);
            int value = ByteBuffer.wrap(bitLentmp).getInt();
            int bitLentemp = value;
            //取公钥
            int offset = bitLentemp / 8;
            // Both ECC coordinates are bitLen/8 bytes long: 256 bits puts x at bytes 4 to 35 and y
            // at 36 to 67, so at least 68 bytes are required.
            checkRange(pubKeyBlob, 4, offset);
            byte[] x = new byte[offset];
            System.arraycopy(pubKeyBlob, 4, x, 0, offset);
            checkRange(pubKeyBlob, 4 + offset, offset);
            byte[] y = new byte[offset];
            System.arraycopy(pubKeyBlob, offset + 4, y, 0, offset);
            ECCPUBLICKEYBLOB eccPublicKeyBlob = new ECCPUBLICKEYBLOB(bitLentemp, x, y);
            return eccPublicKeyBlob;
        }
    }

    /**
     * ecc签名值信息
     */
    public static String eccSignatureBlobToBase64(PECCSIGNATUREBLOB signatureBlob) {
        byte[] r = signatureBlob.getR();
        byte[] s = signatureBlob.getS();

        // r and s are written back to back with no length prefix, so base64ToEccSignatureBlob can
        // only separate them again when both have the same length.
        String hexStr = StringUtil.ByteHexToStringHex(r) + StringUtil.ByteHexToStringHex(s);
        return Base64.encodeToString(StringUtil.hex2byte(hexStr), Base64.DEFAULT);
    }

    /**
     * ecc签名值
     */
    public static PECCSIGNATUREBLOB base64ToEccSignatureBlob(String base64) {
        byte[] signatureBlob = Base64.decode(base64, Base64.DEFAULT);

        // The split uses integer division: 64 bytes give r as bytes 0 to 31 and s as bytes 32 to
        // 63, 65 bytes drop the last byte, and empty input yields two empty arrays. Both copies
        // stay inside the array, so no checkRange is needed.
        byte[] r = new byte[signatureBlob.length / 2];
        System.arraycopy(signatureBlob, 0, r, 0, signatureBlob.length / 2);
        byte[] s = new byte[signatureBlob.length / 2];
        System.arraycopy(signatureBlob, signatureBlob.length / 2, s, 0, signatureBlob.length / 2);

        PECCSIGNATUREBLOB peccsignatureblob = new PECCSIGNATUREBLOB();
        peccsignatureblob.setR(r);
        peccsignatureblob.setS(s);
        return peccsignatureblob;
    }

    /**
     * ecc加密数据
     */
    public static String eccCipherBlobToBase64(ECCCIPHERBLOB eccCipherBlob) {
        long cipherLen = eccCipherBlob.getCipherLen();
        byte[] x = eccCipherBlob.getXCoordinate();
        byte[] y = eccCipherBlob.getYCoordinate();
        byte[] hash = eccCipherBlob.getHASH();
        byte[] cipher = eccCipherBlob.getCipher();

        // This order matches the cipher section that getENVELOPEDKEYBLOB parses: x, y, hash, a
        // 4-byte big-endian cipherLen, then the cipher. cipherLen is written as stored, even if it
        // differs from the cipher array's length.
        String chiperTextHex = StringUtil.ByteHexToStringHex(x) + StringUtil.ByteHexToStringHex(y)
                + StringUtil.ByteHexToStringHex(hash) + String.format("%08x", cipherLen)
                + StringUtil.ByteHexToStringHex(cipher);
        return Base64.encodeToString(StringUtil.hex2byte(chiperTextHex), Base64.DEFAULT);
    }

    /**
     * 导入包密钥结构
     */
    public static PENVELOPEDKEYBLOB getENVELOPEDKEYBLOB(String cmsEnvelopData) {
        // Null or empty input returns null instead of throwing; other malformed input throws
        // IllegalArgumentException from Base64.decode or from checkRange.
        if (TextUtils.isEmpty(cmsEnvelopData)) {
            return null;
        }
        // takeIndex is the read cursor, and each field moves it forward by exactly the bytes it
        // consumed, so every later offset depends on the lengths declared earlier.
        int takeIndex = 0;
        byte[] bytes = Base64.decode(cmsEnvelopData, Base64.DEFAULT);
        long version = 0;
        long symmAlgId = 0;
        long eccIdentify = 0;
        //取version
        checkRange(bytes, 0, 12);
        byte[] tmp = new byte[4];
        System.arraycopy(bytes, 0, tmp, 0, 4);
        int value = ByteBuffer.wrap(tmp).getInt();
        version = value;
        takeIndex += 4;
        //取symmAlgId
        byte[] tmp1 = new byte[4];
        System.arraycopy(bytes, 4, tmp1, 0, 4);
        int value1 = ByteBuffer.wrap(tmp1).getInt();
        symmAlgId = value1;
        takeIndex += 4;
        byte[] tmp2 = new byte[4];
        //取eccIdentify
        System.arraycopy(bytes, 8, tmp2, 0, 4);
        int value2 = ByteBuffer.wrap(tmp2).getInt();
        eccIdentify = value2;
        takeIndex += 4;
        //取Key长度
        checkRange(bytes, takeIndex, 4);
        byte[] tmp3 = new byte[4];
        System.arraycopy(bytes, takeIndex, tmp3, 0, 4);
        int value3 = ByteBuffer.wrap(tmp3).getInt();
        long lenKey = value3;
        //取Key
        checkRange(bytes, takeIndex + 4, (int) lenKey);
        byte[] key = new byte[(int) lenKey];
        System.arraycopy(bytes, takeIndex + 4, key, 0, (int) lenKey);
        takeIndex += 4 + key.length;
        //取回话密钥公钥长度
        checkRange(bytes, takeIndex, 4);
        byte[] tmp4 = new byte[4];
        System.arraycopy(bytes, takeIndex, tmp4, 0, 4);
        int value4 = ByteBuffer.wrap(tmp4).getInt();
        long bitLen = value4;
        takeIndex += 4;
        //取XCoordinate
        int offset = (int) eccIdentify / 8;
        checkRange(bytes, takeIndex, offset);
        byte[] xCoordinate = new byte[offset];
        System.arraycopy(bytes, takeIndex, xCoordinate, 0, offset);
        takeIndex += xCoordinate.length;
        //取YCoordinate
        checkRange(bytes, takeIndex, offset);
        byte[] yCoordinate = new byte[offset];
        System.arraycopy(bytes, takeIndex, yCoordinate, 0, offset);
        takeIndex += yCoordinate.length;
        //取XCoordinate
        offset = (int) bitLen / 8;
        checkRange(bytes, takeIndex, offset);
        byte[] xCoordinateKey = new byte[offset];
        System.arraycopy(bytes, takeIndex, xCoordinateKey, 0, offset);
        takeIndex += xCoordinateKey.length;
        //取YCoordinate
        checkRange(bytes, takeIndex, offset);
        byte[] yCoordinateKey = new byte[offset];
        System.arraycopy(bytes, takeIndex, yCoordinateKey, 0, offset);
        takeIndex += yCoordinateKey.length;
        //取HASH
        checkRange(bytes, takeIndex, 32);
        byte[] HASH = new byte[32];
        System.arraycopy(bytes, takeIndex, HASH, 0, 32);
        takeIndex += 32;
        //取Cipher长度
        checkRange(bytes, takeIndex, 4);
        byte[] tmp5 = new byte[4];
        System.arraycopy(bytes, takeIndex, tmp5, 0, 4);
        int value5 = ByteBuffer.wrap(tmp5).getInt();
        long cipherLen = value5;
        takeIndex += 4;
        //取Cipher
        checkRange(bytes, takeIndex, (int) cipherLen);
        // Example: eccIdentify 256, key length 32, bitLen 256 and cipherLen 16 need
        // 12+4+32+4+32+32+32+32+32+4+16 = 232 bytes; any bytes after the cipher are ignored.
        byte[] cipher = new byte[(int) cipherLen];
        System.arraycopy(bytes, takeIndex, cipher, 0, (int) cipherLen);
        // The public key blob gets bitLen as its bit length, although its coordinates were sized
        // by eccIdentify.
        ECCPUBLICKEYBLOB eccPublicKeyBlob = new ECCPUBLICKEYBLOB(bitLen, xCoordinate, yCoordinate);
        ECCCIPHERBLOB eccCipherBlob = new ECCCIPHERBLOB(xCoordinateKey, yCoordinateKey, HASH, cipherLen, cipher);
        PENVELOPEDKEYBLOB penvelopedkeyblob = new PENVELOPEDKEYBLOB(version, symmAlgId, eccIdentify, key, eccPublicKeyBlob, eccCipherBlob);
        return penvelopedkeyblob;
    }

    private static void checkRange(byte[] data, int offset, int length) {
        // Comparing length with data.length - offset instead of computing offset + length avoids
        // int overflow when a declared length is near Integer.MAX_VALUE; offset equal to
        // data.length with length 0 passes.
        if (offset < 0 || length < 0 || offset > data.length || length > data.length - offset) {
            throw new IllegalArgumentException("malformed data");
        }
    }

    public static byte[] mergerByte(byte[] data1, byte[] data2) {
        // When one side is null, the other array is returned itself rather than a copy, and two
        // nulls give null.
        if (data1 == null) {
            return data2;
        }
        if (data2 == null) {
            return data1;
        }
        byte[] realData = new byte[data1.length + data2.length];
        System.arraycopy(data1, 0, realData, 0, data1.length);
        System.arraycopy(data2, 0, realData, data1.length, data2.length);
        return realData;
    }

    /**
     * Hashes the input with whatever algorithm name the caller passes. Any exception, such as an
     * unknown algorithm name, is caught and returns null, so callers must check the result.
     */
    public static byte[] sha256(byte[] bytes, String algorithm) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.update(bytes);
            byte[] result = messageDigest.digest();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public static int getHashId(String i) {
        int hid = 0;
        // Unlisted names leave hid at 0; a null name throws NullPointerException, because a switch
        // on a String calls its hashCode.
        switch (i) {
            case "HASH_SM3":
                hid = 1;
                break;
            case "HASH_SHA1":
                hid = 2;
                break;
            case "HASH_SHA256":
                hid = 3;
                break;
        }
        return hid;
    }

    /**
     * ========================　算法标识 =========================
     * #define SGD_SM1_ECB             	0x00000101    //SM1算法ECB加密模式
     * #define SGD_SM1_CBC             	0x00000102    //SM1算法CBC加密模式
     * #define SGD_SM1_CFB             	0x00000104    //SM1算法CFB加密模式
     * #define SGD_SM1_OFB             	0x00000108    //SM1算法OFB加密模式
     * #define SGD_SM1_MAC             	0x00000110    //SM1算法MAC运算
     * <p>
     * #define SGD_SSF33_ECB           	0x00000201    //SSF33算法ECB加密模式
     * #define SGD_SSF33_CBC           	0x00000202    //SSF33算法CBC加密模式
     * #define SGD_SSF33_CFB           	0x00000204    //SSF33算法CFB加密模式
     * #define SGD_SSF33_OFB           	0x00000208    //SSF33算法OFB加密模式
     * #define SGD_SSF33_MAC           	0x00000210    //SSF33算法MAC运算
     * <p>
     * #define SGD_SM4_ECB		        0x00000401    //SM4算法ECB加密模式
     * #define SGD_SM4_CBC		        0x00000402    //SM4算法CBC加密模式
     * #define SGD_SM4_CFB		        0x00000404    //SM4算法CFB加密模式
     * #define SGD_SM4_OFB		        0x00000408    //SM4算法OFB加密模式
     * #define SGD_SM4_MAC		        0x00000410    //SM4算法MAC
     * ================================================================
     */
    public static int getSymAlgId(String i) {
        // Names not matched below leave aid at 0; a null name throws NullPointerException from the
        // string switch.
        int aid = 0x00;
        /**
         * #define SGD_SM1_ECB             	0x00000101    //SM1算法ECB加密模式
         * #define SGD_SM1_CBC             	0x00000102    //SM1算法CBC加密模式
         * #define SGD_SM1_CFB             	0x00000104    //SM1算法CFB加密模式
         * #define SGD_SM1_OFB             	0x00000108    //SM1算法OFB加密模式
         * #define SGD_SM1_MAC             	0x00000110    //SM1算法MAC运算
         */
        switch (i) {
            case "SGD_SM1_ECB":
                aid = 0x00000101;
                break;
            case "SGD_SM1_CBC":
                aid = 0x00000102;
                break;
            case "SGD_SM1_CFB":
                aid = 0x00000104;
                break;
            case "SGD_SM1_OFB":
                aid = 0x00000108;
                break;
            case "SGD_SM1_MAC":
                aid = 0x00000110;
                break;
            /**
             * #define SGD_SSF33_ECB           	0x00000201    //SSF33算法ECB加密模式
             * #define SGD_SSF33_CBC           	0x00000202    //SSF33算法CBC加密模式
             * #define SGD_SSF33_CFB           	0x00000204    //SSF33算法CFB加密模式
             * #define SGD_SSF33_OFB           	0x00000208    //SSF33算法OFB加密模式
             * #define SGD_SSF33_MAC           	0x00000210    //SSF33算法MAC运算
             */
            case "SGD_SSF33_ECB":
                aid = 0x00000201;
                break;
            case "SGD_SSF33_CBC":
                aid = 0x00000202;
                break;
            case "SGD_SSF33_CFB":
                aid = 0x00000204;
                break;
            case "SGD_SSF33_MAC":
                aid = 0x00000210;
                break;
            /**
             * #define SGD_SSF33_OFB           	0x00000208    //SSF33算法OFB加密模式
             */
            case "SGD_SSF33_OFB":
                aid = 0x00000208;
                break;
            /**
             * #define SGD_SM4_ECB		        0x00000401    //SM4算法ECB加密模式
             * #define SGD_SM4_CBC		        0x00000402    //SM4算法CBC加密模式
             * #define SGD_SM4_CFB		        0x00000404    //SM4算法CFB加密模式
             * #define SGD_SM4_OFB		        0x00000408    //SM4算法OFB加密模式
             * #define SGD_SM4_MAC		        0x00000410    //SM4算法MAC
             */
            case "SGD_SM4_ECB":
                aid = 0x00000401;
                break;
            case "SGD_SM4_CBC":
                aid = 0x00000402;
                break;
            case "SGD_SM4_CFB":
                aid = 0x00000404;
                break;
            case "SGD_SM4_OFB":
                aid = 0x00000408;
                break;
            case "SGD_SM4_MAC":
                aid = 0x00000410;
                break;
        }
        return aid;
    }
}
