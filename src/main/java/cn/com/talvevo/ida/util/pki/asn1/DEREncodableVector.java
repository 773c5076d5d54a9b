package cn.com.talvevo.ida.util.pki.asn1;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An ordered list of encodables, the contents of a sequence or set being built.
 */
public class DEREncodableVector
{
    Vector v = new Vector();

    public DEREncodableVector()
    {
    }

    /**
     * Takes over the elements of the sequence, in order.
     */
    public DEREncodableVector(ASN1Sequence seq)
    {
        for (Enumeration e = seq.getObjects(); e.hasMoreElements();)
        {
            v.addElement(e.nextElement());
        }
    }

    public void add(DEREncodable obj)
    {
        v.addElement(obj);
    }

    public DEREncodable get(int i)
    {
        return (DEREncodable)v.elementAt(i);
    }

    public int size()
    {
        return v.size();
    }
}
