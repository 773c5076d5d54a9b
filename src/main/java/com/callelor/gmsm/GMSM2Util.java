/*
 * Exposes SM2 key handling, signing and encryption as static calls, each wrapping its body so any
 * exception is rethrown through ExceptionFactory.wrapException. Overloads taking raw key bytes go
 * to SM2Utils, and those taking Bouncy Castle key parameter objects go to SM2Util. Further methods
 * convert between lightweight AsymmetricCipherKeyPair and JCA KeyPair forms and write keys as hex.
 * Others rebuild key parameters from hex or integers using the curve of a freshly generated SM2
 * key pair.
 */
package com.callelor.gmsm;

import com.callelor.gmsm.cipher.SM2Utils;
import com.callelor.gmsm.exception.ExceptionFactory;
import com.callelor.gmsm.gmhelper.BCECUtil;
import com.callelor.gmsm.gmhelper.GMBaseUtil;
import com.callelor.gmsm.gmhelper.SM2Util;

import java.math.BigInteger;
import java.security.KeyPair;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.util.encoders.Hex;

public class GMSM2Util extends GMBaseUtil {
    public static AsymmetricCipherKeyPair generateKeyPairParameter() {
        try {
            return SM2Util.generateKeyPairParameter();
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

    /**
     * Rebuilds the curve as a JCA ECParameterSpec from the public key's domain parameters so both
     * JCA keys carry it; a pair whose halves are not EC parameters fails the casts, and the
     * ClassCastException is wrapped.
     */
    public static KeyPair convertParametersToKeyPair(AsymmetricCipherKeyPair keyPair) {
        try {
            ECPrivateKeyParameters ecPriv = (ECPrivateKeyParameters) keyPair.getPrivate();
            ECPublicKeyParameters ecPub = (ECPublicKeyParameters) keyPair.getPublic();
            org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey publicKey;
            org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey privateKey;
            ECDomainParameters dp = ecPub.getParameters();
            ECParameterSpec ecSpec = new ECParameterSpec(dp.getCurve(), dp.getG(), dp.getN(), dp.getH());
            publicKey = new BCECPublicKey("EC", ecPub, ecSpec, BouncyCastleProvider.CONFIGURATION);
            privateKey = new org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey("EC", ecPriv, publicKey, ecSpec, BouncyCastleProvider.CONFIGURATION);
            return new KeyPair(publicKey, privateKey);
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

    /**
     * Reverse of convertParametersToKeyPair; the domain parameters are taken from the public key
     * alone and shared by both halves, so the private key is taken to lie on the same curve.
     */
    public static AsymmetricCipherKeyPair conventKeyPairToParamters(KeyPair keyPair) {
        try {
            AsymmetricCipherKeyPair keyParameters;
            ECPrivateKeyParameters ecPriv = null;
            ECPublicKeyParameters ecPub = null;
            BCECPrivateKey privateKey;
            BCECPublicKey publicKey;
            privateKey = (BCECPrivateKey) keyPair.getPrivate();
            publicKey = (BCECPublicKey) keyPair.getPublic();
            org.bouncycastle.jce.spec.ECParameterSpec ecSpec = publicKey.getParameters();
            ECDomainParameters dp = new ECDomainParameters(ecSpec.getCurve(), ecSpec.getG(), ecSpec.getN(), ecSpec.getH());
            ecPub = new ECPublicKeyParameters(publicKey.getQ(), dp);
            ecPriv = new ECPrivateKeyParameters(privateKey.getD(), dp);
            keyParameters = new AsymmetricCipherKeyPair(ecPub, ecPriv);
            return keyParameters;
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

    public static String encodePrivateKeyHex(ECPrivateKeyParameters ecPrivateKeyParameters) {
        try {
            // BigInteger.toByteArray gives the minimal two's-complement form, so the hex length
            // varies: a 32-byte scalar with its top bit set gains a leading 00 byte (66 hex
            // characters), and one with leading zero bytes comes out shorter.
            return new String(Hex.encode(ecPrivateKeyParameters.getD().toByteArray()));
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

    public static String encodePublicKeyHex(ECPublicKeyParameters ecPublicKeyParameters) {
        try {
            // getEncoded(false) yields the uncompressed point, one prefix byte followed by X and
            // Y; on a 256-bit curve such as SM2's that is 65 bytes or 130 hex characters, the
            // layout createECPublicKeyParameters(String) parses.
            return new String(Hex.encode(ecPublicKeyParameters.getQ().getEncoded(false)));
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

    public static String encodePublicKeyXCodeHex(ECPublicKeyParameters ecPublicKeyParameters) {
        try {
            // Writes the coordinate's fixed-width field encoding; this and the Y variant feed
            // createECPublicKeyParameters(String, String).
            return new String(Hex.encode(ecPublicKeyParameters.getQ().getXCoord().getEncoded()));
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

    public static String encodePublicKeyYCodeHex(ECPublicKeyParameters ecPublicKeyParameters) {
        try {
            return new String(Hex.encode(ecPublicKeyParameters.getQ().getYCoord().getEncoded()));
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

    public static ECPrivateKeyParameters createECPrivateKeyParameters(String dHex) {
        try {
            // Signum 1 makes the bytes read as a positive number, so both a leading 00 from
            // encodePrivateKeyHex and a high first byte decode to the same scalar.
            BigInteger d = new BigInteger(1, Hex.decode(dHex));
            return createECPrivateKeyParameters(d);
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

    public static ECPrivateKeyParameters createECPrivateKeyParameters(BigInteger d) {
        try {
            // A whole key pair is generated only to borrow its domain parameters; the generated
            // private key is discarded, so every call pays for one key generation.
            AsymmetricCipherKeyPair afterConvKeyPair = SM2Util.generateKeyPairParameter();
            ECPrivateKeyParameters ecPrivateKeyParameters = (ECPrivateKeyParameters)afterConvKeyPair.getPrivate();
            ECDomainParameters domainParameters = ecPrivateKeyParameters.getParameters();
            return BCECUtil.createECPrivateKeyParameters(d, domainParameters);
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

    public static ECPublicKeyParameters createECPublicKeyParameters(String publicKeyHex) {
        try {
            // Skips the first two hex characters (the point prefix byte), takes the next 64 as X
            // and the rest as Y; a 130-character uncompressed key gives 64 characters each.
            // Shorter input throws from substring and is wrapped.
            BigInteger x = new BigInteger(1, Hex.decode(publicKeyHex.substring(2,66)));
            BigInteger y = new BigInteger(1, Hex.decode(publicKeyHex.substring(66)));
            return createECPublicKeyParameters(x,y);
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

    public static ECPublicKeyParameters createECPublicKeyParameters(String xHex, String yHex) {
        try {
            BigInteger x = new BigInteger(1, Hex.decode(xHex));
            BigInteger y = new BigInteger(1, Hex.decode(yHex));
            return createECPublicKeyParameters(x,y);
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

    public static ECPublicKeyParameters createECPublicKeyParameters(BigInteger x, BigInteger y) {
        try {
            // Same domain-parameter borrowing as the private-key overload; BCECUtil builds the
            // point from x and y on that curve.
            AsymmetricCipherKeyPair afterConvKeyPair = SM2Util.generateKeyPairParameter();
            ECPublicKeyParameters ecPublicKeyParameters = (ECPublicKeyParameters)afterConvKeyPair.getPublic();
            ECDomainParameters domainParameters = ecPublicKeyParameters.getParameters();
            return BCECUtil.createECPublicKeyParameters(x, y, domainParameters.getCurve(), domainParameters);
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

    public static byte[] sign(byte[] privKeyHex, byte[] srcData) {
        try {
            // The raw-byte overloads pass the same fixed 16-byte user ID to SM2Utils, so a
            // signature made here must be checked with that same ID, as the matching verifySign
            // below does.
            return SM2Utils.sign(Hex.decode("31323334353637383132333435363738"), privKeyHex, srcData);
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

    public static boolean verifySign(byte[] pubKeyHex, byte[] srcData, byte[] signHex) {
        try {
            return SM2Utils.verifySign(Hex.decode("31323334353637383132333435363738"), pubKeyHex, srcData, signHex);
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

    public static byte[] sign(ECPrivateKeyParameters ecPrivateKeyParameters , byte[] srcData) {
        try {
            // Key-object overloads go straight to SM2Util with no user ID argument supplied here.
            return SM2Util.sign(ecPrivateKeyParameters, srcData);
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

    public static boolean verifySign(ECPublicKeyParameters ecPublicKeyParameters, byte[] srcData, byte[] sign) {
        try {
            return SM2Util.verify(ecPublicKeyParameters, srcData, sign);
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

    public static byte[] encrypt(byte[] pubKeyHex, byte[] srcData) {
        try {
            // EnvelopeUtil uses this to wrap the SM4 key for the receiver; decrypt(byte[], byte[])
            // with the matching private key reverses it.
            return SM2Utils.encrypt(pubKeyHex, srcData);
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

    public static byte[] decrypt(byte[] privKeyHex, byte[] c) {
        try {
            return SM2Utils.decrypt(privKeyHex, c);
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

    public static byte[] encrypt(ECPublicKeyParameters ecPublicKeyParameters, byte[] srcData) {
        try {
            return SM2Util.encrypt(ecPublicKeyParameters, srcData);
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

    public static byte[] decrypt(ECPrivateKeyParameters ecPrivateKeyParameters, byte[] cipherText) {
        try {
            return SM2Util.decrypt(ecPrivateKeyParameters, cipherText);
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }
}
