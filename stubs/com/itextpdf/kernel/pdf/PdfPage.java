// Stand-in for iText 7's kernel.pdf.PdfPage over PDFBox's PDPage, with the members the callers use.
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.pdf.annot.PdfAnnotation;
import com.itextpdf.kernel.pdf.annot.PdfWidgetAnnotation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;

public class PdfPage {
    private final PdfDocument document;
    private final PDPage page;

    PdfPage(PdfDocument document, PDPage page) {
        this.document = document;
        this.page = page;
    }

    public PDPage getPDPage() {
        return page;
    }

    public PdfDocument getDocument() {
        return document;
    }

    public PdfStream newContentStreamAfter() {
        return new PdfStream(this);
    }

    public PdfResources getResources() {
        return new PdfResources(page.getResources());
    }

    public List<PdfAnnotation> getAnnotations() {
        List<PdfAnnotation> result = new ArrayList<>();
        try {
            for (PDAnnotation annotation : page.getAnnotations()) {
                // Only widgets get their own type here, while iText's PdfAnnotation.makeAnnotation
                // also returns link, text and other subtypes.
                result.add(annotation instanceof PDAnnotationWidget
                        ? new PdfWidgetAnnotation((PDAnnotationWidget) annotation) : new PdfAnnotation(annotation));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }
}
