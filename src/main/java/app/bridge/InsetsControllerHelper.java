/*
 * Thin setters for system-bar behavior and appearance on a WindowInsetsController.
 */
package app.bridge;

import android.view.WindowInsetsController;

/** Version-gated calls on the system-bars WindowInsetsController (API 30). */
public abstract class InsetsControllerHelper {

    public static void setBarsBehaviorTransient(WindowInsetsController window) {
        window.setSystemBarsBehavior(2);
    }

    public static void setBarsAppearanceDark(WindowInsetsController window) {
        // Mask 8 limits the change to that one appearance bit: (8, 8) sets it and
        // clearBarsAppearance's (0, 8) clears it, leaving every other bit as it was.
        window.setSystemBarsAppearance(8, 8);
    }

    public static void clearBarsAppearance(WindowInsetsController window) {
        window.setSystemBarsAppearance(0, 8);
    }
}
