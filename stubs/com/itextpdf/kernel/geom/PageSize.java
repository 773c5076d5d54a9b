// Stand-in for iText 7's kernel.geom.PageSize: a page's media box as a Rectangle.
package com.itextpdf.kernel.geom;

public class PageSize extends Rectangle {
    /** ISO A4 in points, for a document without pages. */
    public static final PageSize A4 = new PageSize(595, 842);

    public PageSize(float width, float height) {
        super(0, 0, width, height);
    }
}
