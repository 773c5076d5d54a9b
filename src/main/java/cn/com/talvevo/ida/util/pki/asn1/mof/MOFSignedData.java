/*
 * Models a signed structure as an ASN.1 sequence: a version, an optional implicit [0] certificate
 * set, a digest algorithm, a digest-encryption algorithm, a ServerInfo, an SM2Signature and an
 * optional explicit [2] octet string. The sequence constructor reads these from one enumeration in
 * this fixed order, each step consuming the next element. getDERObject writes them back in the
 * same order as a BERSequence.
 */
package cn.com.talvevo.ida.util.pki.asn1.mof;

import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.BERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERTaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;

import java.util.Enumeration;

public class MOFSignedData
    implements DEREncodable
{
    /**
     * Defaults to 0; the six-argument constructor keeps this default.
     */
    DERInteger version = new DERInteger(0);

    /**
     * Null when the parsed sequence had no tagged element after the version; getDERObject then
     * omits the [0] field.
     */
    ASN1Set certificates;
    AlgorithmIdentifier digestAlgorithm;
    AlgorithmIdentifier digestEncryptionAlgorithm;
    ServerInfo serverInfo;
    SM2Signature signature;
    DEROctetString extendData;

    public MOFSignedData(
        ASN1Sequence sequence)
    {
        Enumeration    e = sequence.getObjects();
        
        //
        // version
        //
        version = (DERInteger)e.nextElement();
        
        // The second element decides whether certificates are present: a tagged object is read as
        // an implicitly tagged set (hence false) and the digest algorithm follows it; otherwise
        // this element is itself the digest algorithm.
        Object obj = e.nextElement();
        if( obj instanceof ASN1TaggedObject ){
	        certificates = ASN1Set.getInstance((ASN1TaggedObject)obj, false);	
			
			digestAlgorithm = AlgorithmIdentifier.getInstance(e.nextElement());
		}else {
			certificates = null;
			digestAlgorithm = AlgorithmIdentifier.getInstance(obj);
		}
        
        digestEncryptionAlgorithm = AlgorithmIdentifier.getInstance(e.nextElement());
      	serverInfo = ServerInfo.getInstance(e.nextElement());
      	
        // A tagged element in the signature position is discarded and the element after it is read
        // as the signature; getDERObject never writes such an element.
        Object obj2 = e.nextElement();
        if( obj2 instanceof ASN1TaggedObject ){
	    	obj2 = e.nextElement();
			signature = SM2Signature.getInstance( obj2 );
        }else{
			signature = SM2Signature.getInstance( obj2 );
        }
        
        // Each remaining element must be a DERTaggedObject, or the cast throws ClassCastException;
        // tag 3 is accepted and ignored, any tag other than 2 or 3 throws
        // IllegalArgumentException, and a repeated tag 2 keeps the last value.
        while (e.hasMoreElements())
        {
            DERTaggedObject o = (DERTaggedObject)(DERObject)e.nextElement();
            switch (o.getTagNo())
            {
                case 2:
                    // Unwrapped as explicit, matching the true flag used when encoding.
                    extendData = new DEROctetString(DEROctetString.getInstance(o, true).getOctets());
                    break;
			    case 3:
			    	break;
                default:
                    throw new IllegalArgumentException("unknown tag value " + o.getTagNo());
            }
        }
    }
    
    public MOFSignedData( 
    	ASN1Set certificates,
        AlgorithmIdentifier digestAlgorithm,
        AlgorithmIdentifier digestEncryptionAlgorithm,        
        ServerInfo serverInfo,
        SM2Signature signature,
        DEROctetString extendData )
    {        
    	this.certificates = certificates;
        this.digestAlgorithm = digestAlgorithm;
        this.digestEncryptionAlgorithm = digestEncryptionAlgorithm;
        this.serverInfo = serverInfo;
        this.signature = signature;
        this.extendData = extendData;
    }
    

    public MOFSignedData(
    	DERInteger version,
    	ASN1Set certificates,
        AlgorithmIdentifier digestAlgorithm,
        AlgorithmIdentifier digestEncryptionAlgorithm,        
        ServerInfo serverInfo,
        SM2Signature signature,
        DEROctetString extendData )
    {
        this.version = version;
    	this.certificates = certificates;
        this.digestAlgorithm = digestAlgorithm;
        this.digestEncryptionAlgorithm = digestEncryptionAlgorithm;
        this.serverInfo = serverInfo;
        this.signature = signature;
        this.extendData = extendData;
    }

    /**
     * Null and existing instances are returned unchanged; input that is not an ASN1Sequence throws
     * IllegalArgumentException.
     */
    public static MOFSignedData getInstance(
        Object  o)
    {
        if (o == null || o instanceof MOFSignedData)
        {
            return (MOFSignedData)o;
        }
        if (o instanceof ASN1Sequence)
        {
            return new MOFSignedData((ASN1Sequence)o);
        }

        throw new IllegalArgumentException(
                        "unknown object in factory for MOFSignedData");
    }

    /**
     * Follows the order the sequence constructor reads. Example: with null certificates and null
     * extendData the output holds five elements: version, the two algorithms, serverInfo and
     * signature.
     */
    public DERObject getDERObject()
    {
    	ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        
		if( certificates != null ){
           v.add(new DERTaggedObject(false, 0, certificates));
   		}
        
        v.add(digestAlgorithm);
        v.add(digestEncryptionAlgorithm);
        v.add(serverInfo);
        v.add(signature);
        
        if ( extendData != null ){
            v.add(new DERTaggedObject(true, 2, extendData));
        }
        return new BERSequence(v);
    }

	public DERInteger getVersion(){
		return version;
	}
	
    public ASN1Set getCertificates() {
		return certificates;
	}

	public AlgorithmIdentifier getDigestAlgorithm(){
		return digestAlgorithm;
	}
	
	public AlgorithmIdentifier getDigestEncryptionAlgorithm(){
		return digestEncryptionAlgorithm;
	}
	
	public ServerInfo getServerInfo(){
		return serverInfo;
	}
	
	public SM2Signature getSignature(){
		return signature;
	}
	
    public DEROctetString getExtendData() {
        return extendData;
    }
}
