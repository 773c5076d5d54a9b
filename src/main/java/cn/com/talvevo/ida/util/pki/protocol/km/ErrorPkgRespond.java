/*
 * Carries an error response made of a numeric error code and an optional text description. It is
 * built directly or decoded from DER, and getDERObject always encodes it as a SEQUENCE.
 */
package cn.com.talvevo.ida.util.pki.protocol.km;

import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERTaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERUTF8String;
import cn.com.talvevo.ida.util.pki.asn1.cms.PKIFreeText;

import java.math.BigInteger;
import java.util.Enumeration;

public class ErrorPkgRespond implements KMProtocolRespond {
    private BigInteger errNo;

    private String errDesc;

    public ErrorPkgRespond(BigInteger errNo, String errDesc) {
        this.errNo = errNo;
        this.errDesc = errDesc;
    }

    /**
     * Two encodings are accepted: a SEQUENCE (INTEGER, then an optional tagged free text) or a
     * bare INTEGER. Any other shape fails with a ClassCastException.
     */
    public ErrorPkgRespond(DERObject derObj) {
        if (derObj instanceof ASN1Sequence) {
            Enumeration e = ((ASN1Sequence) derObj).getObjects();
            DERInteger nTmp = (DERInteger) e.nextElement();
            this.errNo = nTmp.getValue();
            // the error description is optional
            if (e.hasMoreElements()) {
                // The tag number is not checked here. Any tagged second element is read as a
                // free-text sequence, and only its first string is kept.
                DERTaggedObject derTmp = (DERTaggedObject) e.nextElement();
                ASN1Sequence seqTmp = (ASN1Sequence) derTmp.getObject();
                PKIFreeText freeText = new PKIFreeText(seqTmp);
                this.errDesc = freeText.getStringAt(0).getString();
            }
        } else {
            this.errNo = ((DERInteger) derObj).getValue();
        }
    }

    public DERObject getDERObject() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        DERInteger d = new DERInteger(this.errNo);
        v.add(d);
        // A description that is blank after trimming is not encoded, so such an object decodes
        // back with a null errDesc. A non-blank description is written untrimmed.
        if (this.errDesc != null && !"".equals(this.errDesc.trim())) {
            DERTaggedObject errD = new DERTaggedObject(true, 0,
                    new PKIFreeText(new DERUTF8String(this.errDesc)));
            v.add(errD);
        }
        return new DERSequence(v);
    }

    public BigInteger getErrNo() {
        return errNo;
    }

    public String getErrDesc() {
        return errDesc;
    }

    /**
     * Type code 3 identifies this response as an error response among the KMProtocolRespond types.
     */
    public int getRespondType() {
        return 3;
    }
}
