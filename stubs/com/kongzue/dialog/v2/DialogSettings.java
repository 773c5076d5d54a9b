// Stand-in for kongzue DialogV2's DialogSettings (com.kongzue.dialog.v2), which is not served: the global
// look of kongzue dialogs. The app only sets it; it shows no kongzue dialog.
package com.kongzue.dialog.v2;

public class DialogSettings {
    public static final int STYLE_MATERIAL = 0;
    public static final int STYLE_KONGZUE = 1;
    public static final int STYLE_IOS = 2;
    public static final int THEME_LIGHT = 0;
    public static final int THEME_DARK = 1;

    public static int style = STYLE_MATERIAL;
    public static int dialog_theme = THEME_LIGHT;
}
