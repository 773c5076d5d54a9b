// Stand-in for iText 7's parser.PdfCanvasProcessor, over PDFBox's
// PDFTextStripper: processPageContent(page) reads the page's glyphs in reading order (sorted by position) with
// the stripper's word and line breaks, and hands them to the listener.
package com.itextpdf.kernel.pdf.canvas.parser;

import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.canvas.parser.listener.Glyph;
import com.itextpdf.kernel.pdf.canvas.parser.listener.TextListener;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;

public class PdfCanvasProcessor {
    private final TextListener listener;

    public PdfCanvasProcessor(TextListener listener) {
        this(listener, Collections.emptyMap());
    }

    public PdfCanvasProcessor(TextListener listener, Map<String, IContentOperator> additionalOperators) {
        // The additional operators are ignored here, unlike iText, which registers them as
        // handlers for those content operators.
        this.listener = listener;
    }

    public void processPageContent(PdfPage page) {
        int pageNumber = page.getDocument().getPageNumber(page);
        try {
            GlyphStripper stripper = new GlyphStripper();
            // Glyphs are sorted by position here, while iText's processor reports text in the
            // order the content stream draws it.
            stripper.setSortByPosition(true);
            stripper.setStartPage(pageNumber);
            stripper.setEndPage(pageNumber);
            stripper.writeText(page.getDocument().getPDDocument(), new StringWriter());
            listener.page(pageNumber, stripper.glyphs);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static final class GlyphStripper extends PDFTextStripper {
        final List<Glyph> glyphs = new ArrayList<>();

        @Override
        protected void writeString(String text, List<TextPosition> positions) {
            for (TextPosition position : positions) {
                Matrix m = position.getTextMatrix();
                float size = m.getScalingFactorY();
                float ascent = 0.8f, descent = 0.2f;
                PDFontDescriptor descriptor = position.getFont().getFontDescriptor();
                if (descriptor != null && descriptor.getAscent() > 0) {
                    ascent = descriptor.getAscent() / 1000f;
                    descent = Math.abs(descriptor.getDescent()) / 1000f;
                }
                glyphs.add(new Glyph(position.getUnicode(), m.getTranslateX(), m.getTranslateY(),
                        position.getWidthDirAdj(), ascent * size, descent * size));
            }
        }

        @Override
        protected void writeWordSeparator() {
            glyphs.add(Glyph.separator(" "));
        }

        @Override
        protected void writeLineSeparator() {
            glyphs.add(Glyph.separator("\n"));
        }
    }
}
