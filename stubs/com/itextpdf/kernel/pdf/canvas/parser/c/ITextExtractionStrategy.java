// Stand-in for iText 7's parser.listener.ITextExtractionStrategy (here in
// parser.c): a listener whose getResultantText() gives the text it collected.
package com.itextpdf.kernel.pdf.canvas.parser.c;

public interface ITextExtractionStrategy extends TextListener {
    String getResultantText();
}
