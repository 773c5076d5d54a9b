// Stand-in for iText 7's kernel.pdf.PdfName over PDFBox's COSName; equal by name. Only the
// constants the callers use.
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSName;

public class PdfName extends PdfObject {
    public static final PdfName Filter = new PdfName(COSName.FILTER);
    public static final PdfName SubFilter = new PdfName(COSName.SUB_FILTER);
    public static final PdfName Adobe_PPKLite = new PdfName(COSName.ADOBE_PPKLITE);
    public static final PdfName Adbe_pkcs7_detached = new PdfName(COSName.ADBE_PKCS7_DETACHED);
    public static final PdfName Sig = new PdfName(COSName.SIG);
    public static final PdfName FT = new PdfName(COSName.FT);
    public static final PdfName T = new PdfName(COSName.T);
    public static final PdfName ContactInfo = new PdfName(COSName.CONTACT_INFO);
    public static final PdfName Contents = new PdfName(COSName.CONTENTS);

    public PdfName(COSName name) {
        super(name);
    }

    public COSName getCOSName() {
        return (COSName) cos;
    }

    public String getValue() {
        return getCOSName().getName();
    }

    @Override
    public String toString() {
        return "/" + getValue();
    }
}
