/*
 * Holds one of the two ASN.1 time types as a CHOICE. It either wraps a decoded UTCTime or
 * GeneralizedTime, or builds one from a java.util.Date and picks the type by year. The reading
 * methods dispatch on which type is held, and the held object itself is what gets encoded.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Choice;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERGeneralizedTime;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERUTCTime;

/**
 * Time ::= CHOICE { utcTime UTCTime, generalTime GeneralizedTime }
 */
public class Time
    extends ASN1Encodable
    implements ASN1Choice
{
    DERObject time;

    /**
     * The explicit flag is not used; the tagged object's content is passed on to
     * getInstance(Object).
     */
    public static Time getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        return getInstance(obj.getObject());
    }

    public static Time getInstance(Object obj)
    {
        if (obj == null || obj instanceof Time)
        {
            return (Time)obj;
        }
        if (obj instanceof DERUTCTime || obj instanceof DERGeneralizedTime)
        {
            return new Time((DERObject)obj);
        }
        throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
    }

    /**
     * A UTCTime or a GeneralizedTime; anything else throws IllegalArgumentException.
     */
    public Time(DERObject time)
    {
        if (!(time instanceof DERUTCTime) && !(time instanceof DERGeneralizedTime))
        {
            throw new IllegalArgumentException("unknown object passed to Time");
        }
        this.time = time;
    }

    /**
     * A UTCTime for the years 1950 to 2049, a GeneralizedTime outside them (RFC 5280).
     */
    public Time(Date date)
    {
        // The date is formatted in UTC with a fixed locale, so the digits do not depend on the
        // default zone or locale. Example: 2030-01-02 03:04:05 UTC gives 20300102030405Z.
        SimpleDateFormat dateF = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        dateF.setTimeZone(new SimpleTimeZone(0, "Z"));
        String d = dateF.format(date) + "Z";
        int year = Integer.parseInt(d.substring(0, 4));
        // The year picks the type. For 2030 the value stays a UTCTime and the first two digits are
        // dropped, giving 300102030405Z. For 2050 the full string is kept as a GeneralizedTime.
        if (year < 1950 || year > 2049)
        {
            time = new DERGeneralizedTime(d);
        }
        else
        {
            time = new DERUTCTime(d.substring(2));
        }
    }

    /**
     * The time as YYYYMMDDhhmmssGMT+hh:mm.
     */
    public String getTime()
    {
        if (time instanceof DERUTCTime)
        {
            // UTCTime stores only two year digits; the adjusted form gives the same
            // four-digit-year layout as the GeneralizedTime branch.
            return ((DERUTCTime)time).getAdjustedTime();
        }
        return ((DERGeneralizedTime)time).getTime();
    }

    public Date getDate()
    {
        try
        {
            if (time instanceof DERUTCTime)
            {
                return ((DERUTCTime)time).getAdjustedDate();
            }
            return ((DERGeneralizedTime)time).getDate();
        }
        catch (ParseException e)
        {
            // A held string that cannot be parsed becomes an unchecked IllegalStateException, so
            // callers need no ParseException handling.
            throw new IllegalStateException("invalid date string: " + e.getMessage());
        }
    }

    public DERObject toASN1Object()
    {
        return time;
    }

    public String toString()
    {
        return getTime();
    }
}
