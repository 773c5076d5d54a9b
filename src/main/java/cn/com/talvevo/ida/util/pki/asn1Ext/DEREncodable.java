package cn.com.talvevo.ida.util.pki.asn1Ext;

/**
 * Anything that can give itself as a DER object.
 */
public interface DEREncodable
{
    DERObject getDERObject();
}
