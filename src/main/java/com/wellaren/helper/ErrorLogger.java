package com.wellaren.helper;

import android.util.Log;

/**
 * The app's one error log: writes to Android's log under one tag.
 */
public class ErrorLogger {
    public static final String TAG = "App";

    public static void error(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
