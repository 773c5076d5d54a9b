// Stand-in for iText 7's signatures.PdfSignature: a signature dictionary (/V of a signature field).
package com.itextpdf.signatures;

import com.itextpdf.kernel.pdf.PdfArray;
import com.itextpdf.kernel.pdf.PdfDictionary;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

public class PdfSignature extends PdfDictionary {
    public PdfSignature(COSDictionary dictionary) {
        super(dictionary);
    }

    public PdfArray getByteRange() {
        COSArray byteRange = getCOSDictionary().getCOSArray(COSName.BYTERANGE);
        return byteRange == null ? null : new PdfArray(byteRange);
    }
}
