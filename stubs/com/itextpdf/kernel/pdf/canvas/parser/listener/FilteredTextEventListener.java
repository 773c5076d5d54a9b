// Stand-in for iText 7's parser.listener.FilteredTextEventListener: passes on to the
// wrapped strategy only the glyphs every filter accepts, with one break between kept runs.
package com.itextpdf.kernel.pdf.canvas.parser.listener;

import com.itextpdf.kernel.pdf.canvas.parser.filter.TextRegionEventFilter;

import java.util.ArrayList;
import java.util.List;

public class FilteredTextEventListener implements ITextExtractionStrategy {
    private final ITextExtractionStrategy delegate;
    private final TextRegionEventFilter[] filters;

    public FilteredTextEventListener(ITextExtractionStrategy delegate, TextRegionEventFilter... filters) {
        this.delegate = delegate;
        this.filters = filters;
    }

    @Override
    public void page(int pageNumber, List<Glyph> glyphs) {
        List<Glyph> kept = new ArrayList<>();
        Glyph pendingBreak = null;
        for (Glyph glyph : glyphs) {
            if (glyph.isBreak) {
                if (!kept.isEmpty() && (pendingBreak == null || "\n".equals(glyph.text))) {
                    pendingBreak = glyph;
                }
                continue;
            }
            boolean accepted = true;
            for (TextRegionEventFilter filter : filters) {
                accepted &= filter.accepts(glyph);
            }
            if (accepted) {
                if (pendingBreak != null) {
                    kept.add(pendingBreak);
                    pendingBreak = null;
                }
                kept.add(glyph);
            }
        }
        delegate.page(pageNumber, kept);
    }

    @Override
    public String getResultantText() {
        return delegate.getResultantText();
    }
}
