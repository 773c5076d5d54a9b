/*
 * Holds a set of extensions as an OID-to-X509Extension table plus a vector that fixes their order.
 * When built from an encoded sequence, the order is that of the encoding. When built from a table,
 * the order comes from the given OID vector or, if that is null, from the table's own enumeration.
 * toASN1Object rebuilds the sequence on every call by walking the order and looking up each OID,
 * so the two structures must hold the same OIDs. The static OIDs name standard extensions and a
 * few national ones for lookups by callers.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1OctetString;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERBoolean;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;

/**
 * Extensions ::= SEQUENCE SIZE (1..MAX) OF Extension
 * Extension ::= SEQUENCE { extnID OBJECT IDENTIFIER, critical BOOLEAN DEFAULT FALSE,
 *                          extnValue OCTET STRING }
 */
public class X509Extensions
    extends ASN1Encodable
{
    public static final DERObjectIdentifier SubjectKeyIdentifier = new DERObjectIdentifier("2.5.29.14");
    public static final DERObjectIdentifier KeyUsage = new DERObjectIdentifier("2.5.29.15");
    public static final DERObjectIdentifier PrivateKeyUsagePeriod = new DERObjectIdentifier("2.5.29.16");
    public static final DERObjectIdentifier SubjectAlternativeName = new DERObjectIdentifier("2.5.29.17");
    public static final DERObjectIdentifier IssuerAlternativeName = new DERObjectIdentifier("2.5.29.18");
    public static final DERObjectIdentifier BasicConstraints = new DERObjectIdentifier("2.5.29.19");
    public static final DERObjectIdentifier ReasonCode = new DERObjectIdentifier("2.5.29.21");
    public static final DERObjectIdentifier NameConstraints = new DERObjectIdentifier("2.5.29.30");
    public static final DERObjectIdentifier CRLDistributionPoints = new DERObjectIdentifier("2.5.29.31");
    public static final DERObjectIdentifier CertificatePolicies = new DERObjectIdentifier("2.5.29.32");
    public static final DERObjectIdentifier PolicyMappings = new DERObjectIdentifier("2.5.29.33");
    public static final DERObjectIdentifier AuthorityKeyIdentifier = new DERObjectIdentifier("2.5.29.35");
    public static final DERObjectIdentifier PolicyConstraints = new DERObjectIdentifier("2.5.29.36");
    public static final DERObjectIdentifier ExtendedKeyUsage = new DERObjectIdentifier("2.5.29.37");
    public static final DERObjectIdentifier AuthorityInfoAccess = new DERObjectIdentifier("1.3.6.1.5.5.7.1.1");
    public static final DERObjectIdentifier SubjectInformationAccess = new DERObjectIdentifier("1.3.6.1.5.5.7.1.11");

    // Chinese certificate extensions of GB/T 20518 (1.2.156.10260.4.1.x)
    /** personal identity code */
    public static final DERObjectIdentifier JIT_IdentifyCode = new DERObjectIdentifier("1.2.156.10260.4.1.1");
    /** personal social insurance number */
    public static final DERObjectIdentifier JIT_InsuranceNumber = new DERObjectIdentifier("1.2.156.10260.4.1.2");
    /** enterprise business (IC) registration number */
    public static final DERObjectIdentifier JIT_ICRegistrationNumber = new DERObjectIdentifier("1.2.156.10260.4.1.3");
    /** enterprise organization code */
    public static final DERObjectIdentifier JIT_OrganizationCode = new DERObjectIdentifier("1.2.156.10260.4.1.4");
    /** enterprise taxation number */
    public static final DERObjectIdentifier JIT_TaxationNumber = new DERObjectIdentifier("1.2.156.10260.4.1.5");

    private Hashtable extensions = new Hashtable();
    /**
     * OIDs in output order. A Hashtable keeps no order of its own.
     */
    private Vector ordering = new Vector();

    public static X509Extensions getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        return getInstance(ASN1Sequence.getInstance(obj, explicit));
    }

    /**
     * Extensions, their sequence, or the sequence inside a tag (the [3] of a certificate, the
     * [0] of a CRL).
     */
    public static X509Extensions getInstance(Object obj)
    {
        if (obj == null || obj instanceof X509Extensions)
        {
            return (X509Extensions)obj;
        }
        if (obj instanceof ASN1Sequence)
        {
            return new X509Extensions((ASN1Sequence)obj);
        }
        if (obj instanceof ASN1TaggedObject)
        {
            // The tag is stripped by taking its content, and the result is dispatched again; that
            // content must be a sequence.
            return getInstance(((ASN1TaggedObject)obj).getObject());
        }
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public X509Extensions(ASN1Sequence seq)
    {
        Enumeration e = seq.getObjects();
        while (e.hasMoreElements())
        {
            ASN1Sequence s = ASN1Sequence.getInstance(e.nextElement());
            DERObjectIdentifier oid = DERObjectIdentifier.getInstance(s.getObjectAt(0));
            // Three elements carry an explicit critical flag. Two elements mean the flag was left
            // out, which defaults to false.
            if (s.size() == 3)
            {
                extensions.put(oid, new X509Extension(DERBoolean.getInstance(s.getObjectAt(1)),
                    ASN1OctetString.getInstance(s.getObjectAt(2))));
            }
            else if (s.size() == 2)
            {
                extensions.put(oid, new X509Extension(false, ASN1OctetString.getInstance(s.getObjectAt(1))));
            }
            else
            {
                throw new IllegalArgumentException("Bad sequence size: " + s.size());
            }
            ordering.addElement(oid);
        }
    }

    /**
     * OID to X509Extension; written in the table's enumeration order.
     */
    public X509Extensions(Hashtable extensions)
    {
        this(null, extensions);
    }

    /**
     * Written in the order of the OIDs given, or the table's order if that is null.
     */
    public X509Extensions(Vector ordering, Hashtable extensions)
    {
        // The order is fixed first, and the table is then filled by walking it. OIDs that are in
        // the table but not in the given vector are dropped. An OID in the vector but missing from
        // the table makes Hashtable.put throw NullPointerException on the null value.
        Enumeration e = (ordering == null) ? extensions.keys() : ordering.elements();
        while (e.hasMoreElements())
        {
            this.ordering.addElement(DERObjectIdentifier.getInstance(e.nextElement()));
        }
        for (Enumeration k = this.ordering.elements(); k.hasMoreElements();)
        {
            DERObjectIdentifier oid = (DERObjectIdentifier)k.nextElement();
            this.extensions.put(oid, extensions.get(oid));
        }
    }

    public Enumeration oids()
    {
        return ordering.elements();
    }

    /**
     * The extension of that OID, or null.
     */
    public X509Extension getExtension(DERObjectIdentifier oid)
    {
        return (X509Extension)extensions.get(oid);
    }

    public DERObject toASN1Object()
    {
        ASN1EncodableVector vec = new ASN1EncodableVector();
        for (Enumeration e = ordering.elements(); e.hasMoreElements();)
        {
            DERObjectIdentifier oid = (DERObjectIdentifier)e.nextElement();
            X509Extension ext = (X509Extension)extensions.get(oid);
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(oid);
            // Only a true flag is written. FALSE is the default, and DER leaves defaults out.
            if (ext.isCritical())
            {
                v.add(DERBoolean.TRUE);
            }
            v.add(ext.getValue());
            vec.add(new DERSequence(v));
        }
        // An empty order gives an empty sequence.
        return new DERSequence(vec);
    }
}
