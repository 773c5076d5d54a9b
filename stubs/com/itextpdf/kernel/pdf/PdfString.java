// Stand-in for iText 7's kernel.pdf.PdfString over PDFBox's COSString. toString() gives the text.
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSString;

public class PdfString extends PdfObject {
    public PdfString(COSString string) {
        super(string);
    }

    public String toUnicodeString() {
        return ((COSString) cos).getString();
    }

    public byte[] getValueBytes() {
        return ((COSString) cos).getBytes();
    }

    @Override
    public String toString() {
        return toUnicodeString();
    }
}
