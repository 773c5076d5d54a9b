package cn.com.talvevo.ida.util.pki.protocol.km;

import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;

/**
 * A response of the key-management (KM) protocol: an ASN.1 object that names its response type.
 */
public interface KMProtocolRespond extends DEREncodable {

	int getRespondType();
}
