/*
 * Holds an ASN.1 GeneralizedTime as a BouncyCastle ASN1GeneralizedTime, which does the parsing,
 * formatting, Date conversion and encoding; toBC returns that same object. A value comes from a
 * time string, a Date written in UTC, the contents octets of an implicitly tagged value, or the
 * inner object of a tag.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;

public class DERGeneralizedTime
    extends DERObject
{
    final ASN1GeneralizedTime time;

    public static DERGeneralizedTime getInstance(Object obj)
    {
        if (obj == null || obj instanceof DERGeneralizedTime)
        {
            return (DERGeneralizedTime)obj;
        }
        if (obj instanceof ASN1OctetString)
        {
            // The contents octets become characters through the platform default charset and are
            // then parsed by the string constructor, so malformed text throws
            // IllegalArgumentException.
            return new DERGeneralizedTime(new String(((ASN1OctetString)obj).getOctets()));
        }
        if (obj instanceof ASN1TaggedObject)
        {
            return getInstance(((ASN1TaggedObject)obj).getObject());
        }
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public static DERGeneralizedTime getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        return getInstance(obj.getObject());
    }

    /**
     * The time as YYYYMMDDhhmmss[.f](Z|+hhmm|-hhmm) or local time without a zone; an ill-formed
     * one throws IllegalArgumentException.
     */
    public DERGeneralizedTime(String time)
    {
        this.time = new ASN1GeneralizedTime(time);
    }

    /**
     * The time in UTC, to the second.
     */
    public DERGeneralizedTime(Date time)
    {
        // The pattern gives fourteen digits and a literal Z, dropping milliseconds; Locale.US
        // keeps the Gregorian calendar and ASCII digits whatever the default locale is.
        SimpleDateFormat dateF = new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.US);
        // A zero offset makes the formatted fields UTC, which the literal Z suffix claims.
        dateF.setTimeZone(new SimpleTimeZone(0, "Z"));
        this.time = new ASN1GeneralizedTime(dateF.format(time));
    }

    /**
     * Package-private: wraps an already parsed BouncyCastle value without formatting it again.
     */
    DERGeneralizedTime(ASN1GeneralizedTime time)
    {
        this.time = time;
    }

    /**
     * The time as YYYYMMDDhhmmss[.f]GMT+hh:mm (no zone part for a local time).
     */
    public String getTime()
    {
        return time.getTime();
    }

    /**
     * The time as it was given.
     */
    public String getTimeString()
    {
        return time.getTimeString();
    }

    public Date getDate()
        throws ParseException
    {
        return time.getDate();
    }

    ASN1Primitive toBC()
    {
        return time;
    }
}
