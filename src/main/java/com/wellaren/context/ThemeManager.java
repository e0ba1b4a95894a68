/*
 * Derives theme colours from the dark-theme setting on every call, so a settings change shows up
 * the next time a colour is asked for.
 */
package com.wellaren.context;

import com.google.android.material.snackbar.Snackbar;

/**
 * The light or dark theme the settings choose, with its colours.
 */
public class ThemeManager {
    public static class ThemeConfig {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    public final Settings settings;

    public ThemeManager(Settings settings) {
        this.settings = settings;
    }

    public boolean isDarkTheme() {
        return settings.isDarkTheme();
    }

    public ThemeConfig getThemeConfig() {
        ThemeConfig config = new ThemeConfig();
        // MainActivity passes this value to Color.parseColor, so it must stay in a form that
        // method parses, such as #RRGGBB.
        config.ActionBarBgColor = isDarkTheme() ? "#212121" : "#F5F5F5";
        config.FloatActionButtonBgColor = "#E53935";
        return config;
    }

    public void applySnackbarStyle(Snackbar snackbar) {
        // Both values are opaque ARGB colours with alpha FF.
        snackbar.getView().setBackgroundColor(isDarkTheme() ? 0xFF424242 : 0xFF323232);
    }
}
