// Stand-in for iText 7's kernel.pdf.PdfDocumentInfo: the document information dictionary.
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.pdmodel.PDDocumentInformation;

public class PdfDocumentInfo {
    private final PDDocumentInformation info;

    public PdfDocumentInfo(PDDocumentInformation info) {
        this.info = info;
    }
}
