package cn.com.talvevo.ida.util.pki.cipher.softsm;

import java.math.BigInteger;

/**
 * An SM2 signature (r, s) and, after a verification, the recomputed R = (e + x1) mod n, which
 * equals r for a good signature (null when (r, s) is out of range).
 */
public class SM2Result {

    public BigInteger r;
    public BigInteger s;
    public BigInteger R;
}
