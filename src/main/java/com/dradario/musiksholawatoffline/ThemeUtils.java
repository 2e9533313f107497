/*
 * Static helpers that resolve attributes of a Context's theme into resource ids, colours and a
 * dimmed text colour, or wrap a context in another theme.
 */
package com.dradario.musiksholawatoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {

    /**
     * Only static members, so the class is never instantiated.
     */
    private ThemeUtils() {
    }

    /**
     * @param context Context whose theme is read.
     * @param attr Theme attribute, e.g. R.attr.toolbar_theme.
     * @return The resource id the attribute refers to, or 0 if it is not set.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId is the final resource and
        // not another attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @param context Base context.
     * @param themeResId Theme (overlay) to apply on top of the context's theme.
     * @return A context with the given theme.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * @param context Context whose theme is read.
     * @return The theme's primary text colour (android:textColorPrimary).
     */
    public static int getTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // Black is used when the theme does not define the attribute. The array is recycled right
        // after, so it must not be read again.
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * @param context Context whose theme is read.
     * @param baseColor Colour to dim.
     * @return The base colour dimmed by the theme's android:disabledAlpha (half when unset).
     */
    public static int getSecondaryTextColor(Context context, int baseColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // 0.5 is used when the theme does not define disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Keeps the RGB bits and scales only the alpha byte. Example: 0xFF112233 with alpha 0.5
        // gives round(255 × 0.5) = 128, so the result is 0x80112233.
        return (baseColor & 0x00FFFFFF) | (Math.round(Color.alpha(baseColor) * alpha) << 24);
    }

    /**
     * @param context Context whose theme is read.
     * @param attr Colour attribute, e.g. R.attr.colorPrimary.
     * @return The colour value, or 0 if the attribute is not set.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A non-zero resourceId means the attribute points at a colour resource, which is resolved
        // here. Otherwise data already holds the literal colour. An unset attribute also returns
        // 0, the same value as transparent black.
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }
}
