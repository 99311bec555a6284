/*
 * Thin setters for system-bar behavior and appearance on a WindowInsetsController.
 */
package app.bridge;

import android.view.WindowInsetsController;

/** Version-gated calls on the system-bars WindowInsetsController (API 30). */
public abstract class InsetsControllerHelper {

    public static void setBarsBehaviorTransient(WindowInsetsController window) {
        window.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    public static void setBarsAppearanceDark(WindowInsetsController window) {
        // The mask limits the change to the light-status-bars bit: this sets it and
        // clearBarsAppearance clears it, leaving every other bit as it was.
        window.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void clearBarsAppearance(WindowInsetsController window) {
        window.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}
