// Stand-in for iText 7's signatures.DigestAlgorithms: names to OIDs and
// back (SM3 included), and digesting a stream.
package com.itextpdf.signatures;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DigestAlgorithms {
    private static final Map<String, String> NAME_TO_OID = new HashMap<>();
    private static final Map<String, String> OID_TO_NAME = new HashMap<>();

    static {
        add("MD5", "1.2.840.113549.2.5");
        add("SHA-1", "1.3.14.3.2.26", "SHA1", "SHA");
        add("SHA-224", "2.16.840.1.101.3.4.2.4", "SHA224");
        add("SHA-256", "2.16.840.1.101.3.4.2.1", "SHA256");
        add("SHA-384", "2.16.840.1.101.3.4.2.2", "SHA384");
        add("SHA-512", "2.16.840.1.101.3.4.2.3", "SHA512");
        add("RIPEMD160", "1.3.36.3.2.1", "RIPEMD-160");
        add("SM3", "1.2.156.10197.1.401");
    }

    private static void add(String name, String oid, String... aliases) {
        OID_TO_NAME.put(oid, name);
        NAME_TO_OID.put(name, oid);
        for (String alias : aliases) {
            NAME_TO_OID.put(alias, oid);
        }
    }

    /** The digest name for an OID; the OID itself when it is not known. */
    public static String getDigest(String oid) {
        String name = OID_TO_NAME.get(oid);
        return name == null ? oid : name;
    }

    /** The OID for a digest name (any case, with or without the dash); null when not known. */
    public static String getAllowedDigest(String name) {
        return name == null ? null : NAME_TO_OID.get(name.toUpperCase(Locale.ROOT));
    }

    public static byte[] digest(InputStream data, MessageDigest digest) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = data.read(buffer)) > 0) {
            digest.update(buffer, 0, n);
        }
        return digest.digest();
    }
}
