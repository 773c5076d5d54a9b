// Stand-in for iText 7's kernel.pdf.PdfWriter: the output a PdfDocument saves to when it is
// closed. The file is opened (created or truncated) at once, as iText does.
package com.itextpdf.kernel.pdf;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class PdfWriter {
    private final OutputStream out;

    public PdfWriter(String filename) throws FileNotFoundException {
        this.out = new FileOutputStream(filename);
    }

    public OutputStream getOutputStream() {
        return out;
    }
}
