// Stand-in for iText 7's signatures.SignaturePermissions: what a signature's
// /Reference entries (DocMDP, FieldMDP) allow, on top of what the previous signature allowed.
package com.itextpdf.signatures;

import com.itextpdf.kernel.pdf.PdfDictionary;

import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

public class SignaturePermissions {
    private boolean certification;
    private boolean fillInAllowed = true;
    private boolean annotationsAllowed = true;
    private final List<FieldLock> fieldLocks = new ArrayList<>();

    public SignaturePermissions(PdfDictionary sigDict, SignaturePermissions previous) {
        if (previous != null) {
            fillInAllowed = previous.fillInAllowed;
            annotationsAllowed = previous.annotationsAllowed;
            fieldLocks.addAll(previous.fieldLocks);
        }
        COSArray references = sigDict.getCOSDictionary().getCOSArray(COSName.getPDFName("Reference"));
        if (references == null) {
            return;
        }
        for (COSBase base : references) {
            COSBase resolved = base instanceof org.apache.pdfbox.cos.COSObject ? ((org.apache.pdfbox.cos.COSObject) base).getObject() : base;
            if (!(resolved instanceof COSDictionary)) {
                continue;
            }
            COSDictionary reference = (COSDictionary) resolved;
            COSDictionary params = reference.getCOSDictionary(COSName.getPDFName("TransformParams"));
            COSName method = reference.getCOSName(COSName.getPDFName("TransformMethod"));
            if (COSName.DOCMDP.equals(method)) {
                certification = true;
                int level = params == null ? 2 : params.getInt(COSName.P, 2);
                if (level == 1) {
                    fillInAllowed = false;
                }
                if (level == 1 || level == 2) {
                    annotationsAllowed = false;
                }
            } else if (COSName.getPDFName("FieldMDP").equals(method) && params != null) {
                fieldLocks.add(new FieldLock(params.getCOSName(COSName.getPDFName("Action")), params.getCOSArray(COSName.FIELDS)));
            }
        }
    }

    /** Whether this is a certification (DocMDP) signature. */
    public boolean isCertification() {
        return certification;
    }

    public boolean isFillInAllowed() {
        return fillInAllowed;
    }

    public boolean isAnnotationsAllowed() {
        return annotationsAllowed;
    }

    public List<FieldLock> getFieldLocks() {
        return fieldLocks;
    }

    /** A FieldMDP lock: the action (All, Include, Exclude) and the fields it names. */
    public static class FieldLock {
        private final COSName action;
        private final COSArray fields;

        /**
         * The constructor is package-private here and FieldLock has no getters, unlike iText,
         * whose FieldLock has a public constructor and exposes the action and fields through
         * getAction and getFields; callers of this stub can only read a lock through toString.
         */
        FieldLock(COSName action, COSArray fields) {
            this.action = action;
            this.fields = fields;
        }

        @Override
        public String toString() {
            return (action == null ? "" : action.getName()) + (fields == null ? "" : fields.toList().toString());
        }
    }
}
