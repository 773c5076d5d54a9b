// Stand-in for iText 7's kernel.pdf.PdfDocument over a PDFBox PDDocument loaded from the reader's
// bytes. With a writer, close() flushes the canvases opened on its pages and saves the whole
// document to the writer; without one it is read-only.
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class PdfDocument {
    private final PdfReader reader;
    private final PdfWriter writer;
    private final PDDocument document;
    private final List<PdfCanvas> canvases = new ArrayList<>();
    private boolean closed;

    public PdfDocument(PdfReader reader) throws IOException {
        this(reader, null);
    }

    public PdfDocument(PdfReader reader, PdfWriter writer) throws IOException {
        this.reader = reader;
        this.writer = writer;
        this.document = Loader.loadPDF(reader.getBytes());
    }

    public PDDocument getPDDocument() {
        return document;
    }

    public PdfReader getReader() {
        return reader;
    }

    public int getNumberOfPages() {
        return document.getNumberOfPages();
    }

    /** Pages are numbered from 1. */
    public PdfPage getPage(int pageNumber) {
        if (pageNumber < 1 || pageNumber > getNumberOfPages()) {
            throw new IndexOutOfBoundsException("Requested page number " + pageNumber + " is out of bounds.");
        }
        return new PdfPage(this, document.getPage(pageNumber - 1));
    }

    public int getPageNumber(PdfPage page) {
        return document.getPages().indexOf(page.getPDPage()) + 1;
    }

    /**
     * Unlike iText, whose default page size is the size set for new pages (A4 unless changed)
     * whatever the document holds, this returns the first page's media box and falls back to A4
     * only when there are no pages.
     */
    public PageSize getDefaultPageSize() {
        if (getNumberOfPages() == 0) {
            return PageSize.A4;
        }
        PDRectangle box = document.getPage(0).getMediaBox();
        return new PageSize(box.getWidth(), box.getHeight());
    }

    public PdfDocumentInfo getDocumentInfo() {
        return new PdfDocumentInfo(document.getDocumentInformation());
    }

    /** Called by PdfCanvas: its drawing is written when the document is closed. */
    public void addCanvas(PdfCanvas canvas) {
        canvases.add(canvas);
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (writer != null) {
                for (PdfCanvas canvas : canvases) {
                    canvas.flush();
                }
                OutputStream out = writer.getOutputStream();
                try {
                    document.save(out);
                } finally {
                    out.close();
                }
            }
        } finally {
            document.close();
        }
    }
}
