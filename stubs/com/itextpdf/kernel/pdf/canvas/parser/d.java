// Stand-in for iText 7's text extractor (shortened name parser.d): runs the page through the
// processor with the strategy and returns the strategy's text.
package com.itextpdf.kernel.pdf.canvas.parser;

import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.canvas.parser.c.ITextExtractionStrategy;

import java.util.Map;

public class d {
    public static String a(PdfPage page, ITextExtractionStrategy strategy, Map<String, a_2> additionalOperators) {
        new c_2(strategy, additionalOperators).a(page);
        return strategy.getResultantText();
    }
}
