// Stand-in for iText 7's location text extraction strategy (shortened name parser.c.k): the
// glyphs' text in the order PDFBox's position-sorting stripper reads them, with its word and
// line breaks.
package com.itextpdf.kernel.pdf.canvas.parser.c;

import java.util.List;

public class k implements j {
    private final StringBuilder text = new StringBuilder();

    @Override
    public void page(int pageNumber, List<Glyph> glyphs) {
        for (Glyph glyph : glyphs) {
            text.append(glyph.text);
        }
    }

    @Override
    public String b() {
        return text.toString().trim();
    }
}
