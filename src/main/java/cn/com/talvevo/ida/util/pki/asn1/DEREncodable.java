package cn.com.talvevo.ida.util.pki.asn1;

/**
 * Anything that can give itself as a DER object.
 */
public interface DEREncodable
{
    DERObject getDERObject();
}
