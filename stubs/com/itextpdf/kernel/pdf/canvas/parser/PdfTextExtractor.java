// Stand-in for iText 7's parser.PdfTextExtractor: runs the page through the
// processor with the strategy and returns the strategy's text.
package com.itextpdf.kernel.pdf.canvas.parser;

import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.canvas.parser.listener.ITextExtractionStrategy;

import java.util.Map;

public class PdfTextExtractor {
    public static String getTextFromPage(PdfPage page, ITextExtractionStrategy strategy, Map<String, IContentOperator> additionalOperators) {
        new PdfCanvasProcessor(strategy, additionalOperators).processPageContent(page);
        return strategy.getResultantText();
    }
}
