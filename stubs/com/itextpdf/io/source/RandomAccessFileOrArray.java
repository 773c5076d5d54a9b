// Stand-in for iText 7's io.source.RandomAccessFileOrArray: the PDF file's bytes.
package com.itextpdf.io.source;

public class RandomAccessFileOrArray {
    private final byte[] bytes;

    public RandomAccessFileOrArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public IRandomAccessSource createSourceView() {
        return new IRandomAccessSource(bytes);
    }
}
