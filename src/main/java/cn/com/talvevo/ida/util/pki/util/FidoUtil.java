package cn.com.talvevo.ida.util.pki.util;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.softsm.SM2Result;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.BigIntegers;

/**
 * Key and signature layouts of the FIDO mechanisms ("…_raw" / "…_der"):
 * ECDSA and SM2 signatures raw = r || s (each the curve size), der = SEQUENCE { r, s };
 * EC public keys raw = 04 || x || y, der = X.509 SubjectPublicKeyInfo;
 * RSA public keys raw = n || e (n the key length), "simple" der = PKCS#1 RSAPublicKey,
 * standard der = SubjectPublicKeyInfo; RSA signatures are the same bytes in both forms.
 */
public class FidoUtil {

    private static boolean isRaw(Mechanism mech) {
        return mech.getMechanismType().toUpperCase().endsWith("_RAW");
    }

    private static int fieldSize(Mechanism mech) {
        int bits = mech.getKeyLength();
        return bits > 0 ? (bits + 7) / 8 : 32;
    }

    /** (r, s) in the layout of mech: r || s for "_raw" (and SM2), DER otherwise. */
    public static byte[] convertSECP(BigInteger r, BigInteger s, Mechanism mech) throws PKIException {
        if (isRaw(mech)) {
            int n = fieldSize(mech);
            return ArraysUtil.concat(BigIntegers.asUnsignedByteArray(n, r), BigIntegers.asUnsignedByteArray(n, s));
        }
        return derSignature(r, s);
    }

    /** The (r, s) of a signature in the layout of mech. */
    public static BigInteger[] deConvertSECP(byte[] signature, Mechanism mech) throws PKIException {
        if (isRaw(mech)) {
            if (signature.length % 2 != 0) {
                throw new PKIException("8126", "wrong raw signature length " + signature.length);
            }
            int n = signature.length / 2;
            return new BigInteger[] { new BigInteger(1, ArraysUtil.copyOfRange(signature, 0, n)),
                    new BigInteger(1, ArraysUtil.copyOfRange(signature, n, signature.length)) };
        }
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(signature);
            return new BigInteger[] { ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue(),
                    ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue() };
        } catch (RuntimeException e) {
            throw new PKIException("8126", "wrong DER signature", e);
        }
    }

    /** A raw SM2 signature r || s (32 bytes each). */
    public static SM2Result deConvertSM2(byte[] signature) throws PKIException {
        if (signature == null || signature.length != 64) {
            throw new PKIException("8126", "wrong raw SM2 signature length");
        }
        SM2Result result = new SM2Result();
        result.r = new BigInteger(1, ArraysUtil.copyOfRange(signature, 0, 32));
        result.s = new BigInteger(1, ArraysUtil.copyOfRange(signature, 32, 64));
        return result;
    }

    /** An RSA signature in the layout of mech (the same bytes for raw and der). */
    public static byte[] convertRSA(byte[] signature, Mechanism mech) {
        return signature;
    }

    public static byte[] deConvertRSA(byte[] signature, Mechanism mech) {
        return signature;
    }

    /** A signature in the form the native toolkit verifies: DER for EC/SM2, as is for RSA. */
    public static byte[] deConvert2JNI(byte[] signature, Mechanism mech) throws PKIException {
        String type = mech.getMechanismType().toUpperCase();
        if (isRaw(mech) && (type.startsWith("ECDSA_") || type.startsWith("SM3WITHSM2"))) {
            BigInteger[] rs = deConvertSECP(signature, mech);
            return derSignature(rs[0], rs[1]);
        }
        return signature;
    }

    /** The public key bits of a SubjectPublicKeyInfo (04 || x || y for an EC key). */
    public static JKey derKey2RawKey(JKey key) throws PKIException {
        try {
            SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(key.getKey());
            return new JKey(key.getKeyType(), spki.getPublicKeyData().getBytes());
        } catch (RuntimeException e) {
            throw new PKIException("8137", "wrong DER public key", e);
        }
    }

    /** A raw RSA key n || e (n of keyLen bits) as a SubjectPublicKeyInfo. */
    public static JKey rawKey2DerKey(JKey key, Mechanism mech, int keyLen) throws PKIException {
        return new JKey("RSA_Public", spki(rawRSA(key, keyLen)));
    }

    /** A raw RSA key n || e (n of keyLen bits) as a PKCS#1 RSAPublicKey. */
    public static JKey rawKey2SimpleDerKey(JKey key, Mechanism mech, int keyLen) throws PKIException {
        try {
            return new JKey("RSA_Public", rawRSA(key, keyLen).getEncoded(ASN1Encoding.DER));
        } catch (IOException e) {
            throw new PKIException("8137", "RSA key encoding failed", e);
        }
    }

    /** A PKCS#1 RSAPublicKey as a SubjectPublicKeyInfo. */
    public static JKey simpleDerKey2StandardDerKey4RSA(JKey key, Mechanism mech) throws PKIException {
        try {
            return new JKey("RSA_Public", spki(RSAPublicKey.getInstance(key.getKey())));
        } catch (RuntimeException e) {
            throw new PKIException("8137", "wrong RSA public key", e);
        }
    }

    private static RSAPublicKey rawRSA(JKey key, int keyLen) throws PKIException {
        byte[] raw = key.getKey();
        int n = (keyLen > 0 ? keyLen : 2048) / 8;
        if (raw == null || raw.length <= n) {
            throw new PKIException("8137", "wrong raw RSA public key length");
        }
        return new RSAPublicKey(new BigInteger(1, ArraysUtil.copyOfRange(raw, 0, n)),
                new BigInteger(1, ArraysUtil.copyOfRange(raw, n, raw.length)));
    }

    private static byte[] spki(RSAPublicKey key) throws PKIException {
        try {
            return new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                    key).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new PKIException("8137", "RSA key encoding failed", e);
        }
    }

    private static byte[] derSignature(BigInteger r, BigInteger s) throws PKIException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(r));
        v.add(new ASN1Integer(s));
        try {
            return new DERSequence(v).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new PKIException("8125", "signature encoding failed", e);
        }
    }
}
