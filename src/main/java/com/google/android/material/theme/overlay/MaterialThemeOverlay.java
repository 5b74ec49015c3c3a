/*
 * Wraps a Context in a ContextThemeWrapper for the materialThemeOverlay resolved from the attrs,
 * default style attribute and default style resource, then applies any android:theme or app theme
 * from the attrs on top. The original context comes back when no overlay is set, or when it is
 * already a ContextThemeWrapper with that exact theme resource, so repeated wrapping is skipped.
 */
package com.google.android.material.theme.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class MaterialThemeOverlay {
    /**
     * Index 0 is android:theme and index 1 the app theme; obtainAndroidThemeOverlayId prefers the
     * first.
     */
    private static final int[] ANDROID_THEME_OVERLAY_ATTRS = {android.R.attr.theme, R.attr.theme};
    private static final int[] MATERIAL_THEME_OVERLAY_ATTR = {R.attr.materialThemeOverlay};

    public static Context wrap(Context context, AttributeSet attrs,
                                            int defStyleAttr, int defStyleRes) {
        int themeOverlayResourceId = obtainMaterialThemeOverlayId(context, attrs, defStyleAttr, defStyleRes);
        boolean hasThemeOverlay = false;

        if (context instanceof ContextThemeWrapper) {
            hasThemeOverlay = ((ContextThemeWrapper) context).getThemeResId() == themeOverlayResourceId;
        }

        if (themeOverlayResourceId != 0 && !hasThemeOverlay) {
            Context wrappedContext = new ContextThemeWrapper(context, themeOverlayResourceId);
            int androidThemeResourceId = obtainAndroidThemeOverlayId(context, attrs);
            if (androidThemeResourceId != 0) {
                // force is true, so the view's own theme attributes replace values the overlay
                // set.
                wrappedContext.getTheme().applyStyle(androidThemeResourceId, true);
            }
            return wrappedContext;
        }
        return context;
    }

    private static int obtainAndroidThemeOverlayId(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, ANDROID_THEME_OVERLAY_ATTRS);
        int androidThemeResId = array.getResourceId(0, 0);
        int appThemeResId = array.getResourceId(1, 0);
        // The TypedArray is recycled once both ids are read.
        array.recycle();
        return (androidThemeResId != 0 ? androidThemeResId : appThemeResId);
    }

    private static int obtainMaterialThemeOverlayId(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray array = context.obtainStyledAttributes(attrs, MATERIAL_THEME_OVERLAY_ATTR, defStyleAttr, defStyleRes);
        int materialOverlayResId = array.getResourceId(0, 0);
        array.recycle();
        return materialOverlayResId;
    }

}
