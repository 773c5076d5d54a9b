// Stand-in for iText 7's kernel.pdf.PdfDictionary over PDFBox's COSDictionary; changes go to the
// underlying COS dictionary.
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSDictionary;

public class PdfDictionary extends PdfObject {
    public PdfDictionary(COSDictionary dictionary) {
        super(dictionary);
    }

    public COSDictionary getCOSDictionary() {
        return (COSDictionary) cos;
    }

    public void put(PdfName key, PdfObject value) {
        getCOSDictionary().setItem(key.getCOSName(), value.getCOSObject());
    }

    public PdfObject get(PdfName key) {
        return wrap(getCOSDictionary().getDictionaryObject(key.getCOSName()));
    }

    public PdfString getAsString(PdfName key) {
        PdfObject value = get(key);
        return value instanceof PdfString ? (PdfString) value : null;
    }
}
