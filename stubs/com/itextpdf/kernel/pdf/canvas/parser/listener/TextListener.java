// Part of the stand-in for iText 7's text parsing: what the page processor (parser.PdfCanvasProcessor) hands a
// page's glyphs to, in reading order.
package com.itextpdf.kernel.pdf.canvas.parser.listener;

import java.util.List;

public interface TextListener {
    void page(int pageNumber, List<Glyph> glyphs);
}
