/*
 * Holds the error texts as constants, and each text begins with its own code, so a PKIException
 * built from the text alone still shows the code in its message. The codes fall in groups by
 * hundreds: 00xx for Edwards-curve keys, 01xx for signing, 02xx for OTP and 03xx for the soft
 * engine.
 */
package cn.com.talvevo.ida.exception;

/**
 * Error texts of the toolkit's 3.0 classes (key parsers, MOF PKCS#7, OTP, soft engine), passed as the
 * first argument of a PKIException.
 */
public final class PKI30ExceptionMessage {

    public static final String PK30E0001 = "PK30E0001 the key is not an Edwards-curve key";
    public static final String PK30E0002 = "PK30E0002 the key data has no algorithm identifier";
    public static final String PK30E0003 = "PK30E0003 unknown Edwards-curve algorithm";

    /**
     * 01xx covers the inputs a signature needs that are missing or unsupported: a session, the
     * signer parameter, a mechanism, the signer certificate, the source data and the signed data.
     */
    public static final String PK30E0100 = "PK30E0100 no session";
    public static final String PK30E0101 = "PK30E0101 no signer parameter";
    public static final String PK30E0102 = "PK30E0102 unsupported signature mechanism";
    public static final String PK30E0103 = "PK30E0103 no signer certificate";
    public static final String PK30E0104 = "PK30E0104 no source data";
    public static final String PK30E0105 = "PK30E0105 no signed data";

    public static final String PK30E0200 = "PK30E0200 the OTP key is shorter than 16 bytes";
    public static final String PK30E0201 = "PK30E0201 no OTP hash value";
    public static final String PK30E0202 = "PK30E0202 the OTP hash value is not 16 or 32 bytes";
    public static final String PK30E0203 = "PK30E0203 the OTP cipher failed";
    public static final String PK30E0204 = "PK30E0204 the OTP extension is shorter than 4 bytes";
    public static final String PK30E0205 = "PK30E0205 the OTP counter is negative";

    public static final String PK30E0300 = "PK30E0300 the hash to sign or verify is not 32 bytes";

    private PKI30ExceptionMessage() {
    }
}
