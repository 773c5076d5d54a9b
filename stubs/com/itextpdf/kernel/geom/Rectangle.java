// Stand-in for iText 7's kernel.geom.Rectangle (x, y, width, height in PDF user space, origin at
// the lower-left corner), the members the com.callelor.pdf code calls. Own code; the PDF work is
// done by Apache PDFBox elsewhere in this stand-in.
package com.itextpdf.kernel.geom;

public class Rectangle {
    protected float x;
    protected float y;
    protected float width;
    protected float height;

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public float getLeft() { return x; }
    public float getBottom() { return y; }
    public float getRight() { return x + width; }
    public float getTop() { return y + height; }

    /** True when the two rectangles share an area larger than zero. */
    public boolean overlaps(Rectangle other) {
        return getLeft() < other.getRight() && other.getLeft() < getRight()
                && getBottom() < other.getTop() && other.getBottom() < getTop();
    }

    @Override
    public String toString() {
        return "Rectangle[" + x + ", " + y + ", " + width + ", " + height + "]";
    }
}
