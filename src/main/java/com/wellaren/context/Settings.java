package com.wellaren.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's settings, kept in the app's default SharedPreferences.
 */
public class Settings {
    public final SharedPreferences preferences;

    public Settings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * 1: search from the menu item; 2: from the search field in the app bar.
     */
    public int getSearchMode() {
        return preferences.getInt("SearchMode", 1);
    }

    public boolean isDarkTheme() {
        return preferences.getBoolean("DarkTheme", false);
    }
}
