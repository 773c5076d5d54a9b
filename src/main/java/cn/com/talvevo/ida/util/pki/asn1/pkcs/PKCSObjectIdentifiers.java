/*
 * Collects object identifiers as interface fields, which the language makes public, static and
 * final, so each is created once and can be used by name. They are grouped by standard: PKCS #1
 * RSA algorithms, elliptic-curve and DSA algorithms, named curves, digests, PKCS #7 and #9 content
 * types and attributes, and the Chinese SM algorithms with their message syntax content types.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs;

import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;

/**
 * Algorithm, curve, content type and attribute identifiers of PKCS #1, #7 and #9, the
 * X9.62/SEC curves and the Chinese GM/T standards (GM/T 0006, SM2/SM3/SM4, GM/T 0010 P7).
 */
public interface PKCSObjectIdentifiers
{
    // PKCS #1
    DERObjectIdentifier rsaEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.1");
    /**
     * The RSA signature identifiers share the arc 1.2.840.113549.1.1 and differ only in their last
     * number. The list is not in numeric order: sha224WithRSAEncryption (14) comes after
     * sha512WithRSAEncryption (13). SHA-1 with RSA has two constants, this one and the OIW
     * sha1WithRSAEncryption_v1 below, with different identifier strings.
     */
    DERObjectIdentifier md2WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.2");
    DERObjectIdentifier md5WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.4");
    DERObjectIdentifier sha1WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.5");
    DERObjectIdentifier sha256WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.11");
    DERObjectIdentifier sha384WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.12");
    DERObjectIdentifier sha512WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.13");
    DERObjectIdentifier sha224WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.14");
    /** OIW sha1WithRSASignature */
    DERObjectIdentifier sha1WithRSAEncryption_v1 = new DERObjectIdentifier("1.3.14.3.2.29");

    // X9.62 / X9.57
    /** id-ecPublicKey */
    DERObjectIdentifier ecEncryption = new DERObjectIdentifier("1.2.840.10045.2.1");
    /** ecdsa-with-SHA1 */
    DERObjectIdentifier sha1WithECEncryption = new DERObjectIdentifier("1.2.840.10045.4.1");
    /** id-dsa-with-sha1 */
    DERObjectIdentifier sha1WithDSA = new DERObjectIdentifier("1.2.840.10040.4.3");

    // named curves
    DERObjectIdentifier secp192r1 = new DERObjectIdentifier("1.2.840.10045.3.1.1");
    /**
     * The named curves come from two arcs, 1.2.840.10045.3.1 and 1.3.132.0. As a result, secp256r1
     * and secp384r1 have different prefixes even though their names follow one pattern.
     */
    DERObjectIdentifier secp224r1 = new DERObjectIdentifier("1.3.132.0.33");
    DERObjectIdentifier secp256r1 = new DERObjectIdentifier("1.2.840.10045.3.1.7");
    DERObjectIdentifier secp384r1 = new DERObjectIdentifier("1.3.132.0.34");
    DERObjectIdentifier secp521r1 = new DERObjectIdentifier("1.3.132.0.35");
    DERObjectIdentifier secp256k1 = new DERObjectIdentifier("1.3.132.0.10");
    /**
     * The two brainpool curves share the arc 1.3.36.3.3.2.8.1.1 and differ in their last number, 7
     * for the 256-bit curve and 11 for the 384-bit one.
     */
    DERObjectIdentifier brainpoolP256r1 = new DERObjectIdentifier("1.3.36.3.3.2.8.1.1.7");
    DERObjectIdentifier brainpoolP384r1 = new DERObjectIdentifier("1.3.36.3.3.2.8.1.1.11");

