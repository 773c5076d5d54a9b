/*
 * Holds a version, an optional server octet string and a UTC time, encoded as a BERSequence with
 * the server explicitly tagged [0] between version and time. The sequence constructor takes the
 * first element as the version and then scans the rest without a fixed order. MOFSignedData reads
 * its serverInfo field through getInstance.
 */
package cn.com.talvevo.ida.util.pki.asn1.mof;

import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.BERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERTaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERUTCTime;

import java.util.Enumeration;

public class ServerInfo
    implements DEREncodable
{
    DERInteger version = new DERInteger(0);
	DEROctetString server;
	DERUTCTime time;


    public ServerInfo(
        ASN1Sequence sequence)
    {
        Enumeration             e = sequence.getObjects();

        //
        // version
        //
        version = (DERInteger)e.nextElement();

        // After the version, a tagged element must carry tag 0, or IllegalArgumentException is
        // thrown, and is unwrapped explicitly into server. Every untagged element is cast to
        // DERUTCTime, so a later one replaces an earlier time and a non-time value throws
        // ClassCastException.
        while (e.hasMoreElements())
        {
        	DERObject obj = (DERObject)e.nextElement();
        	if( obj instanceof DERTaggedObject ){
	            DERTaggedObject o = (DERTaggedObject)obj;
	            switch (o.getTagNo())
	            {
					case 0:
	                    server = new DEROctetString(DEROctetString.getInstance(o, true).getOctets());
						break;
					default:
						throw new IllegalArgumentException("unknown tag value " + o.getTagNo());
				}
        	}else {
				time = (DERUTCTime)obj;
        	}
        }
    }
    
    public ServerInfo(
    	DERInteger version,
    	DEROctetString server,    	
        DERUTCTime time)
    {        
    	this.version = version;
    	this.server = server;
        this.time = time;
    }

    /**
     * Leaves version at its default of 0.
     */
    public ServerInfo(
    	DEROctetString server,    	
        DERUTCTime time)
    {        
    	this.server = server;
        this.time = time;
    }

    public static ServerInfo getInstance(
        Object  o)
    {
        if (o == null || o instanceof ServerInfo)
        {
            return (ServerInfo)o;
        }
        if (o instanceof ASN1Sequence)
        {
            return new ServerInfo((ASN1Sequence)o);
        }

        throw new IllegalArgumentException(
                        "unknown object in factory for ServerInfo");
    }

    /**
     * <pre>
     *       ServerInfo ::= SEQUENCE {
     *            version                INTEGER,
     *            server                 [0] DEROctetString OPTIONAL,
     *            time                   UTCTIME
     *       }
     *
     * </pre>
     */
    public DERObject getDERObject()
    {
        ASN1EncodableVector     v = new ASN1EncodableVector();

        v.add(version);
		// When server is null the result is a two-element sequence of version and time.
		if( server != null ){
	        v.add(new DERTaggedObject(true, 0, server));
   		}
        v.add(time);
        return new BERSequence(v);
    }
}
