// Stand-in for iText 7's text extraction strategy interface (shortened name parser.c.j): a
// listener whose b() gives the text it collected.
package com.itextpdf.kernel.pdf.canvas.parser.c;

public interface j extends TextListener {
    String b();
}
