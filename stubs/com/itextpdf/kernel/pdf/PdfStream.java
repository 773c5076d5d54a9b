// Stand-in for the content stream iText 7's PdfPage.newContentStreamAfter returns: here a marker
// for "a new content stream after the page's own", written when a canvas on it is flushed.
package com.itextpdf.kernel.pdf;

public class PdfStream {
    private final PdfPage page;

    public PdfStream(PdfPage page) {
        this.page = page;
    }

    public PdfPage getPage() {
        return page;
    }
}
