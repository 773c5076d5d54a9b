// Stand-in for iText 7's regex match location (shortened name parser.c.h): a() the matched text's
// box, b() its page number.
package com.itextpdf.kernel.pdf.canvas.parser.c;

import com.itextpdf.kernel.geom.Rectangle;

public class h {
    private final Rectangle rectangle;
    private final int pageNumber;

    public h(Rectangle rectangle, int pageNumber) {
        this.rectangle = rectangle;
        this.pageNumber = pageNumber;
    }

    public Rectangle a() {
        return rectangle;
    }

    public int b() {
        return pageNumber;
    }
}
