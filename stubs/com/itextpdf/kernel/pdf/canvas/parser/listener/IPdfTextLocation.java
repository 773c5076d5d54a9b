// Stand-in for iText 7's regex match location, parser.listener.IPdfTextLocation (here a
// class): getRectangle() the matched text's box, getPageNumber() its page number.
package com.itextpdf.kernel.pdf.canvas.parser.listener;

import com.itextpdf.kernel.geom.Rectangle;

public class IPdfTextLocation {
    private final Rectangle rectangle;
    private final int pageNumber;

    public IPdfTextLocation(Rectangle rectangle, int pageNumber) {
        this.rectangle = rectangle;
        this.pageNumber = pageNumber;
    }

    public Rectangle getRectangle() {
        return rectangle;
    }

    public int getPageNumber() {
        return pageNumber;
    }
}
