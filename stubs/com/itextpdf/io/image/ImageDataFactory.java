// Stand-in for iText 7's io.image.ImageDataFactory: an image from a file
// path or URL, or from bytes.
package com.itextpdf.io.image;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageDataFactory {
    /** A path to a local file, or a URL ("file:", "http:", ...). */
    public static ImageData create(String filename) throws MalformedURLException {
        URL url = filename.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") && !new File(filename).exists()
                ? new URL(filename) : new File(filename).toURI().toURL();
        try (InputStream in = url.openStream()) {
            return new ImageData(in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ImageData create(byte[] bytes) {
        return new ImageData(bytes.clone());
    }
}
