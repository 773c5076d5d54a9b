// Stand-in for iText 7's kernel.pdf.annot.PdfAnnotation over PDFBox's PDAnnotation.
package com.itextpdf.kernel.pdf.annot;

import com.itextpdf.kernel.pdf.PdfArray;
import com.itextpdf.kernel.pdf.PdfDictionary;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

public class PdfAnnotation {
    protected final PDAnnotation annotation;

    public PdfAnnotation(PDAnnotation annotation) {
        this.annotation = annotation;
    }

    public PdfDictionary getPdfObject() {
        return new PdfDictionary(annotation.getCOSObject());
    }

    /** The /Rect array, or null when the annotation has none. */
    public PdfArray getRectangle() {
        COSArray rect = annotation.getCOSObject().getCOSArray(COSName.RECT);
        return rect == null ? null : new PdfArray(rect);
    }
}
