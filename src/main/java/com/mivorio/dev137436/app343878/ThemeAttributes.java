package com.mivorio.dev137436.app343878;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /**
     * The resource that a theme attribute points at, or 0 when the theme doesn't set it.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The background colour (colorPrimary) that a toolbar style gives; black when it gives none.
     */
    public static int resolveStyle(Context context, int styleRes) {
        TypedArray a = context.obtainStyledAttributes(styleRes, new int[]{R.attr.colorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /**
     * White on a dark colour, black on a light one, by the colour's perceived brightness.
     */
    public static int contrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }

    /**
     * A quarter of the background mixed into the foreground: a softer colour that stays readable.
     */
    public static int blendColor(int background, int foreground) {
        return Color.argb(Color.alpha(foreground),
                (Color.red(background) + 3 * Color.red(foreground)) / 4,
                (Color.green(background) + 3 * Color.green(foreground)) / 4,
                (Color.blue(background) + 3 * Color.blue(foreground)) / 4);
    }
}
