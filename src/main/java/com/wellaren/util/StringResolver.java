package com.wellaren.util;

import android.content.Context;

public class StringResolver {
    /**
     * A title given as "@string/name" is the app's string of that name; any other text is itself.
     */
    public static String resolve(Context context, String text) {
        if (text != null && text.startsWith("@string/")) {
            int id = context.getResources().getIdentifier(text.substring(8), "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return text;
    }
}
