/*
 * Computes SM3 digests, including the SM2 Z value and a message digest formed by hashing Z
 * followed by the data. Z is SM3 over the user ID's bit length in two bytes, the user ID, curve
 * coefficients a and b, base point G and the public point. One family of overloads takes raw bytes
 * and fixed curve constants, and the other reads all curve values from an ECPublicKeyParameters.
 * When no user ID is given, a fixed 16-byte value is used, and each call builds its own SM3Digest,
 * so calls share nothing.
 */
package com.callelor.gmsm;

import com.callelor.gmsm.gmhelper.SM3Util;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

public class GMSM3Util {

    /**
     *
     * @param source-->待摘要数据
     * @return
     */
    public static byte[] MdigestSimpleHash(byte[] source) {
        return SM3Util.hash(source);
    }

    public static byte[] MdigestHash(byte[] publicPointX, byte[] publicPointY, byte[] source) {
        // The fixed value goes into the publicKey slot of the four-argument overload, where it is
        // hashed as the user ID.
        byte[] publicKey = Hex.decode("31323334353637383132333435363738");
        return MdigestHash(publicKey, publicPointX, publicPointY, source);
    }

    public static byte[] MdigestHash(byte[] publicKey, byte[] source){
        byte[] publicPointX = null;
        byte[] publicPointY = null;
        String hexPublicKey = new String(Hex.encode(publicKey));
        // Expects the 65-byte uncompressed key: after hex-encoding, the first two characters (the
        // prefix byte) are dropped, characters 2 to 65 give X and the rest give Y, 32 bytes each.
        publicPointX = Hex.decode(hexPublicKey.substring(2, 66));
        publicPointY = Hex.decode(hexPublicKey.substring(66));
        return MdigestHash(publicPointX, publicPointY, source);
    }

    public static byte[] MdigestHash(byte[] publicKey, byte[] publicPointX, byte[] publicPointY, byte[] source) {
        byte[] zHash = MdigestzHash(publicKey, publicPointX, publicPointY);
        SM3Digest digest = new SM3Digest();
        digest.reset();
        // Z is hashed before the message, giving SM3(Z || source); changing the order changes
        // every digest.
        digest.update(zHash, 0, zHash.length);
        digest.update(source, 0, source.length);
        byte[] dgst = new byte[digest.getDigestSize()];
        digest.doFinal(dgst, 0);
        return dgst;
    }

    public static byte[] MdigestzHash(byte[] publicKey, byte[] publicPointX, byte[] publicPointY) {
        SM3Digest digest = new SM3Digest();
        digest.reset();

        addUserID(digest, publicKey);
        // SM2 推荐曲线参数 a、b
        addElement(digest, Hex.decode("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC"));
        addElement(digest, Hex.decode("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93"));

        // 基点 G 的 x、y 坐标
        addElement(digest, Hex.decode("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7"));
        addElement(digest, Hex.decode("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0"));
        // 公钥点的 x、y 坐标
        addElement(digest, publicPointX);
        addElement(digest, publicPointY);

        byte[] dgst = new byte[digest.getDigestSize()];
        digest.doFinal(dgst, 0);
        return dgst;
    }

    public static byte[] MdigestHash(ECPublicKeyParameters publicKey, byte[] source) {
        byte[] userId = Hex.decode("31323334353637383132333435363738");
        return MdigestHash(userId, publicKey, source);
    }

    public static byte[] MdigestHash(byte[] userId, ECPublicKeyParameters publicKey, byte[] source) {
        byte[] zHash = MdigestzHash(userId, publicKey);
        SM3Digest digest = new SM3Digest();
        digest.reset();
        digest.update(zHash, 0, zHash.length);
        digest.update(source, 0, source.length);
        byte[] dgst = new byte[digest.getDigestSize()];
        digest.doFinal(dgst, 0);
        return dgst;
    }

    public static byte[] MdigestzHash(ECPublicKeyParameters publicKey) {
        byte[] userId = Hex.decode("31323334353637383132333435363738");
        return MdigestzHash(userId, publicKey);
    }

    public static byte[] MdigestzHash(byte[] userId, ECPublicKeyParameters publicKey) {
        SM3Digest digest = new SM3Digest();
        digest.reset();

        ECDomainParameters para = publicKey.getParameters();
        ECPoint publicKeyQ = publicKey.getQ();
        addUserID(digest, userId);
        addFieldElement(digest, para.getCurve().getA());
        addFieldElement(digest, para.getCurve().getB());
        addFieldElement(digest, para.getG().getAffineXCoord());
        addFieldElement(digest, para.getG().getAffineYCoord());
        addFieldElement(digest, publicKeyQ.getAffineXCoord());
        addFieldElement(digest, publicKeyQ.getAffineYCoord());
        byte[] dgst = new byte[digest.getDigestSize()];
        digest.doFinal(dgst, 0);
        return dgst;
    }

    private static void addFieldElement(Digest digest, ECFieldElement v) {
        // getEncoded gives the field element as fixed-width big-endian bytes, so for the same
        // curve the layout matches the raw constants in the byte overload.
        byte[] p = v.getEncoded();
        digest.update(p, 0, p.length);
    }

    private static void addElement(Digest digest, byte[] v) {
        digest.update(v, 0, v.length);
    }

    private static void addUserID(Digest digest, byte[] userID) {
        // The ID length is written in bits as two big-endian bytes: a 16-byte ID gives 128,
        // written 0x00 0x80. Bits above 16 are dropped, so the field only holds lengths below 8192
        // bytes.
        int len = userID.length * 8;
        digest.update((byte)(len >> 8 & 0xFF));
        digest.update((byte)(len & 0xFF));
        digest.update(userID, 0, userID.length);
    }

}
