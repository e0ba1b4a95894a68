package com.wellaren.context;

import com.wellaren.core.type.ScreenType;

/**
 * The screen the user is on, reported to analytics as it changes.
 */
public class ScreenState {
    public final Analytics analytics;
    public ScreenType currentScreen;

    public ScreenState(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setCurrentScreen(ScreenType screen) {
        if (screen != currentScreen) {
            currentScreen = screen;
            analytics.trackScreen(screen.name());
        }
    }
}
