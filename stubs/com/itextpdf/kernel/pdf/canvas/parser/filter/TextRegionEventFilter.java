// Stand-in for iText 7's parser.filter.TextRegionEventFilter: accepts a glyph whose
// baseline middle lies inside the rectangle (PDF user space, lower-left origin).
package com.itextpdf.kernel.pdf.canvas.parser.filter;

import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.canvas.parser.listener.Glyph;

public class TextRegionEventFilter {
    private final Rectangle region;

    public TextRegionEventFilter(Rectangle region) {
        this.region = region;
    }

    public boolean accepts(Glyph glyph) {
        float midX = glyph.x + glyph.width / 2;
        return midX >= region.getLeft() && midX <= region.getRight()
                && glyph.baseline >= region.getBottom() && glyph.baseline <= region.getTop();
    }
}
