/*
 * Builds a certificate and a CRL and reads each back through the project's own ASN.1 x509
 * structures, comparing fields and bytes with what BouncyCastle produced or parses. The first test
 * has BouncyCastle sign an EC certificate carrying two extensions, parses its DER with
 * X509CertificateStructure, checks its fields and extensions, and requires byte-exact re-encoding.
 * The second goes the other way: it fills a V2TBSCertListGenerator, wraps the TBS list into a
 * CertificateList SEQUENCE by hand, lets BouncyCastle parse it, then reads it back with
 * CertificateList. The tests share no state.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CRLEntryHolder;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;

public class CertificateStructuresTest {

    @Test
    public void certificateReadsItsFieldsAndKeepsTheSignedBytes() throws Exception {
        // A fresh key pair each run makes the signature differ every time, so the byte checks
        // below compare against the holder's own encoding rather than fixed bytes.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(256);
        KeyPair kp = kpg.generateKeyPair();
        // Whole-second instants, since certificate time fields carry no milliseconds and getDate
        // must return a Date equal to these.
        Date from = new Date(1700000000000L);
        Date to = new Date(1900000000000L);
        // Serial 0x8001 is 32769; issuer and subject differ so getIssuer and getSubject cannot be
        // confused, and the second extension is non-critical and holds a PrintableString.
        X509CertificateHolder holder = new JcaX509v3CertificateBuilder(new X500Name("CN=Root CA,C=CN"),
                BigInteger.valueOf(0x8001), from, to, new X500Name("CN=abc,OU=Personal,C=CN"), kp.getPublic())
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature))
                .addExtension(new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.156.10260.4.1.3"), false,
                        new DERPrintableString("91360000000000000X"))
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate()));

        // Only raw DER crosses over, parsed by the project's DERObject.fromByteArray, so the
        // structure is built without BouncyCastle objects.
        X509CertificateStructure cert = X509CertificateStructure.getInstance(DERObject.fromByteArray(holder.getEncoded()));
        // getVersion reports 3 for a v3 certificate, whose encoded version field holds 2.
        assertEquals(3, cert.getVersion());
        assertEquals(BigInteger.valueOf(0x8001), cert.getSerialNumber().getValue());
        assertEquals("CN=abc,OU=Personal,C=CN", cert.getSubject().toString());
        assertEquals("CN=Root CA,C=CN", cert.getIssuer().toString());
        assertEquals(from, cert.getStartDate().getDate());
        assertEquals(to, cert.getEndDate().getDate());
        // The OID of the SHA256withECDSA signer used when building.
        assertEquals("1.2.840.10045.4.3.2", cert.getSignatureAlgorithm().getObjectId().getId());
        assertEquals(PKCSObjectIdentifiers.ecEncryption, cert.getSubjectPublicKeyInfo().getAlgorithmId().getObjectId());
        // The SubjectPublicKeyInfo re-encodes to exactly the bytes the JDK key reports.
        assertArrayEquals(kp.getPublic().getEncoded(), cert.getSubjectPublicKeyInfo().getDEREncoded());

        X509Extensions exts = cert.getTBSCertificate().getExtensions();
        assertTrue(exts.getExtension(X509Extensions.KeyUsage).isCritical());
        // The extension value is an OCTET STRING holding the DER of the PrintableString, so it is
        // parsed a second time and cast to DERString to get the text.
        X509Extension ic = exts.getExtension(X509Extensions.JIT_ICRegistrationNumber);
        assertEquals("91360000000000000X",
                ((cn.com.talvevo.ida.util.pki.asn1.DERString) DERObject.fromByteArray(ic.getValue().getOctets())).getString());
        // An extension that is not present gives null rather than an exception.
        assertNull(exts.getExtension(X509Extensions.SubjectAlternativeName));

        // the TBS and the whole certificate encode back to the bytes that were signed
        assertArrayEquals(holder.toASN1Structure().getTBSCertificate().getEncoded("DER"),
                cert.getTBSCertificate().getDEREncoded());
        assertArrayEquals(holder.getEncoded(), cert.getDEREncoded());
    }

    @Test
    public void generatedCrlListsEntriesWithReasonsAndReadsBack() throws Exception {
        // Signature, issuer and update times are set first; generateTBSCertList then assembles the
        // TBS structure from them and the entries added.
        V2TBSCertListGenerator gen = new V2TBSCertListGenerator();
        gen.setSignature(new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, null));
        gen.setIssuer(new X509Name("CN=Root CA,C=CN"));
        Date now = new Date(1700000000000L);
        gen.setThisUpdate(new Time(now));
        // nextUpdate is one day (86,400,000 ms) after thisUpdate.
        gen.setNextUpdate(new Time(new Date(now.getTime() + 86400000L)));
        // The third argument is the reason: 0 yields an entry BouncyCastle sees with no
        // extensions, 1 yields a reasonCode extension of value 1, as asserted below.
        gen.addCRLEntry(new DERInteger(BigInteger.valueOf(11)), new Time(now), 0);
        gen.addCRLEntry(new DERInteger(BigInteger.valueOf(12)), new Time(now), 1);
        TBSCertList tbs = gen.generateTBSCertList();

        // The outer SEQUENCE is TBS, algorithm, signature bits; nothing here verifies the CRL, so
        // four fixed bytes fill the signature.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbs);
        v.add(new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, null));
        v.add(new DERBitString(new byte[] { 1, 2, 3, 4 }));
        byte[] crl = new DERSequence(v).getDEREncoded();

        // BouncyCastle must accept the project's encoding, a cross-check that the DER is well
        // formed.
        X509CRLHolder bc = new X509CRLHolder(crl);
        assertEquals(new X500Name("CN=Root CA,C=CN"), bc.getIssuer());
        X509CRLEntryHolder plain = bc.getRevokedCertificate(BigInteger.valueOf(11));
        X509CRLEntryHolder compromised = bc.getRevokedCertificate(BigInteger.valueOf(12));
        assertNull(plain.getExtensions());
        assertEquals(ASN1Enumerated.getInstance(compromised.getExtension(Extension.reasonCode).getParsedValue()).intValueExact(), 1);

        CertificateList read = CertificateList.getInstance((ASN1Sequence) DERObject.fromByteArray(crl));
        // The v2 generator yields version 2.
        assertEquals(2, read.getVersion());
        assertEquals("CN=Root CA,C=CN", read.getIssuer().toString());
        assertEquals(now, read.getThisUpdate().getDate());
        TBSCertList.CRLEntry[] entries = read.getRevokedCertificates();
        // Entries keep the order they were added in, so serial 12 is second.
        assertEquals(2, entries.length);
        assertEquals(BigInteger.valueOf(12), entries[1].getUserCertificate().getValue());
        // Re-encoding the parsed list reproduces the input bytes exactly.
        assertArrayEquals(crl, read.getDEREncoded());
    }
}
