// Stand-in for iText 7's io.source.RASInputStream, an input stream over a random access source.
package com.itextpdf.io.source;

import java.io.ByteArrayInputStream;

public class RASInputStream extends ByteArrayInputStream {
    public RASInputStream(IRandomAccessSource source) {
        super(source.getBytes());
    }
}
