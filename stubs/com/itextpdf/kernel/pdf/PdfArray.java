// Stand-in for iText 7's kernel.pdf.PdfArray over PDFBox's COSArray.
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.geom.Rectangle;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSNumber;

public class PdfArray extends PdfObject {
    public PdfArray(COSArray array) {
        super(array);
    }

    public COSArray getCOSArray() {
        return (COSArray) cos;
    }

    public int size() {
        return getCOSArray().size();
    }

    public float getAsFloat(int index) {
        return ((COSNumber) getCOSArray().getObject(index)).floatValue();
    }

    /** [llx lly urx ury] as a rectangle, corners in any order. */
    public Rectangle toRectangle() {
        float x1 = getAsFloat(0), y1 = getAsFloat(1), x2 = getAsFloat(2), y2 = getAsFloat(3);
        return new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }
}
