/*
 * Collects the parts of a version 2 CRL body through the setters and addCRLEntry.
 * generateTBSCertList then writes them in TBSCertList field order into a DER sequence and parses
 * that back through the TBSCertList constructor. Each entry is encoded when it is added, and
 * entries keep their insertion order. Setters may be called in any order and repeated, with the
 * last value winning. Generation may also be repeated and reflects the state at the time of the
 * call.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Enumerated;

import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERTaggedObject;

/**
 * Builds a version 2 TBSCertList. Signature, issuer and this update are required; entries with
 * a reason other than 0 (unspecified) carry a reasonCode entry extension.
 */
public class V2TBSCertListGenerator
{
    /**
     * 1 is the 0-based encoding of v2. It is always written, so the result always declares version
     * 2.
     */
    DERInteger version = new DERInteger(1);
    AlgorithmIdentifier signature;
    X509Name issuer;
    Time thisUpdate, nextUpdate = null;
    X509Extensions extensions = null;
    private Vector crlentries = null;

    public V2TBSCertListGenerator()
    {
    }

    public void setSignature(AlgorithmIdentifier signature)
    {
        this.signature = signature;
    }

    public void setIssuer(X509Name issuer)
    {
        this.issuer = issuer;
    }

    public void setThisUpdate(Time thisUpdate)
    {
        this.thisUpdate = thisUpdate;
    }

    public void setNextUpdate(Time nextUpdate)
    {
        this.nextUpdate = nextUpdate;
    }

    public void addCRLEntry(DERInteger userCertificate, Time revocationDate, int reason)
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(userCertificate);
        v.add(revocationDate);
        // Reason 0 adds nothing, which leaves a two-element entry. Any other reason becomes a
        // non-critical reasonCode extension, which makes the entry three elements long.
        if (reason != 0)
        {
            byte[] reasonCode;
            try
            {
                // The extension value is the DER encoding of the ENUMERATED. X509Extension holds
                // it inside an OCTET STRING.
                reasonCode = new ASN1Enumerated(reason).getEncoded("DER");
            }
            catch (IOException e)
            {
                throw new IllegalArgumentException("error encoding reason: " + e);
            }
            Hashtable ext = new Hashtable();
            ext.put(X509Extensions.ReasonCode, new X509Extension(false, new DEROctetString(reasonCode)));
            v.add(new X509Extensions(ext));
        }
        // The vector is created lazily. Null means no entry was ever added, and the revoked list
        // is then left out rather than written empty.
        if (crlentries == null)
        {
            crlentries = new Vector();
        }
        crlentries.addElement(new DERSequence(v));
    }

    public void setExtensions(X509Extensions extensions)
    {
        this.extensions = extensions;
    }

    public TBSCertList generateTBSCertList()
    {
        if (signature == null || issuer == null || thisUpdate == null)
        {
            throw new IllegalStateException("Not all mandatory fields set in V2 TBSCertList generator.");
        }
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(signature);
        v.add(issuer);
        v.add(thisUpdate);
        if (nextUpdate != null)
        {
            v.add(nextUpdate);
        }
        if (crlentries != null)
        {
            ASN1EncodableVector certs = new ASN1EncodableVector();
            for (int i = 0; i != crlentries.size(); i++)
            {
                certs.add((DERSequence)crlentries.elementAt(i));
            }
            v.add(new DERSequence(certs));
        }
        if (extensions != null)
        {
            // The CRL extensions are wrapped in tag [0]. That is the only tagged element the
            // TBSCertList constructor looks for, so it recognizes them by it.
            v.add(new DERTaggedObject(0, extensions));
        }
        // Parsing the built sequence back also checks its size against the 3 to 7 elements that
        // the constructor accepts.
        return new TBSCertList(new DERSequence(v));
    }
}
