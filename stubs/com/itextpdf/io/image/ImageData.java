// Stand-in for iText 7's io.image.ImageData: the encoded image (PNG, JPEG, ...) as given; the
// signature appearance turns it into a PDFBox image XObject of the document it is drawn in.
package com.itextpdf.io.image;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class ImageData {
    private final byte[] bytes;

    ImageData(byte[] bytes) {
        this.bytes = bytes;
    }

    public PDImageXObject toXObject(PDDocument document) throws IOException {
        return PDImageXObject.createFromByteArray(document, bytes, null);
    }
}
