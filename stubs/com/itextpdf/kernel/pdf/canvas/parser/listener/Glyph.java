// Part of the stand-in for iText 7's text parsing (kernel.pdf.canvas.parser), over PDFBox's text
// stripper: one glyph in PDF user space (baseline origin, advance width, ascent above and descent
// below the baseline), or a word/line break the stripper put between glyphs (text " " or "\n",
// no box).
package com.itextpdf.kernel.pdf.canvas.parser.listener;

import com.itextpdf.kernel.geom.Rectangle;

public final class Glyph {
    public final String text;
    public final boolean isBreak;
    public final float x;
    public final float baseline;
    public final float width;
    public final float ascent;
    public final float descent;

    public Glyph(String text, float x, float baseline, float width, float ascent, float descent) {
        this.text = text;
        this.isBreak = false;
        this.x = x;
        this.baseline = baseline;
        this.width = width;
        this.ascent = ascent;
        this.descent = descent;
    }

    private Glyph(String separator) {
        this.text = separator;
        this.isBreak = true;
        this.x = this.baseline = this.width = this.ascent = this.descent = 0;
    }

    public static Glyph separator(String separator) {
        return new Glyph(separator);
    }

    /** From the descent line to the ascent line, as wide as the glyph's advance. */
    public Rectangle box() {
        return new Rectangle(x, baseline - descent, width, ascent + descent);
    }
}
