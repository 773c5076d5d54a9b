// Stand-in for iText 7's input stream over a random access source (shortened name io.source.i).
package com.itextpdf.io.source;

import java.io.ByteArrayInputStream;

public class i extends ByteArrayInputStream {
    public i(IRandomAccessSource source) {
        super(source.getBytes());
    }
}
