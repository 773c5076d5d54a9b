// Stand-in for iText 7's parser.listener.LocationTextExtractionStrategy: the
// glyphs' text in the order PDFBox's position-sorting stripper reads them, with its word and
// line breaks.
package com.itextpdf.kernel.pdf.canvas.parser.listener;

import java.util.List;

public class LocationTextExtractionStrategy implements ITextExtractionStrategy {
    private final StringBuilder text = new StringBuilder();

    @Override
    public void page(int pageNumber, List<Glyph> glyphs) {
        for (Glyph glyph : glyphs) {
            text.append(glyph.text);
        }
    }

    @Override
    public String getResultantText() {
        return text.toString().trim();
    }
}