    // digests
    DERObjectIdentifier md2 = new DERObjectIdentifier("1.2.840.113549.2.2");
    /**
     * The digests sit under three arcs. md2 and md5 are under 1.2.840.113549.2, sha1 is under
     * 1.3.14.3.2, and the SHA-2 family is under 2.16.840.1.101.3.4.2, where sha224 is numbered 4,
     * after sha512's 3.
     */
    DERObjectIdentifier md5 = new DERObjectIdentifier("1.2.840.113549.2.5");
    DERObjectIdentifier sha1 = new DERObjectIdentifier("1.3.14.3.2.26");
    DERObjectIdentifier sha256 = new DERObjectIdentifier("2.16.840.1.101.3.4.2.1");
    DERObjectIdentifier sha384 = new DERObjectIdentifier("2.16.840.1.101.3.4.2.2");
    DERObjectIdentifier sha512 = new DERObjectIdentifier("2.16.840.1.101.3.4.2.3");
    DERObjectIdentifier sha224 = new DERObjectIdentifier("2.16.840.1.101.3.4.2.4");

    // PKCS #7 and #9
    DERObjectIdentifier data = new DERObjectIdentifier("1.2.840.113549.1.7.1");
    /**
     * These attribute identifiers share 1.2.840.113549.1.9. The extension request constant is
     * spelled pkcs_9_at_ with an extra underscore, unlike the other three, so references must use
     * that exact name.
     */
    DERObjectIdentifier pkcs9_at_contentType = new DERObjectIdentifier("1.2.840.113549.1.9.3");
    DERObjectIdentifier pkcs9_at_signingTime = new DERObjectIdentifier("1.2.840.113549.1.9.5");
    DERObjectIdentifier pkcs9_at_counterSignature = new DERObjectIdentifier("1.2.840.113549.1.9.6");
    DERObjectIdentifier pkcs_9_at_extensionRequest = new DERObjectIdentifier("1.2.840.113549.1.9.14");
    /** id-ct-TSTInfo (RFC 3161) */
    DERObjectIdentifier id_ct_TSTInfo = new DERObjectIdentifier("1.2.840.113549.1.9.16.1.4");

    // GM/T 0006
    /** SM2 (the algorithm, also the curve sm2p256v1 parameter) */
    DERObjectIdentifier SM2 = new DERObjectIdentifier("1.2.156.10197.1.301");
    /** sm2-1 digital signature */
    DERObjectIdentifier SM2_SIGN = new DERObjectIdentifier("1.2.156.10197.1.301.1");
    /** sm2-2 key exchange */
    DERObjectIdentifier SM2_CHANGE = new DERObjectIdentifier("1.2.156.10197.1.301.2");
    /**
     * The SM3 digest, the SM2-with-SM3 signature and the SM1 and SM4 ciphers all sit under
     * 1.2.156.10197.1 and differ only in their last number. SM2_SIGN and SM2_CHANGE above are
     * SM2's own identifier extended by .1 and .2.
     */
    DERObjectIdentifier SM3 = new DERObjectIdentifier("1.2.156.10197.1.401");
    DERObjectIdentifier sm2_with_sm3 = new DERObjectIdentifier("1.2.156.10197.1.501");
    DERObjectIdentifier gm_SM1 = new DERObjectIdentifier("1.2.156.10197.1.102");
    DERObjectIdentifier gm_SM4 = new DERObjectIdentifier("1.2.156.10197.1.104");

    // GM/T 0010 (SM2 cryptographic message syntax)
    DERObjectIdentifier gm_PKCS7_data = new DERObjectIdentifier("1.2.156.10197.6.1.4.2.1");
    /**
     * The four GM/T 0010 content types are siblings numbered 1 to 4 under 1.2.156.10197.6.1.4.2,
     * with data as 1.
     */
    DERObjectIdentifier gm_PKCS7_signedData = new DERObjectIdentifier("1.2.156.10197.6.1.4.2.2");
    DERObjectIdentifier gm_PKCS7_envelopedData = new DERObjectIdentifier("1.2.156.10197.6.1.4.2.3");
    DERObjectIdentifier gm_PKCS7_signedAndEnvelopedData = new DERObjectIdentifier("1.2.156.10197.6.1.4.2.4");
}
