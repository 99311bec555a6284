/*
 * Starts and stops KeepAliveService for the web layer, and lets it check and request the
 * battery-optimization exemption. The title, text and channel strings travel as extras on the
 * start intent. A missing value arrives as null, and the service then uses its own default.
 */
package com.norbelio.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "KeepAlive")
public class KeepAlivePlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        Context context = getContext();
        Intent intent = new Intent(context, KeepAliveService.class)
            .putExtra("title", call.getString("title"))
            .putExtra("text", call.getString("text"))
            .putExtra("channel", call.getString("channel"));

        // Resolves once the service start has been requested.
        try {
            // startForegroundService needs API 26. Any RuntimeException, such as the
            // IllegalStateException thrown when a foreground start is not allowed at that moment,
            // becomes START_FAILED.
            context.startForegroundService(intent);
            call.resolve();
        } catch (RuntimeException e) {
            call.reject(e.getMessage(), "START_FAILED");
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context context = getContext();
        // Resolves whether or not the service was running; the stopService result is ignored.
        context.stopService(new Intent(context, KeepAliveService.class));
        call.resolve();
    }

    /**
     * Whether the system exempts this app from battery optimizations.
     */
    @PluginMethod
    public void batteryStatus(PluginCall call) {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        JSObject result = new JSObject();
        // When no PowerManager is available, the app is reported as exempt.
        result.put("exempt", pm == null
            || pm.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        call.resolve(result);
    }

    /** Opens the OS dialog asking to exempt this app. Resolves when it opens. */
    @PluginMethod
    @SuppressLint("BatteryLife")
    public void requestBatteryExemption(PluginCall call) {
        Context context = getContext();
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:" + context.getPackageName()));
        try {
            getActivity().startActivity(intent);
        } catch (RuntimeException e) {
            // Fall back to the settings list.
            try {
                // This fallback screen lists all apps, so the user has to find this one.
                getActivity().startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (RuntimeException e2) {
                call.reject("No battery settings screen on this phone", "UNAVAILABLE");
                return;
            }
        }
        // Resolves as soon as a screen opens. The user's answer is not reported, so batteryStatus
        // has to be called again to learn it.
        call.resolve();
    }
}
