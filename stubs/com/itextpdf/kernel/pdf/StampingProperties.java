// Stand-in for iText 7's kernel.pdf.StampingProperties. PDFBox signs incrementally anyway (append
// mode) and keeps a source's encryption when it saves incrementally, so these are only recorded.
package com.itextpdf.kernel.pdf;

public class StampingProperties {
    private boolean appendMode;
    private boolean preserveEncryption;

    public StampingProperties useAppendMode() {
        appendMode = true;
        return this;
    }

    public StampingProperties preserveEncryption() {
        preserveEncryption = true;
        return this;
    }
}
