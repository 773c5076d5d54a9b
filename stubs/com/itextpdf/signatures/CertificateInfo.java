// Stand-in for iText 7's signatures.CertificateInfo: the subject's name
// fields of a certificate, by short name ("CN", "O", ...), read with BouncyCastle.
package com.itextpdf.signatures;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class CertificateInfo {
    public static Names getSubjectFields(X509Certificate certificate) {
        return new Names(X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()));
    }

    public static class Names {
        private final X500Name name;

        Names(X500Name name) {
            this.name = name;
        }

        /** The first value of the field, or null. */
        public String getField(String field) {
            ASN1ObjectIdentifier oid = BCStyle.INSTANCE.attrNameToOID(field);
            RDN[] rdns = name.getRDNs(oid);
            return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
        }

        @Override
        public String toString() {
            return name.toString();
        }
    }
}
