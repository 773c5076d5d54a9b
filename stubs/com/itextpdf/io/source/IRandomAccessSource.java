// Stand-in for iText 7's io.source.IRandomAccessSource: a view of bytes; here held in memory.
package com.itextpdf.io.source;

public class IRandomAccessSource {
    private final byte[] bytes;

    public IRandomAccessSource(byte[] bytes) {
        this.bytes = bytes;
    }

    public long length() {
        return bytes.length;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
