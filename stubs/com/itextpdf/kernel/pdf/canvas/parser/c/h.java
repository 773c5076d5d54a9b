// Stand-in for iText 7's regex match location (shortened name parser.c.h): a() the matched text's
// box, b() its page number.
package com.itextpdf.kernel.pdf.canvas.parser.c;

import com.itextpdf.kernel.geom.Rectangle;

public class h {
    private final Rectangle rectangle;
    private final int pageNumber;
    private final String text;

    public h(Rectangle rectangle, int pageNumber, String text) {
        this.rectangle = rectangle;
        this.pageNumber = pageNumber;
        this.text = text;
    }

    public Rectangle a() {
        return rectangle;
    }

    public int b() {
        return pageNumber;
    }

    public String getText() {
        return text;
    }
}
