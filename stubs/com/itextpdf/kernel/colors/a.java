// Stand-in for iText 7's colour constants under the shortened name kernel.colors.a. Only the two
// the callers use: k (outline stroke, red) and l (cover fill that hides text, white).
package com.itextpdf.kernel.colors;

public class a {
    public static final Color k = new Color(1, 0, 0);
    public static final Color l = new Color(1, 1, 1);
}
