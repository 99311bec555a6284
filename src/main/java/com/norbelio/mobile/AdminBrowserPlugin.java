/*
 * Opens AdminBrowserActivity on the URL the web layer gives.
 */
package com.norbelio.mobile;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered with Capacitor under the name AdminBrowser, which the web layer uses to reach open.
 */
@CapacitorPlugin(name = "AdminBrowser")
public class AdminBrowserPlugin extends Plugin {

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url");
        // A null or empty url is rejected with code BAD_ARGS, and nothing is started.
        if (url == null || url.isEmpty()) {
            call.reject("Missing 'url'", "BAD_ARGS");
            return;
        }
        getActivity().startActivity(new Intent(getContext(), AdminBrowserActivity.class)
                .putExtra(AdminBrowserActivity.EXTRA_URL, url));
        // Resolves as soon as the activity is started, not when the browser closes.
        call.resolve();
    }
}
