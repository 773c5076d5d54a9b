/*
 * Parses Base64-encoded X.509 certificate data and reads fields from it. Strings are
 * Base64-decoded and handed to an X.509 CertificateFactory, which yields either a collection or a
 * single certificate. getCertInfo re-encodes the last certificate of the collection.
 * readCertificate puts the first certificate's serial, validity dates, subject CN and OU, and
 * issuer CN into a JSON object. Subject and issuer attributes are read through Bouncy Castle by
 * wrapping the certificate in a holder and selecting RDNs by attribute type.
 */
package com.velnenix.gxq.ca.util;

import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class CertificateUtil {

    public static Collection<? extends Certificate> getX509Certificates(byte[] derBytes)
            throws CertificateException {
        return getX509Certificates(new ByteArrayInputStream(derBytes));
    }

    /**
     * generateCertificates reads every certificate in the stream, so the collection may hold more
     * than one.
     */
    public static Collection<? extends Certificate> getX509Certificates(InputStream derIs)
            throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return cf.generateCertificates(derIs);
    }

    public static Collection<? extends Certificate> getCertificates(String certData) {

        // Stays null if parsing fails. Base64.decode runs outside the try, so a Base64 decoding
        // error propagates to the caller instead of being logged.
        Collection<? extends Certificate> certificateCollection = null;
        byte[] bytes = Base64.decode(certData, Base64.DEFAULT);
        try {
            certificateCollection = getX509Certificates(bytes);
        } catch (Exception e) {
            Log.e("certificateCollection", "certificateCollection:" + e.getMessage());
        }
        return certificateCollection;
    }

    public static String getCertInfo(String userCert) {
        String certEncodedInfo = "";
        try {
            Collection<? extends Certificate> certificateCollection = getCertificates(userCert);
            Log.e("CA_CERT", "size:" + certificateCollection.size());
            // The last entry is chosen: for a chain of three certificates, pubKeyIndex is 2. A
            // null or empty collection, or one that is not a List, throws; the exception is caught
            // below and the empty string is returned.
            int pubKeyIndex = certificateCollection.size() - 1;
            Log.e("kpi", "pubKeyIndex:" + pubKeyIndex);
            X509Certificate checkInfoCert = (X509Certificate) ((List) certificateCollection).get(pubKeyIndex);
            certEncodedInfo = android.util.Base64.encodeToString(checkInfoCert.getEncoded(), android.util.Base64.DEFAULT);
        } catch (Exception e) {
            Log.e("CA_CERT", "getCertInfo:" + e.getMessage());
        }
        return certEncodedInfo;
    }

    public static JSONObject readCertificate(String userCert) {
        JSONObject jsonObject = new JSONObject();
        X509Certificate checkInfoCert = null;
        try {
            Collection<? extends Certificate> certificateCollection = getCertificates(userCert);
            // Only the first certificate is read. On any failure, the empty JSON object is
            // returned at once.
            checkInfoCert = (X509Certificate) ((List<? extends Certificate>) certificateCollection).get(0);
        } catch (Exception e) {
            Log.e("CA_CERT", "转换证书信息失败:" + e.getMessage());
            return jsonObject;
        }
        // Dates are formatted in the device's default time zone.
        SimpleDateFormat sim = new SimpleDateFormat("yyyy/MM/dd");
        BigInteger certSNInt = checkInfoCert.getSerialNumber();
        // The serial is written in lowercase hex without leading zeros; for example, 255 becomes
        // ff.
        String certSN = certSNInt.toString(16);
        Log.e("CA_CERT", "certSN:" + certSN);
        jsonObject.put("certSN", certSN);
        String beginAvaliableDate = sim.format(checkInfoCert.getNotBefore());
        jsonObject.put("beginAvaliableDate", beginAvaliableDate);
        Log.e("CA_CERT", "beginAvaliableDate:" + beginAvaliableDate);
        String endAvaliableDate = sim.format(checkInfoCert.getNotAfter());
        jsonObject.put("endAvaliableDate", endAvaliableDate);
        try {
            String certOwner = getSubjectValue(checkInfoCert, BCStyle.CN);
            Log.e("CA_CERT", "certOwner:" + certOwner);
            jsonObject.put("certOwner", certOwner);
            // Index 1 takes the second OU in the subject. A subject with fewer than two OUs throws
            // ArrayIndexOutOfBoundsException, which is caught below, so certOU and certProvider
            // are left out while certSN, the dates and certOwner remain.
            String certOU = getSubjectValue(checkInfoCert, BCStyle.OU, 1);
            Log.e("CA_CERT", "certOU:" + certOU);
            jsonObject.put("certOU", certOU);
            String certProvider = getIssuerValue(checkInfoCert, BCStyle.CN);
            Log.e("CA_CERT", "certProvider:" + certProvider);
            jsonObject.put("certProvider", certProvider);
        } catch (CertificateEncodingException | ArrayIndexOutOfBoundsException e) {
            Log.e("CA_CERT", "转换证书信息失败:" + e.getMessage());
        }
        return jsonObject;
    }

    public static String getSubjectValue(X509Certificate cert, ASN1ObjectIdentifier id) throws CertificateEncodingException {
        return getSubjectValue(cert, id, 0);
    }

    /**
     * getRDNs returns every RDN of the given type in subject order, and index picks one of them.
     * Only the first value of a multi-valued RDN is read.
     */
    public static String getSubjectValue(X509Certificate cert, ASN1ObjectIdentifier id, int index) throws CertificateEncodingException {
        X509CertificateHolder certificateHolder = new JcaX509CertificateHolder(cert);
        X500Name xn = certificateHolder.getSubject();
        RDN[] rdn = xn.getRDNs(id);
        AttributeTypeAndValue attr = rdn[index].getFirst();
        String value = IETFUtils.valueToString(attr.getValue());
        return value;
    }

    public static String getIssuerValue(X509Certificate cert, ASN1ObjectIdentifier id) throws CertificateEncodingException {
        X509CertificateHolder certificateHolder = new JcaX509CertificateHolder(cert);
        X500Name xn = certificateHolder.getIssuer();
        // Reads the first issuer RDN of the given type; if there is none,
        // ArrayIndexOutOfBoundsException is thrown to the caller.
        RDN[] rdn = xn.getRDNs(id);
        AttributeTypeAndValue attr = rdn[0].getFirst();
        String value = IETFUtils.valueToString(attr.getValue());
        return value;
    }

    /**
     * Returns null when parsing fails. As with getCertificates, a Base64 decoding error is thrown
     * rather than caught.
     */
    public static X509Certificate getX509Certificate(String certData) {
        X509Certificate x509Certificate = null;
        byte[] bytes = Base64.decode(certData, Base64.DEFAULT);
        try {
            x509Certificate = getX509Certificate(bytes);
        } catch (Exception e) {
            Log.e("certificateCollection", "certificate:" + e.getMessage());
        }
        return x509Certificate;
    }

    public static X509Certificate getX509Certificate(byte[] derBytes)
            throws CertificateException {
        return getX509Certificate(new ByteArrayInputStream(derBytes));
    }

    public static X509Certificate getX509Certificate(InputStream derIs)
            throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // generateCertificate reads only the first certificate from the stream.
        return (X509Certificate) cf.generateCertificate(derIs);
    }
}
