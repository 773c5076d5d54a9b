/*
 * Holds an ASN.1 UTCTime as BouncyCastle's ASN1UTCTime, which parses, formats, converts to Date
 * and encodes it; toBC returns that object. A value comes from a time string, a Date written in
 * UTC, the contents octets of an implicitly tagged value, or a tag's inner object.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1UTCTime;

/**
 * UTCTime (two-digit year: 50-99 are 19xx, 00-49 are 20xx).
 */
public class DERUTCTime
    extends DERObject
{
    final ASN1UTCTime time;

    public static DERUTCTime getInstance(Object obj)
    {
        if (obj == null || obj instanceof DERUTCTime)
        {
            return (DERUTCTime)obj;
        }
        if (obj instanceof ASN1OctetString)
        {
            // The octets become text through the platform default charset, then the string
            // constructor parses them.
            return new DERUTCTime(new String(((ASN1OctetString)obj).getOctets()));
        }
        if (obj instanceof ASN1TaggedObject)
        {
            return getInstance(((ASN1TaggedObject)obj).getObject());
        }
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public static DERUTCTime getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        return getInstance(obj.getObject());
    }

    /**
     * The time as YYMMDDhhmm[ss](Z|+hhmm|-hhmm); an ill-formed one throws
     * IllegalArgumentException.
     */
    public DERUTCTime(String time)
    {
        this.time = new ASN1UTCTime(time);
    }

    /**
     * The time in UTC, to the second.
     */
    public DERUTCTime(Date time)
    {
        // Only two year digits are written, so a Date outside the century window the pivot covers
        // reads back a century off. Locale.US keeps the Gregorian calendar and ASCII digits.
        SimpleDateFormat dateF = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
        // A zero offset makes the fields UTC, which the Z suffix claims.
        dateF.setTimeZone(new SimpleTimeZone(0, "Z"));
        this.time = new ASN1UTCTime(dateF.format(time));
    }

    DERUTCTime(ASN1UTCTime time)
    {
        this.time = time;
    }

    /**
     * The time as YYMMDDhhmmssGMT+hh:mm.
     */
    public String getTime()
    {
        return time.getTime();
    }

    /**
     * The time as YYYYMMDDhhmmssGMT+hh:mm.
     */
    public String getAdjustedTime()
    {
        // The two-digit year is widened by the pivot: 49 becomes 2049 and 50 becomes 1950.
        return time.getAdjustedTime();
    }

    public Date getDate()
        throws ParseException
    {
        return time.getDate();
    }

    public Date getAdjustedDate()
        throws ParseException
    {
        return time.getAdjustedDate();
    }

    ASN1Primitive toBC()
    {
        return time;
    }
}
