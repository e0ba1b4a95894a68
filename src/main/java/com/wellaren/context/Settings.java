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

    /**
     * The article layout of a module that has none of its own (LIST, CARD_FLAT, GRID...).
     */
    public String getDefaultLayout() {
        return preferences.getString("DefaultLayout", "LIST");
    }

    public boolean isConfirmMarkAllRead() {
        return preferences.getBoolean("ConfirmMarkAllRead", true);
    }

    /**
     * Whether starring an article also marks it unread.
     */
    public boolean isUnreadOnStar() {
        return preferences.getBoolean("UnreadOnStar", false);
    }

    /**
     * Whether article lists leave out read articles; an article list resets it when it opens.
     */
    public boolean isHideRead() {
        return preferences.getBoolean("HideRead", false);
    }

    public void setHideRead(boolean hideRead) {
        preferences.edit().putBoolean("HideRead", hideRead).apply();
    }

    /**
     * Clears the article filter: lists show read articles again.
     */
    public void resetFilter() {
        setHideRead(false);
    }

    /**
     * The article order: an index into R.array.sortarticleby_entries (0 newest first, 1 oldest first).
     */
    public int getSortOrder() {
        return preferences.getInt("SortOrder", 0);
    }

    public void setSortOrder(int sortOrder) {
        preferences.edit().putInt("SortOrder", sortOrder).apply();
    }
}
