// Stand-in for iText 7's kernel.pdf.annot.PdfWidgetAnnotation over PDFBox's PDAnnotationWidget.
package com.itextpdf.kernel.pdf.annot;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;

public class PdfWidgetAnnotation extends PdfAnnotation {
    public PdfWidgetAnnotation(PDAnnotationWidget widget) {
        super(widget);
    }
}
