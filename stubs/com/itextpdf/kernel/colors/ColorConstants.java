// Stand-in for iText 7's colour constants, kernel.colors.ColorConstants. Only the two
// the callers use: RED (outline stroke) and WHITE (cover fill that hides text).
package com.itextpdf.kernel.colors;

public class ColorConstants {
    public static final Color RED = new Color(1, 0, 0);
    public static final Color WHITE = new Color(1, 1, 1);
}
