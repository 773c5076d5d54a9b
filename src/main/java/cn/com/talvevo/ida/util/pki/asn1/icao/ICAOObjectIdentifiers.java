package cn.com.talvevo.ida.util.pki.asn1.icao;

import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;

/**
 * ICAO Doc 9303 identifiers.
 */
public interface ICAOObjectIdentifiers
{
    /** the document type list extension of a document signer certificate */
    DERObjectIdentifier id_icao_documentTypeList = new DERObjectIdentifier("2.23.136.1.1.4");
}
