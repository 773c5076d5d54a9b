// Stand-in for iText 7's kernel.colors.Color: an RGB colour (components 0..1) that the canvas
// stand-in hands to PDFBox as a DeviceRGB PDColor.
package com.itextpdf.kernel.colors;

import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;

public class Color {
    private final float[] rgb;

    public Color(float r, float g, float b) {
        this.rgb = new float[] {r, g, b};
    }

    public PDColor toPDColor() {
        return new PDColor(rgb.clone(), PDDeviceRGB.INSTANCE);
    }
}
