/*
 * Builds a one-page PDF holding the placeholder "${name}", then uses getTextPosition with one
 * regex per key to locate it. It then fills the placeholder with doOverText, which covers the box
 * in white and writes the value inside it. The located box is checked against Helvetica metrics,
 * and the page's final content stream is checked for the fill and text operators in order. Both
 * files are rendered so that non-white pixels can be counted inside the box before and after
 * filling.
 */
package com.callelor.pdf.replace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.callelor.pdf.replace.dto.OverAreaDTO;
import com.callelor.pdf.replace.dto.OverTextDTO;
import com.itextpdf.kernel.font.PdfFont;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PCPDFReplaceUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void coversPlaceholdersAndWritesValues() throws Exception {
        File source = folder.newFile("form.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                cs.newLineAtOffset(72, 700);
                cs.showText("Name: ${name}");
                cs.endText();
            }
            doc.save(source);
        }
        // Only a path here; the test reads this file only after doOverText has run.
        File finish = new File(folder.getRoot(), "filled.pdf");

        // Keys map to regular expressions, so "$" and the braces are escaped to match literally.
        Map<String, String> patterns = Collections.singletonMap("name", "\\$\\{name\\}");
        // The result holds one list per page with a match; each area records its page number and
        // the value for its key.
        List<List<OverAreaDTO>> pages = PCPDFReplaceUtils.getTextPosition(source.getPath(), finish.getPath(), patterns,
                Collections.singletonMap("name", "Alice"));
        assertEquals(1, pages.size());
        assertEquals(1, pages.get(0).size());
        OverAreaDTO area = pages.get(0).get(0);
        assertEquals(1, area.getPageNum());
        assertEquals("Alice", area.getValue());
        // "${name}" starts after "Name: " (38.68 units of 12pt Helvetica); the box runs from the
        // descent line to the ascent line around the baseline at 700
        assertEquals(72 + 38.68, area.getX(), 0.5);
        assertTrue(area.getY() < 700 && area.getY() + area.getHeight() > 700 + 8);

        Map<String, String> values = new HashMap<>();
        values.put("name", "Alice");
        OverTextDTO dto = new OverTextDTO();
        dto.setSourceFilePath(source.getPath());
        dto.setFinishFilePath(finish.getPath());
        dto.setReplaceMap(values);
        // A standard Type 1 font that iText can use without a font file; the output is read back
        // with PDFBox.
        dto.setFont(PdfFont.createStandard("Helvetica"));
        PCPDFReplaceUtils.doOverText(dto);

        // The value is written in the placeholder's box, after a white cover over the whole box
        try (PDDocument doc = Loader.loadPDF(finish)) {
            // The test expects the cover and the value in the page's last content stream, so the
            // loop keeps the final one.
            Iterator<PDStream> streams = doc.getPage(0).getContentStreams();
            PDStream last = null;
            while (streams.hasNext()) {
                last = streams.next();
            }
            String ops;
            try (InputStream in = last.createInputStream()) {
                // ISO-8859-1 maps each byte to one character, so operators and the literal string
                // stay intact whatever bytes the stream holds.
                ops = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            }
            // "1 1 1 rg" sets a white fill, "re f" fills the rectangle, and "(Alice) Tj" shows the
            // value; the order means the cover is painted before the text. The (?s) flag lets .*
            // cross line breaks.
            assertTrue(ops, ops.matches("(?s).*1 1 1 rg\\s.*re\\s+f.*\\(Alice\\) Tj.*"));
        }
        // "Alice" is narrower than "${name}": past its end the box shows only the cover
        float strip = area.getX() + 32;
        // Before filling, the placeholder's glyphs leave dark pixels in the strip.
        assertTrue(darkPixels(source, strip, area) > 0);
        // After filling, the white cover hides them and the shorter value does not reach the
        // strip.
        assertEquals(0, darkPixels(finish, strip, area));
        // Counting from the box's left edge takes in the value's own glyphs, so the cover has not
        // hidden it.
        assertTrue(darkPixels(finish, area.getX(), area) > 0);
    }

    /** Non-white pixels of page 1 in the box, from x = left to the box's right edge (72 dpi). */
    private static int darkPixels(File pdf, float left, OverAreaDTO box) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            // With no scale argument PDFBox renders at 72 dpi, one pixel per PDF unit, so box
            // coordinates can serve as pixel indexes.
            BufferedImage image = new PDFRenderer(doc).renderImage(0);
            // PDF y grows upward from the bottom and image rows grow downward, so a row is
            // pageHeight minus y.
            float pageHeight = doc.getPage(0).getMediaBox().getHeight();
            int dark = 0;
            // The scan stops one pixel short of the right edge, and the row loop trims one pixel
            // at top and bottom, so partly covered edge pixels are not counted.
            for (int x = (int) Math.ceil(left); x < box.getX() + box.getWidth() - 1; x++) {
                // For a box at y = 697 with height 12 on an 841.89-high page, rows run from (int)
                // 132.89 + 1 = 133 up to below 143.89, that is, rows 133 to 143.
                for (int y = (int) (pageHeight - box.getY() - box.getHeight()) + 1; y < pageHeight - box.getY() - 1; y++) {
                    // Alpha is masked off and only pure white counts as blank, so any grey from
                    // glyph edges counts as dark.
                    if ((image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
                        dark++;
                    }
                }
            }
            return dark;
        }
    }
}
