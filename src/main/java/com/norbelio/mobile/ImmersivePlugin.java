/*
 * Lets the web layer switch the activity into full screen with a chosen orientation lock, and back
 * again. enter and exit record the wanted state in the fields, then post a task to the UI thread,
 * where apply or restore change the window and the call resolves. The on flag outlives pauses, so
 * a resume posts work again while full screen is active.
 */
package com.norbelio.mobile;

import app.bridge.ImmersiveTask;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;


@CapacitorPlugin(name = "Immersive")
public class ImmersivePlugin extends Plugin {

    /**
     * True between enter and exit. It is written by the bridge calls and read in handleOnResume.
     */
    private boolean on = false;
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

    @PluginMethod
    public void enter(PluginCall call) {
        String mode = call.getString("orientation", "landscape");
        // "portrait" gives sensor portrait and "any" gives no lock. Every other value, including
        // an unknown one, gives sensor landscape.
        orientation = "portrait".equals(mode) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            : "any".equals(mode) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        on = true;
        // Changes to the window must run on the UI thread.
        getActivity().runOnUiThread(new ImmersiveTask(this, call, 1));
    }

    @PluginMethod
    public void exit(PluginCall call) {
        on = false;
        getActivity().runOnUiThread(new ImmersiveTask(this, call, 0));
    }

    public static void runEnter(ImmersivePlugin owner, PluginCall call) { owner.enterImmersive(call); }
    public static void runExit(ImmersivePlugin owner, PluginCall call) { owner.exitImmersive(call); }

    @Override
    public void handleOnResume() {
        super.handleOnResume();
        // Nothing is posted once exit has cleared the flag.
        if (on) getActivity().runOnUiThread(() -> runApply(this));
    }

    private void enterImmersive(PluginCall call) {
        apply();
        call.resolve();
    }

    private void exitImmersive(PluginCall call) {
        restore();
        call.resolve();
    }

    public static void runApply(ImmersivePlugin owner) { owner.apply(); }

    // Locks the orientation and hides the system bars.
    private void apply() {
        Activity activity = getActivity();
        // The orientation comes from the most recent enter; it is the landscape default until
        // enter is called.
        activity.setRequestedOrientation(orientation);
        Window window = activity.getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    // Unlocks the orientation and shows the system bars again.
    private void restore() {
        Activity activity = getActivity();
        // Always unlocks, whatever orientation enter chose.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        Window window = activity.getWindow();
        WindowCompat.getInsetsController(window, window.getDecorView()).show(WindowInsetsCompat.Type.systemBars());
    }
}
