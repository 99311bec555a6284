/*
 * Runnable that holds one LAN request's URL string, parsed URL, method text, JSON data and
 * PluginCall. When run, it hands them to LanFilesPlugin's RPC or read post method, as chosen by
 * kind.
 */
package app.bridge;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.norbelio.mobile.LanFilesPlugin;

import java.net.URL;

/** Runs a LAN request for the plugin. */
public final class LanRequestTask implements Runnable {
    public final int kind;
    public final String pin;
    public final URL url;
    public final String token;
    public final JSObject body;
    public final PluginCall call;

    public LanRequestTask(String pin, URL url, String token, JSObject body, PluginCall call, int kind) {
        this.kind = kind;
        this.pin = pin;
        this.url = url;
        this.token = token;
        this.body = body;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 0 posts an RPC; any other kind posts a read.
            case 0:
                LanFilesPlugin.postRpc(pin, url, token, body, call);
                return;
            default:
                LanFilesPlugin.postRead(pin, url, token, body, call);
                return;
        }
    }
}
