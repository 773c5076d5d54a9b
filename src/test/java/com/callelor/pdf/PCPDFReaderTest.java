/*
 * Writes a two-page A4 PDF with PDFBox, with two Helvetica lines on page 1 and nothing on page 2.
 * It then reads the file back through PCPDFReader, checking page count, default page width, the
 * text of each page, and text taken from a rectangle. Pages are numbered from 1, and rectangles
 * use PDF's lower-left origin.
 */
package com.callelor.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PCPDFReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsPageTextAndTextInRectangle() throws Exception {
        File pdf = folder.newFile("text.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                // 72 points from the left and 700 up from the bottom of the page.
                cs.newLineAtOffset(72, 700);
                cs.showText("Invoice number 42");
                // The offset is relative to the start of the previous line, so the second line
                // starts at (72, 400).
                cs.newLineAtOffset(0, -300);
                cs.showText("Total due 99");
                cs.endText();
            }
            doc.addPage(new PDPage(PDRectangle.A4));
            doc.save(pdf);
        }

        PCPDFReader reader = PCPDFReader.getInstance(pdf.getPath());
        assertEquals(2, reader.getNumberOfPages());
        // A4 is 210 mm × 72 / 25.4 ≈ 595.3 points wide, within the tolerance of 1.
        assertEquals(595, reader.getDefaultPageSize().getWidth(), 1);
        String text = reader.getTextFromPage(1);
        assertTrue(text, text.contains("Invoice number 42"));
        assertTrue(text, text.contains("Total due 99"));
        // A page with no text gives an empty string, not null.
        assertEquals("", reader.getTextFromPage(2));

        // Lower-left origin: the second line's baseline is at y = 400
        String region = reader.getTextFromPageRectangle(1, 60, 390, 300, 30);
        assertEquals("Total due 99", region);
        // A box around y = 700 catches only the first line.
        assertFalse(reader.getTextFromPageRectangle(1, 60, 690, 300, 30).contains("Total"));
    }
}
