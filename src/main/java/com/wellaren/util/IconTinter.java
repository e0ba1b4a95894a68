/*
 * Recolours a menu item's icon in place with a colour resource; an item without an icon is left
 * alone.
 */
package com.wellaren.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

public class IconTinter {
    /**
     * Tints the menu item's icon with the colour resource.
     */
    public static void tint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate keeps the colour filter off the drawable state shared with other uses of the
            // same icon resource.
            icon = icon.mutate();
            icon.setColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN);
            item.setIcon(icon);
        }
    }
}
