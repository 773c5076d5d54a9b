/*
 * Builds BouncyCastle EC key parameters from raw numbers: a private key from the scalar d, or a
 * public key from affine coordinates x and y. The coordinates are turned into a point on the given
 * curve, and the key is bound to the given domain parameters.
 */
package com.callelor.gmsm.gmhelper;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECCurve;

public class BCECUtil {

    public static ECPrivateKeyParameters createECPrivateKeyParameters(BigInteger d, ECDomainParameters domainParameters) {
        return new ECPrivateKeyParameters(d, domainParameters);
    }

    public static ECPublicKeyParameters createECPublicKeyParameters(BigInteger x, BigInteger y, ECCurve curve,
                                                                    ECDomainParameters domainParameters) {
        return new ECPublicKeyParameters(curve.createPoint(x, y), domainParameters);
    }
}
