package cn.com.talvevo.ida.util.pki.asn1;

/**
 * Marks a CHOICE type: a tag put on it is always explicit.
 */
public interface ASN1Choice
{
}
