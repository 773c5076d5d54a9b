// Stand-in for iText 7's kernel.pdf.PdfObject: a view of a PDFBox COS object. wrap() picks the
// matching view (name, string, array, dictionary) after resolving indirect references.
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;

public class PdfObject {
    protected final COSBase cos;

    protected PdfObject(COSBase cos) {
        this.cos = cos;
    }

    public COSBase getCOSObject() {
        return cos;
    }

    public static PdfObject wrap(COSBase base) {
        if (base instanceof COSObject) {
            base = ((COSObject) base).getObject();
        }
        if (base == null) {
            return null;
        } else if (base instanceof COSName) {
            return new PdfName((COSName) base);
        } else if (base instanceof COSString) {
            return new PdfString((COSString) base);
        } else if (base instanceof COSArray) {
            return new PdfArray((COSArray) base);
        } else if (base instanceof COSDictionary) {
            return new PdfDictionary((COSDictionary) base);
        }
        // Numbers, booleans and streams come back here as a plain PdfObject, where iText gives
        // PdfNumber, PdfBoolean or PdfStream.
        return new PdfObject(base);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PdfObject && cos.equals(((PdfObject) other).cos);
    }

    @Override
    public int hashCode() {
        return cos.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(cos);
    }
}
