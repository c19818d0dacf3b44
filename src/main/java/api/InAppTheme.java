package api;

import android.graphics.Typeface;

/**
 * Colours of an in-app message (as "#RRGGBB" strings) and the typeface of its texts (null for the
 * default one).
 */
public class InAppTheme {
    public final String titleColor;
    public final String descriptionColor;
    public final String bgColor;
    public final String actionLabelColor;
    public final String actionBgColor;
    public final transient Typeface typeface;

    public InAppTheme(String titleColor, String descriptionColor, String bgColor, String actionLabelColor,
                      String actionBgColor, Typeface typeface) {
        this.titleColor = titleColor;
        this.descriptionColor = descriptionColor;
        this.bgColor = bgColor;
        this.actionLabelColor = actionLabelColor;
        this.actionBgColor = actionBgColor;
        this.typeface = typeface;
    }
}
