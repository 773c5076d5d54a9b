// Stand-in for iText 7's parser.listener.RegexBasedLocationExtractionStrategy: finds the
// regex in each processed page's text and gives, per match, the union of its glyph boxes.
package com.itextpdf.kernel.pdf.canvas.parser.listener;

import com.itextpdf.kernel.geom.Rectangle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexBasedLocationExtractionStrategy implements TextListener {
    private final Pattern pattern;
    private final List<IPdfTextLocation> locations = new ArrayList<>();

    public RegexBasedLocationExtractionStrategy(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    @Override
    public void page(int pageNumber, List<Glyph> glyphs) {
        StringBuilder text = new StringBuilder();
        List<Glyph> owners = new ArrayList<>();
        for (Glyph glyph : glyphs) {
            for (int n = 0; n < glyph.text.length(); n++) {
                owners.add(glyph);
            }
            text.append(glyph.text);
        }
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            float left = Float.MAX_VALUE, bottom = Float.MAX_VALUE, right = -Float.MAX_VALUE, top = -Float.MAX_VALUE;
            for (int n = matcher.start(); n < matcher.end(); n++) {
                Glyph glyph = owners.get(n);
                if (glyph.isBreak) {
                    continue;
                }
                Rectangle box = glyph.box();
                left = Math.min(left, box.getLeft());
                bottom = Math.min(bottom, box.getBottom());
                right = Math.max(right, box.getRight());
                top = Math.max(top, box.getTop());
            }
            if (left <= right) {
                locations.add(new IPdfTextLocation(new Rectangle(left, bottom, right - left, top - bottom), pageNumber));
            }
        }
    }

    public Collection<IPdfTextLocation> getResultantLocations() {
        return locations;
    }
}
