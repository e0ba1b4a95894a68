package com.wellaren.context;

import com.wellaren.helper.ErrorLogger;

/**
 * Stand-in for the analytics service: screens are only logged.
 */
public class Analytics {
    public void trackScreen(String screenName) {
        ErrorLogger.debug("screen " + screenName);
    }
}
