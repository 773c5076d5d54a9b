package cn.com.talvevo.ida.util.pki.asn1.cfca;

import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERPrintableString;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERSet;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs10.CertificationRequestInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.SubjectPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;

/**
 * The request info of a CFCA (double certificate) request: a PKCS #10 request info whose
 * attributes are, in this order,
 * <pre>
 *   SEQUENCE { challengePassword OID (1.2.840.113549.1.9.7), password PrintableString }
 *   SEQUENCE { tempPublicKey OID (1.2.840.113549.1.9.63), OCTET STRING (DER of the TempPublicKey) }
 * </pre>
 * (values not wrapped in a SET, as CFCA reads them), followed by any attributes given.
 */
public class CFCACertificationRequestInfo
    extends CertificationRequestInfo
{
    static final DERObjectIdentifier challengePassword = new DERObjectIdentifier("1.2.840.113549.1.9.7");
    static final DERObjectIdentifier tempPublicKey = new DERObjectIdentifier("1.2.840.113549.1.9.63");

    public CFCACertificationRequestInfo(X509Name subject, SubjectPublicKeyInfo pkInfo, String password,
        CFCATempPublicKeyInfo tempKey, ASN1Set attributes)
    {
        super(subject, pkInfo, cfcaAttributes(password, tempKey, attributes));
    }

    private static ASN1Set cfcaAttributes(String password, CFCATempPublicKeyInfo tempKey, ASN1Set attributes)
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        ASN1EncodableVector pwd = new ASN1EncodableVector();
        pwd.add(challengePassword);
        pwd.add(new DERPrintableString(password));
        v.add(new DERSequence(pwd));
        ASN1EncodableVector key = new ASN1EncodableVector();
        key.add(tempPublicKey);
        key.add(new DEROctetString(tempKey));
        v.add(new DERSequence(key));
        if (attributes != null)
        {
            for (int i = 0; i < attributes.size(); i++)
            {
                v.add(attributes.getObjectAt(i));
            }
        }
        return new DERSet(v);
    }
}
