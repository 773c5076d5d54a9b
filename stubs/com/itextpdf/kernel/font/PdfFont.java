// Stand-in for iText 7's kernel.font.PdfFont, over PDFBox fonts. A PDFBox font belongs to one
// document, so this object keeps how to make it (a standard-14 name or TrueType bytes) and loads
// it once per PDDocument on first use.
package com.itextpdf.kernel.font;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

public class PdfFont {
    private final Standard14Fonts.FontName standardName;
    private final byte[] trueType;
    private final Map<PDDocument, PDFont> loaded = new WeakHashMap<>();

    private PdfFont(Standard14Fonts.FontName standardName, byte[] trueType) {
        this.standardName = standardName;
        this.trueType = trueType;
    }

    /** One of the 14 standard fonts by its PDF name, e.g. "Helvetica" (Latin text only). */
    public static PdfFont createStandard(String name) {
        Standard14Fonts.FontName fontName = Standard14Fonts.getMappedFontName(name);
        if (fontName == null) {
            throw new IllegalArgumentException("Not a standard font: " + name);
        }
        return new PdfFont(fontName, null);
    }

    /** A TrueType font (e.g. a CJK one), embedded as a subset where it is used. */
    public static PdfFont createTrueType(byte[] fontBytes) {
        return new PdfFont(null, fontBytes.clone());
    }

    public synchronized PDFont forDocument(PDDocument document) throws IOException {
        PDFont font = loaded.get(document);
        if (font == null) {
            font = standardName != null ? new PDType1Font(standardName)
                    : PDType0Font.load(document, new ByteArrayInputStream(trueType));
            loaded.put(document, font);
        }
        return font;
    }
}
