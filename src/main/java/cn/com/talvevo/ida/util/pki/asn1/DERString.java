package cn.com.talvevo.ida.util.pki.asn1;

/**
 * The character string types.
 */
public interface DERString
{
    String getString();
}
