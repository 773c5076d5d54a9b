// Stand-in for iText 7's kernel.pdf.PdfResources: a page's resources (PDFBox adds fonts to them
// as the canvas uses them).
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.pdmodel.PDResources;

public class PdfResources {
    private final PDResources resources;

    public PdfResources(PDResources resources) {
        this.resources = resources;
    }

    public PDResources getPDResources() {
        return resources;
    }
}
