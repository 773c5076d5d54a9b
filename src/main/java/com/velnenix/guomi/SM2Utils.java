package com.velnenix.guomi;

import com.callelor.gmsm.GMSM3Util;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

public class SM2Utils {

    /**
     * 由用户ID和SM2公钥 (x, y) 计算 Z，再计算 E = SM3(Z || msg)
     * @return E 的十六进制串
     */
    public static String getZaMH(byte[] userId, byte[] msg, BigInteger x, BigInteger y) {
        byte[] e = GMSM3Util.MdigestHash(userId, BigIntegers.asUnsignedByteArray(32, x),
                BigIntegers.asUnsignedByteArray(32, y), msg);
        return Util.byteToHex(e);
    }
}
