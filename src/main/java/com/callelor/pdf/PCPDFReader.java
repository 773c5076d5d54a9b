/*
 * Opens a PDF read-only and pulls plain text from its pages, either whole or limited to a
 * rectangle. The constructor builds the reader, the document over it and the info dictionary once,
 * and every later query runs against that same open document. Each extraction call builds a new
 * location-based strategy and passes it, with an empty map of extra content operators, to the
 * iText extractor, so only the built-in operators are handled.
 */
package com.callelor.pdf;

import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfDocumentInfo;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.canvas.parser.IContentOperator;
import com.itextpdf.kernel.pdf.canvas.parser.filter.TextRegionEventFilter;
import com.itextpdf.kernel.pdf.canvas.parser.listener.FilteredTextEventListener;
import com.itextpdf.kernel.pdf.canvas.parser.listener.ITextExtractionStrategy;
import com.itextpdf.kernel.pdf.canvas.parser.listener.LocationTextExtractionStrategy;
import com.itextpdf.kernel.pdf.canvas.parser.PdfCanvasProcessor;
import com.itextpdf.kernel.pdf.canvas.parser.PdfTextExtractor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PCPDFReader {
    private final PdfReader reader;
    private final PdfDocument document;
    private final PdfDocumentInfo documentInformation;

    public static final PCPDFReader getInstance(String filePath) throws IOException {
        return new PCPDFReader(filePath);
    }

    /**
     * No writer is attached, so the document is opened for reading only; an unreadable or
     * malformed file makes the constructor throw IOException.
     */
    protected PCPDFReader(String filePath) throws IOException {
        this.reader = new PdfReader(filePath);
        this.document = new PdfDocument(this.reader);
        this.documentInformation = this.document.getDocumentInfo();
    }

    public int getNumberOfPages() {
        return this.document.getNumberOfPages();
    }

    public PageSize getDefaultPageSize() {
        return this.document.getDefaultPageSize();
    }

    /**
     * Page numbers start at 1, as in iText, and a new strategy per call keeps text from earlier
     * calls out of the result.
     */
    public String getTextFromPage(int pageNumber) {
        LocationTextExtractionStrategy strategy = new LocationTextExtractionStrategy();
        HashMap<String, IContentOperator> listeners = new HashMap<>();
        return PdfTextExtractor.getTextFromPage(this.document.getPage(pageNumber), strategy, listeners);
    }

    /**
     * Coordinates are PDF user-space points with the origin at the lower-left corner, so on an A4
     * page (595 x 842) x=0, y=742, width=595, height=100 selects the top 100 points.
     */
    public String getTextFromPageRectangle(int pageNumber, float x, float y, float width, float height) {
        Rectangle rectangle = new Rectangle(x, y, width, height);
        TextRegionEventFilter regionFilter = new TextRegionEventFilter(rectangle);
        FilteredTextEventListener strategy = new FilteredTextEventListener(new LocationTextExtractionStrategy(), regionFilter);
        HashMap<String, IContentOperator> listeners = new HashMap<>();
        return PdfTextExtractor.getTextFromPage(this.document.getPage(pageNumber), strategy, listeners);
    }

    /**
     * Processes the page content with the given strategy and extra operators, then returns
     * whatever text the strategy has collected by then.
     */
    public static String getTextFromPage(PdfPage page, ITextExtractionStrategy strategy, Map<String, IContentOperator> listeners) {
        (new PdfCanvasProcessor(strategy, listeners)).processPageContent(page);
        return strategy.getResultantText();
    }
}
