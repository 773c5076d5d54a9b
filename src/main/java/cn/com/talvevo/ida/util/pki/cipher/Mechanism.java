package cn.com.talvevo.ida.util.pki.cipher;

import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;

/**
 * An algorithm as the toolkit names it ("SM3", "SHA256withRSAEncryption", "SM3withSM2Encryption",
 * "ECDSA_secp256r1_der", "SM4_CBC", "RSA/ECB/PKCS1PADDING", "Random", ...) with its parameter
 * (CBCParam, PBEParam, a JKey for the SM2 Z value, ...) and the SM2 options (user ID, Z on/off,
 * sign a given hash), the padding switch of SM4, and the name the JCA provider knows it by.
 */
public class Mechanism implements Cloneable {

    private static final Set<String> DIGESTS = new HashSet<String>(Arrays.asList(
            "MD2", "MD5", "SHA1", "SHA-1", "SHA224", "SHA-224", "SHA256", "SHA-256", "SHA384", "SHA-384",
            "SHA512", "SHA-512", "SM3", "SM3_RAW"));

    private static final Set<String> KEY_PAIRS = new HashSet<String>(Arrays.asList(
            "RSA", "DSA", "ECDSA", "EC", "ECIES", "SM2", "ED25519", "ED448", "X25519", "X448"));

    /** Digest name (upper case, no hyphen) to its algorithm OID. */
    private static final Map<String, String> DIGEST_OIDS = new HashMap<String, String>();

    static {
        DIGEST_OIDS.put("MD2", "1.2.840.113549.2.2");
        DIGEST_OIDS.put("MD5", "1.2.840.113549.2.5");
        DIGEST_OIDS.put("SHA1", "1.3.14.3.2.26");
        DIGEST_OIDS.put("SHA224", "2.16.840.1.101.3.4.2.4");
        DIGEST_OIDS.put("SHA256", "2.16.840.1.101.3.4.2.1");
        DIGEST_OIDS.put("SHA384", "2.16.840.1.101.3.4.2.2");
        DIGEST_OIDS.put("SHA512", "2.16.840.1.101.3.4.2.3");
        DIGEST_OIDS.put("SM3", "1.2.156.10197.1.401");
    }

    private String mechanismType;
    private Object param;
    private byte[] userId = "1234567812345678".getBytes();
    private boolean smSignWithZ = true;
    private boolean verifyHash;
    private boolean pad = true;
    private boolean enableHashSign;

    public Mechanism(String mechanismType) {
        this.mechanismType = mechanismType;
    }

    public Mechanism(String mechanismType, Object param) {
        this.mechanismType = mechanismType;
        this.param = param;
    }

    public String getMechanismType() {
        return mechanismType;
    }

    public Object getParam() {
        return param;
    }

    public void setParam(Object param) {
        this.param = param;
    }

    /** SM2 user ID for the Z value; "1234567812345678" unless set. */
    public byte[] getUserId() {
        return userId;
    }

    public void setUserId(byte[] userId) {
        this.userId = userId;
    }

    /** Whether an SM2 signature hashes Z || M (the standard) or M alone. */
    public boolean isSmSignWithZ() {
        return smSignWithZ;
    }

    public void setSmSignWithZ(boolean smSignWithZ) {
        this.smSignWithZ = smSignWithZ;
    }

    /**
     * For SM2 signatures: the data given is already the 32-byte hash. For SM2 decryption: check
     * C3 against the plain text.
     */
    public boolean isVerifyHash() {
        return verifyHash;
    }

    public void setVerifyHash(boolean verifyHash) {
        this.verifyHash = verifyHash;
    }

    /** PKCS#7 padding for the soft SM4 mechanisms; on unless set off. */
    public boolean isPad() {
        return pad;
    }

    public void setPad(boolean pad) {
        this.pad = pad;
    }

    /** For the RSA signature mechanisms: the data given is the hash, to be signed with PKCS#1. */
    public boolean isEnableHashSign() {
        return enableHashSign;
    }

    private String upper() {
        return mechanismType == null ? "" : mechanismType.toUpperCase(Locale.ROOT);
    }

    private boolean isFidoECDSA() {
        return upper().startsWith("ECDSA_");
    }

    /** The curve of an "ECDSA_<curve>_raw|der" mechanism. */
    private String fidoCurve() {
        String t = mechanismType.substring("ECDSA_".length());
        int u = t.lastIndexOf('_');
        return u < 0 ? t : t.substring(0, u);
    }

    public boolean isDigestabled() {
        return DIGESTS.contains(upper());
    }

