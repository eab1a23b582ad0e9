/*
 * Reads single colours out of a theme. resolveAttribute turns a theme attribute into the resource
 * it names, getThemedContext lays that resource over a context, and the two getters read one
 * colour from whatever context they are given, so a theme's colours are read through that wrapper.
 * Each getter obtains a one-entry attribute array, reads index 0 with its default, and recycles
 * the array before returning.
 */
package com.lanlevan.podcast;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from a theme, such as the toolbar theme that the theme names in toolbar_theme, so
 * a page can colour its controls like its toolbar.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource that the context's theme gives the attribute, or 0 when it gives none. */
    static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to their end, so an attribute that points at another
        // attribute gives the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the theme (an overlay such as the toolbar theme) applied over its own. */
    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, the colour of a toolbar's title; white if it has none. */
    static int getTextColor(Context themedContext) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.WHITE);
        // Recycled only after the colour has been read, since the array may not be used once
        // recycled.
        a.recycle();
        return color;
    }

    /** The theme's accent colour, or fallback when it has none. */
    static int getAccentColor(Context themedContext, int fallback) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[]{R.attr.colorAccent});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
