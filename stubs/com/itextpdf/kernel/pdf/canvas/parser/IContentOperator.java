// Stand-in for iText 7's parser.IContentOperator. The callers only pass
// empty maps of it to the processor, so it has no members.
package com.itextpdf.kernel.pdf.canvas.parser;

public interface IContentOperator {
}
