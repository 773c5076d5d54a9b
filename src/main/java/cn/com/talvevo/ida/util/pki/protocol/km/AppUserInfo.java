/*
 * Holds one user's key record and converts it to and from an ASN.1 SEQUENCE. The first four
 * elements are fixed (certificate number, public key info, start and end GeneralizedTime). After
 * them come optional explicitly tagged extras: [0] an octet string name, [1] and [2] free-text
 * strings. The sequence constructor decodes this layout, getDERObject rebuilds it, and the getters
 * expose the fields.
 */
package cn.com.talvevo.ida.util.pki.protocol.km;

import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERGeneralizedTime;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERTaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERUTF8String;
import cn.com.talvevo.ida.util.pki.asn1.cms.PKIFreeText;
import cn.com.talvevo.ida.util.pki.asn1.x509.SubjectPublicKeyInfo;

public class AppUserInfo implements DEREncodable {
    private DERInteger userCertNo;

    private SubjectPublicKeyInfo userPubKey;

    private DERGeneralizedTime notBefore;

    private DERGeneralizedTime notAfter;

    private DEROctetString userName;

    private String dsCode;

    private String extendInfo;

    public AppUserInfo(DERInteger userCertNo, SubjectPublicKeyInfo userPubKey,
            DERGeneralizedTime notBefore, DERGeneralizedTime notAfter,
            DEROctetString userName, String dsCode, String extendInfo) {
        this.userCertNo = userCertNo;
        this.userPubKey = userPubKey;
        this.notBefore = notBefore;
        this.notAfter = notAfter;
        this.userName = userName;
        this.dsCode = dsCode;
        this.extendInfo = extendInfo;
    }

    /**
     * Positions 0 to 3 are read without checking the sequence size, so a sequence with fewer than
     * four elements fails here rather than yielding a partial object.
     */
    public AppUserInfo(ASN1Sequence instance) {
        this.userCertNo = DERInteger.getInstance(instance.getObjectAt(0));
        this.userPubKey = SubjectPublicKeyInfo
                .getInstance(instance.getObjectAt(1));
        this.notBefore = DERGeneralizedTime.getInstance(instance.getObjectAt(2));
        this.notAfter = DERGeneralizedTime.getInstance(instance.getObjectAt(3));

        // Optional elements are found by tag number, not position, so their order in the input
        // does not matter. Untagged elements and tags above 2 are skipped. A repeated tag
        // overwrites the earlier value.
        for (int i = 4; i < instance.size(); i++) {
            DEREncodable det = instance.getObjectAt(i);
            if (det instanceof DERTaggedObject) {
                DERTaggedObject derTmp = (DERTaggedObject) det;
                // A [0] element whose content is not an octet string is ignored, so userName stays
                // null.
                if (derTmp.getTagNo() == 0) {
                    DERObject obj = derTmp.getObject();
                    if (obj instanceof DEROctetString) {
                        this.userName = (DEROctetString) obj;
                    }

                } else if (derTmp.getTagNo() == 1) {
                    // Only the first string of the free text is kept; any further strings in the
                    // same element are dropped.
                    this.dsCode = PKIFreeText.getInstance(derTmp, true)
                            .getStringAt(0).getString();
                } else if (derTmp.getTagNo() == 2) {
                    this.extendInfo = PKIFreeText.getInstance(derTmp, true)
                            .getStringAt(0).getString();
                }

            }
        }

    }

    public DERObject getDERObject() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(this.userCertNo);
        v.add(this.userPubKey);
        v.add(this.notBefore);
        v.add(this.notAfter);
        // The encoder writes the optional elements in tag order 0, 1, 2.
        if (this.userName != null)
            v.add(new DERTaggedObject(true, 0, this.userName));
        // An empty dsCode or extendInfo is left out, like null, so decoding the output gives null
        // rather than "".
        if (this.dsCode != null && this.dsCode.length() != 0)
            v.add(new DERTaggedObject(true, 1, new PKIFreeText(new DERUTF8String(this.dsCode))));
        if (this.extendInfo != null && this.extendInfo.length() != 0)
            v.add(new DERTaggedObject(true, 2, new PKIFreeText(
                    new DERUTF8String(this.extendInfo))));

        return new DERSequence(v);
    }

    public DERInteger getUserCertNo() {
        return userCertNo;
    }

    public SubjectPublicKeyInfo getUserPubKey() {
        return userPubKey;
    }

    public DERGeneralizedTime getNotBefore() {
        return notBefore;
    }

    public DERGeneralizedTime getNotAfter() {
        return notAfter;
    }

    public DEROctetString getUserName() {
        return userName;
    }

    public String getDsCode() {
        return dsCode;
    }

    public String getExtendInfo() {
        return extendInfo;
    }

}
