/*
 * Computes the SM3 digest of a whole byte array in one pass; the result is always 32 bytes.
 */
package com.callelor.gmsm.gmhelper;

import org.bouncycastle.crypto.digests.SM3Digest;

public class SM3Util extends GMBaseUtil {

    public static byte[] hash(byte[] srcData) {
        SM3Digest digest = new SM3Digest();
        digest.update(srcData, 0, srcData.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return hash;
    }
}
