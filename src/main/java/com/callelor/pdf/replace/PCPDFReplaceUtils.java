/*
 * Replaces "${key}" placeholders in a PDF by covering each match with a white box and writing its
 * value on top. doOverText turns each replacement key into a regex, getTextPosition finds the
 * match rectangles page by page, and overText reopens the source and paints those areas in a
 * content stream after each page's own. The two passes share only the list of lists, whose outer
 * index is the page number minus one, so both must read the same source file.
 */
package com.callelor.pdf.replace;

import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.kernel.pdf.canvas.parser.listener.IPdfTextLocation;
import com.itextpdf.kernel.pdf.canvas.parser.listener.RegexBasedLocationExtractionStrategy;
import com.itextpdf.kernel.pdf.canvas.parser.PdfCanvasProcessor;
import com.callelor.pdf.replace.dto.OverAreaDTO;
import com.callelor.pdf.replace.dto.OverTextDTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class PCPDFReplaceUtils {

    public static void doOverText(OverTextDTO overTextDTO) throws IOException {
        // Each key is searched as a "${key}" placeholder
        Map<String, String> patterns = new HashMap<>();
        Iterator<String> keyIterator = overTextDTO.getReplaceMap().keySet().iterator();

        while(keyIterator.hasNext()) {
            String key = keyIterator.next();
            // The key is quoted in the regex, so regex metacharacters in a key match literally.
            // Key "name" gives \$\{\Qname\E\}, which matches "${name}".
            patterns.put(key, "\\$\\{" + Pattern.quote(key) + "\\}");
        }

        // Both passes read the source and write finishFilePath, so the output of getTextPosition,
        // which also outlines each match in red, is replaced by the output of overText.
        List<List<OverAreaDTO>> textPosition = getTextPosition(overTextDTO.getSourceFilePath(), overTextDTO.getFinishFilePath(), patterns, overTextDTO.getReplaceMap());
        overText(overTextDTO.getSourceFilePath(), overTextDTO.getFinishFilePath(), textPosition, overTextDTO.getFont());
    }

    /**
     * Each page's list holds one area per match of every key, tagged with the key and its value
     * from replaceMap, so a key missing from replaceMap gives a null value. A page with no matches
     * still gets an empty list, which keeps list positions aligned with page numbers.
     */
    public static List<List<OverAreaDTO>> getTextPosition(String sourceFilePath, String finishFilePath, Map<String, String> patterns, Map<String, String> replaceMap) throws IOException {
        PdfReader reader = new PdfReader(sourceFilePath);
        PdfDocument document = new PdfDocument(reader, new PdfWriter(finishFilePath));
        List<List<OverAreaDTO>> pages = new ArrayList<>();
        try {

        for(int pageNumber = 1; pageNumber <= document.getNumberOfPages(); ++pageNumber) {
            List<OverAreaDTO> areas = new ArrayList<>();
            Iterator<String> keyIterator = patterns.keySet().iterator();

            while(keyIterator.hasNext()) {
                String key = keyIterator.next();
                PdfPage page = document.getPage(pageNumber);
                // Each key runs its own full pass over the page content, so a page searched for
                // three keys is parsed three times.
                RegexBasedLocationExtractionStrategy strategy = new RegexBasedLocationExtractionStrategy(patterns.get(key));
                (new PdfCanvasProcessor(strategy)).processPageContent(page);
                Collection<IPdfTextLocation> locations = strategy.getResultantLocations();
                PdfCanvas canvas = new PdfCanvas(page);
                canvas.setLineWidth(0.5F);
                Iterator<IPdfTextLocation> locationIterator = locations.iterator();

                while(locationIterator.hasNext()) {
                    IPdfTextLocation location = locationIterator.next();
                    Rectangle rectangle = location.getRectangle();
                    // The match is outlined with a 0.5-point red stroke in the content written to
                    // finishFilePath.
                    canvas.rectangle(rectangle);
                    canvas.setStrokeColor(ColorConstants.RED);
                    canvas.stroke();
                    OverAreaDTO area = new OverAreaDTO();
                    area.setPageNum(location.getPageNumber());
                    area.setX(rectangle.getX());
                    area.setY(rectangle.getY());
                    area.setWidth(rectangle.getWidth());
                    area.setHeight(rectangle.getHeight());
                    area.setKey(key);
                    area.setValue(replaceMap.get(key));
                    areas.add(area);
                }
            }

            pages.add(areas);
        }

        } finally {
            // Closing writes finishFilePath and also releases the source reader.
            document.close();
        }
        return pages;
    }

    public static void overText(String sourceFilePath, String finishFilePath, List<List<OverAreaDTO>> pages, PdfFont font) throws IOException {
        PdfDocument document = new PdfDocument(new PdfReader(sourceFilePath), new PdfWriter(finishFilePath));
        try {

        for(int pageNumber = 1; pageNumber <= document.getNumberOfPages(); ++pageNumber) {
            // The new content stream comes after the page's existing ones, so the boxes and text
            // paint over the original placeholders.
            PdfCanvas canvas = new PdfCanvas(document.getPage(pageNumber).newContentStreamAfter(), document.getPage(pageNumber).getResources(), document);
            canvas.saveState();
            // Areas are taken by list position, not by their stored page number; a list shorter
            // than the page count throws IndexOutOfBoundsException.
            List<OverAreaDTO> areas = pages.get(pageNumber - 1);
            Iterator<OverAreaDTO> areaIterator = areas.iterator();

            OverAreaDTO area;
            // Cover the original placeholders
            while(areaIterator.hasNext()) {
                area = areaIterator.next();
                canvas.setFillColor(ColorConstants.WHITE);
                // All rectangles join one path filled once below; each is shifted up 0.35 points,
                // so an area at x=100, y=700 sized 60 x 12 is covered from y=700.35 to 712.35.
                canvas.rectangle((double)area.getX().floatValue(), (double)area.getY().floatValue() + 0.35D, (double)area.getWidth().floatValue(), (double)area.getHeight().floatValue());
            }

            canvas.fill();
            // Restoring drops the white fill colour before any text is drawn, so the text is not
            // painted white.
            canvas.restoreState();
            canvas.beginText();
            areaIterator = areas.iterator();

            // Write the replacement values over the covered areas
            while(areaIterator.hasNext()) {
                area = areaIterator.next();
                // The font size equals the match height, so a 12-point-high placeholder gets
                // 12-point text.
                canvas.setFontAndSize(font, area.getHeight());
                // The baseline sits 1.5 points above the area's bottom edge, at (100, 701.5) for
                // the area above; newlineShowText first moves down by the current leading, then
                // shows the value.
                canvas.setTextMatrix(area.getX().floatValue(), area.getY().floatValue() + 1.5F);
                canvas.newlineShowText(area.getValue());
            }

            canvas.endText();
        }
        } finally {
            document.close();
        }
    }
}
