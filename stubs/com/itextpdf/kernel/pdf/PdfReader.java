// Stand-in for iText 7's kernel.pdf.PdfReader: keeps the source PDF's bytes, which PdfDocument
// hands to PDFBox and the signature code reads byte ranges from.
package com.itextpdf.kernel.pdf;

import com.itextpdf.io.source.RandomAccessFileOrArray;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PdfReader implements Closeable {
    private final byte[] bytes;

    public PdfReader(String filename) throws IOException {
        this.bytes = Files.readAllBytes(Paths.get(filename));
    }

    public PdfReader(File file) throws IOException {
        this.bytes = Files.readAllBytes(file.toPath());
    }

    public PdfReader(InputStream is) throws IOException {
        this.bytes = is.readAllBytes();
    }

    public byte[] getBytes() {
        return bytes;
    }

    public RandomAccessFileOrArray getSafeFile() {
        return new RandomAccessFileOrArray(bytes);
    }

    /** The bytes were read whole when the reader was made, so no file stays open. */
    @Override
    public void close() {
    }
}
