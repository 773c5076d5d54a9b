// Stand-in for iText 7's kernel.pdf.canvas.PdfCanvas: drawing on a page in a new content stream
// after the page's own, written by PDFBox's PDPageContentStream. The callers never close a canvas,
// so the operations are kept and written when the document is closed (PdfDocument.close), which
// also lets the page be parsed again while a canvas on it is still in use.
package com.itextpdf.kernel.pdf.canvas;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfResources;
import com.itextpdf.kernel.pdf.PdfStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.util.Matrix;

public class PdfCanvas {
    private interface Op {
        void apply(PDPageContentStream cs, PDDocument doc) throws IOException;
    }

    private final PdfPage page;
    private final List<Op> ops = new ArrayList<>();

    public PdfCanvas(PdfPage page) {
        this.page = page;
        page.getDocument().addCanvas(this);
    }

    public PdfCanvas(PdfStream contentStream, PdfResources resources, PdfDocument document) {
        this.page = contentStream.getPage();
        document.addCanvas(this);
    }

    /** Writes the recorded operations as one new content stream at the end of the page. */
    public void flush() throws IOException {
        PDDocument doc = page.getDocument().getPDDocument();
        try (PDPageContentStream cs = new PDPageContentStream(doc, page.getPDPage(),
                PDPageContentStream.AppendMode.APPEND, true, true)) {
            for (Op op : ops) {
                op.apply(cs, doc);
            }
        }
        ops.clear();
    }

    public PdfCanvas setLineWidth(float width) {
        ops.add((cs, doc) -> cs.setLineWidth(width));
        return this;
    }

    public PdfCanvas rectangle(Rectangle r) {
        return rectangle(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    public PdfCanvas rectangle(double x, double y, double width, double height) {
        ops.add((cs, doc) -> cs.addRect((float) x, (float) y, (float) width, (float) height));
        return this;
    }

    public PdfCanvas setStrokeColor(Color color) {
        ops.add((cs, doc) -> cs.setStrokingColor(color.getRed(), color.getGreen(), color.getBlue()));
        return this;
    }

    public PdfCanvas setFillColor(Color color) {
        ops.add((cs, doc) -> cs.setNonStrokingColor(color.getRed(), color.getGreen(), color.getBlue()));
        return this;
    }

    public PdfCanvas stroke() {
        ops.add((cs, doc) -> cs.stroke());
        return this;
    }

    public PdfCanvas fill() {
        ops.add((cs, doc) -> cs.fill());
        return this;
    }

    public PdfCanvas saveState() {
        ops.add((cs, doc) -> cs.saveGraphicsState());
        return this;
    }

    public PdfCanvas restoreState() {
        ops.add((cs, doc) -> cs.restoreGraphicsState());
        return this;
    }

    public PdfCanvas beginText() {
        ops.add((cs, doc) -> cs.beginText());
        return this;
    }

    public PdfCanvas endText() {
        ops.add((cs, doc) -> cs.endText());
        return this;
    }

    public PdfCanvas setFontAndSize(PdfFont font, float size) {
        ops.add((cs, doc) -> cs.setFont(font.forDocument(doc), size));
        return this;
    }

    public PdfCanvas setTextMatrix(float x, float y) {
        ops.add((cs, doc) -> cs.setTextMatrix(Matrix.getTranslateInstance(x, y)));
        return this;
    }

    /** Moves to the next line (by the leading, 0 unless set) and shows the text there. */
    public PdfCanvas newlineShowText(String text) {
        ops.add((cs, doc) -> {
            cs.newLine();
            cs.showText(text);
        });
        return this;
    }
}
