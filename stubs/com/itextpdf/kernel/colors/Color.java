// Stand-in for iText 7's kernel.colors.Color: an RGB colour (components 0..1) that the canvas
// stand-in hands to PDFBox (rg / RG operators).
package com.itextpdf.kernel.colors;

public class Color {
    private final float[] rgb;

    public Color(float r, float g, float b) {
        this.rgb = new float[] {r, g, b};
    }

    public float getRed() { return rgb[0]; }
    public float getGreen() { return rgb[1]; }
    public float getBlue() { return rgb[2]; }
}
