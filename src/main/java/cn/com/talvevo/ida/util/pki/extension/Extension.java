package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;

/**
 * A certificate or CRL extension: its OID, its critical flag and the DER encoding of its value
 * (the contents of extnValue).
 */
public interface Extension {

	String getOID();

	boolean getCritical();

	byte[] encode() throws PKIException;
}
