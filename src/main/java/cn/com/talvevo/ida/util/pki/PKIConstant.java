package cn.com.talvevo.ida.util.pki;

import cn.com.talvevo.ida.util.pki.asn1.DERNull;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The signature algorithms the toolkit writes and reads in certificates, CRLs and requests:
 * mechanism name ⇄ algorithm identifier. RSA identifiers carry a NULL parameter, the others none.
 */
public class PKIConstant {

    private static final Map<String, String> SIGN_OIDS = new LinkedHashMap<String, String>();

    static {
        SIGN_OIDS.put("MD2withRSAEncryption", "1.2.840.113549.1.1.2");
        SIGN_OIDS.put("MD5withRSAEncryption", "1.2.840.113549.1.1.4");
        SIGN_OIDS.put("SHA1withRSAEncryption", "1.2.840.113549.1.1.5");
        SIGN_OIDS.put("SHA224withRSAEncryption", "1.2.840.113549.1.1.14");
        SIGN_OIDS.put("SHA256withRSAEncryption", "1.2.840.113549.1.1.11");
        SIGN_OIDS.put("SHA384withRSAEncryption", "1.2.840.113549.1.1.12");
        SIGN_OIDS.put("SHA512withRSAEncryption", "1.2.840.113549.1.1.13");
        SIGN_OIDS.put("SHA1withDSA", "1.2.840.10040.4.3");
        SIGN_OIDS.put("SHA1withECDSA", "1.2.840.10045.4.1");
        SIGN_OIDS.put("SHA224withECDSA", "1.2.840.10045.4.3.1");
        SIGN_OIDS.put("SHA256withECDSA", "1.2.840.10045.4.3.2");
        SIGN_OIDS.put("SHA384withECDSA", "1.2.840.10045.4.3.3");
        SIGN_OIDS.put("SHA512withECDSA", "1.2.840.10045.4.3.4");
        SIGN_OIDS.put("SM3withSM2Encryption", "1.2.156.10197.1.501");
        SIGN_OIDS.put("ED25519", "1.3.101.112");
    }

    /** The signature mechanism of an algorithm identifier, or null when it is not one of the table. */
    public static Mechanism getMechanismByDERObjectIdentifier(AlgorithmIdentifier algId) {
        if (algId == null || algId.getObjectId() == null) {
            return null;
        }
        String oid = algId.getObjectId().getId();
        for (Map.Entry<String, String> e : SIGN_OIDS.entrySet()) {
            if (e.getValue().equals(oid)) {
                return new Mechanism(e.getKey());
            }
        }
        return null;
    }

    /** The algorithm identifier of a signature mechanism name, or null when it is not one of the table. */
    public static AlgorithmIdentifier getSignAlgorithmIdentifier(String signAlg) {
        String oid = signAlg == null ? null : SIGN_OIDS.get(signAlg);
        if (oid == null) {
            return null;
        }
        if (signAlg.endsWith("withRSAEncryption")) {
            return new AlgorithmIdentifier(new DERObjectIdentifier(oid), DERNull.INSTANCE);
        }
        return new AlgorithmIdentifier(new DERObjectIdentifier(oid));
    }

    private PKIConstant() {
    }
}
