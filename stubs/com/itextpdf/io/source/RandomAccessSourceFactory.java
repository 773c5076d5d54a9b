// Stand-in for iText 7's io.source.RandomAccessSourceFactory: createRanged joins the byte ranges
// (offset/length pairs, as in a signature's /ByteRange) of a source into one.
package com.itextpdf.io.source;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class RandomAccessSourceFactory {
    public IRandomAccessSource createRanged(IRandomAccessSource source, long[] ranges) throws IOException {
        byte[] all = source.getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int n = 0; n + 1 < ranges.length; n += 2) {
            long start = ranges[n], length = ranges[n + 1];
            if (start < 0 || length < 0 || start + length > all.length) {
                throw new IOException("Byte range " + start + "+" + length + " lies outside the file (" + all.length + " bytes)");
            }
            out.write(all, (int) start, (int) length);
        }
        return new IRandomAccessSource(out.toByteArray());
    }
}
