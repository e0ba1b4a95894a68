package app.core.common;

import android.graphics.Color;

public class ColorMath {
    /**
     * The colour with each channel lowered by the fraction given (0.2 keeps 80%).
     */
    public static int darken(int color, double fraction) {
        double keep = 1 - fraction;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}