    public boolean isSignabled() {
        String u = upper();
        return u.contains("WITH") && !u.startsWith("PBE") && !u.startsWith("RSA/") && !u.contains("PADDING")
                || "RSA/ECB/PKCS1PADDING".equals(u)
                || isFidoECDSA()
                || "ED25519".equals(u) || "ED448".equals(u);
    }

    public boolean isMac() {
        String u = upper();
        return u.startsWith("HMAC") || u.endsWith("CMAC") || u.endsWith("MAC") && !u.contains("/");
    }

    public boolean isGenerateKeyPairabled() {
        return KEY_PAIRS.contains(upper()) || isSpecialEC();
    }

    /** A named curve ("secp256r1", "prime256v1", "brainpoolP256r1", ...) to generate an EC key pair on. */
    public boolean isSpecialEC() {
        if (mechanismType == null || KEY_PAIRS.contains(upper())) {
            return false;
        }
        try {
            return ECNamedCurveTable.getByName(mechanismType) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The digest a signature mechanism hashes with ("SHA256" for SHA256withRSAEncryption), or null. */
    public String getSignType() {
        String u = upper();
        if (isFidoECDSA()) {
            return fidoCurve().contains("384") ? "SHA384" : "SHA256";
        }
        if (u.startsWith("SHA256WITHRSA/PSS")) {
            return "SHA256";
        }
        if (u.startsWith("SM3")) {
            return "SM3";
        }
        int w = u.indexOf("WITH");
        if (w > 0 && isSignabled()) {
            return mechanismType.substring(0, w);
        }
        return null;
    }

    /** Key length in bits of the raw-key (FIDO) signature mechanisms. */
    public int getKeyLength() {
        if (isFidoECDSA()) {
            return fidoCurve().contains("384") ? 384 : 256;
        }
        if (upper().startsWith("SM3WITHSM2")) {
            return 256;
        }
        if (upper().endsWith("_RAW") || upper().endsWith("_DER")) {
            return 2048;
        }
        return 0;
    }

    /** The name the JCA provider (BouncyCastle) knows the algorithm by; the curve for ECDSA_<curve>_*. */
    public String getNativeMechanismType() {
        String t = mechanismType;
        String u = upper();
        if (isFidoECDSA()) {
            return fidoCurve();
        }
        if (u.startsWith("SHA256WITHRSA/PSS")) {
            return "SHA256withRSAandMGF1";
        }
        if (u.endsWith("_RAW") || u.endsWith("_DER")) {
            t = t.substring(0, t.length() - 4);
            u = u.substring(0, u.length() - 4);
        }
        if (u.endsWith("WITHRSAENCRYPTION")) {
            return t.substring(0, t.length() - "Encryption".length());
        }
        if (u.endsWith("WITHSM2ENCRYPTION")) {
            return "SM3withSM2";
        }
        if ("RSA".equals(u) || "RSA/ECB/PKCS1PADDING".equals(u)) {
            return "RSA/ECB/PKCS1Padding";
        }
        if ("AES/CBC/PBOC".equals(u) || "AES/ECB/PBOC".equals(u)) {
            return t.substring(0, t.length() - 4) + "NoPadding";
        }
        if ("PBE/PKCS5".equals(u)) {
            return "PBEWithMD5AndDES";
        }
        if ("ED25519".equals(u)) {
            return "Ed25519";
        }
        if ("ED448".equals(u)) {
            return "Ed448";
        }
        return t;
    }

    /** The digest mechanism of a signature mechanism (SM3 for SM3withSM2Encryption), or null. */
    public static Mechanism signMech2DigMech(Mechanism signMech) {
        String dig = signMech == null ? null : signMech.getSignType();
        return dig == null ? null : new Mechanism(dig);
    }

    /** The OID of the digest a signature mechanism hashes with (as in a DigestInfo), or null. */
    public static DERObjectIdentifier Sign2DigOid(Mechanism signMech) {
        String dig = signMech == null ? null : signMech.getSignType();
        String oid = dig == null ? null : DIGEST_OIDS.get(dig.toUpperCase(Locale.ROOT).replace("-", ""));
        return oid == null ? null : new DERObjectIdentifier(oid);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Mechanism)) {
            return false;
        }
        String other = ((Mechanism) o).mechanismType;
        return mechanismType == null ? other == null : mechanismType.equals(other);
    }

    @Override
    public int hashCode() {
        return mechanismType == null ? 0 : mechanismType.hashCode();
    }

    @Override
    public Mechanism clone() {
        try {
            Mechanism m = (Mechanism) super.clone();
            m.userId = userId == null ? null : userId.clone();
            return m;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return mechanismType;
    }
}
