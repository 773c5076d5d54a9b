package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERPrintableString;

/**
 * The value of the IC (business) registration number extension: a PrintableString.
 */
public class JITICRegistrationNumber
    extends ASN1Encodable
{
    private String number;

    public JITICRegistrationNumber(String number)
    {
        this.number = number;
    }

    public DERObject toASN1Object()
    {
        return new DERPrintableString(number);
    }
}
