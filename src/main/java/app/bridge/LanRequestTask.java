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
    public final String url;
    public final URL urlValue;
    public final String method;
    public final JSObject data;
    public final PluginCall call;

    public LanRequestTask(String url, URL urlValue, String bodyText, JSObject bodyObject, PluginCall call, int kind) {
        this.kind = kind;
        this.url = url;
        this.urlValue = urlValue;
        // The bodyText argument becomes method and bodyObject becomes data; run passes them on in
        // that order.
        this.method = bodyText;
        this.data = bodyObject;
        this.call = call;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        String method = this.method;
        URL urlValue = this.urlValue;
        String url = this.url;
        PluginCall call = this.call;
        JSObject data = this.data;
        switch (kind) {
            // Kind 0 posts an RPC; any other kind posts a read.
            case 0:
                LanFilesPlugin.postRpc(url, urlValue, method, data, call);
                return;
            default:
                LanFilesPlugin.postRead(url, urlValue, method, data, call);
                return;
        }
    }
}
