/*
 * Each lookup gets a one-attribute TypedArray from the context's theme, reads index 0 with a
 * default for the missing case, and recycles the array. getThemedContext lets callers run these
 * same lookups against another theme.
 */
package com.velrovan.preikanankiri;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour the theme gives attrId, 0 when it gives none.
     */
    public static int getAttrColor(Context context, int attrId) {
        // The array holds only attrId, so index 0 is its value.
        TypedArray a = context.obtainStyledAttributes(new int[]{attrId});
        try {
            // Returns 0 when the attribute is unset, which is the same int as transparent black.
            return a.getColor(0, 0);
        } finally {
            // recycle runs in finally so the pooled array is returned even if reading throws; the
            // array must not be used after this.
            a.recycle();
        }
    }

    /**
     * The resource the theme gives attrId (e.g. the style of R.attr.toolbar_theme), 0 when none.
     */
    public static int getAttrResourceId(Context context, int attrId) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attrId});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The context with the theme themeResId laid over its own theme.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of the context's theme, black when it has none.
     */
    public static int getTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // Color.BLACK is only the default; if the attribute is a colour state list, its
            // default colour is returned.
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /**
     * The secondary text colour of the context's theme, fallback when it has none.
     */
    public static int getSecondaryColor(Context context, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
