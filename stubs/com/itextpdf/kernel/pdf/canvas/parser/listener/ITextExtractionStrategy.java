// Stand-in for iText 7's parser.listener.ITextExtractionStrategy:
// a listener whose getResultantText() gives the text it collected.
package com.itextpdf.kernel.pdf.canvas.parser.listener;

public interface ITextExtractionStrategy extends TextListener {
    String getResultantText();
}
