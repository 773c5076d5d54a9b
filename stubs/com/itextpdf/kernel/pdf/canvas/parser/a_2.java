// Stand-in for iText 7's content-operator type (shortened name parser.a_2). The callers only pass
// empty maps of it to the processor, so it has no members.
package com.itextpdf.kernel.pdf.canvas.parser;

public interface a_2 {
}
