package com.wellaren.db;

import android.app.Activity;
import android.content.res.Resources;

/**
 * Keeps the application's resources on the configuration the activity now has (orientation,
 * screen size), so sizes worked out through the application context follow a rotation.
 */
public class ConfigurationHelper {
    public static void update(Activity activity) {
        Resources app = activity.getApplicationContext().getResources();
        Resources current = activity.getResources();
        app.updateConfiguration(current.getConfiguration(), current.getDisplayMetrics());
    }
}
