/*
 * Reports each ConnectivityManager network event to LanFilesPlugin through its one static
 * reportNetwork method.
 */
package app.bridge;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import com.norbelio.mobile.LanFilesPlugin;

/** Forwards network availability and link property changes to the plugin. */
public final class LanNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final LanFilesPlugin plugin;

    public LanNetworkCallback(LanFilesPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onAvailable(Network wifi) {
        // No link properties arrive with availability, so null is passed; onLinkPropertiesChanged
        // supplies them later.
        LanFilesPlugin.reportNetwork(plugin, wifi, null);
    }

    @Override
    public final void onLinkPropertiesChanged(Network wifi, LinkProperties link) {
        LanFilesPlugin.reportNetwork(plugin, wifi, link);
    }

    @Override
    public final void onLost(Network unused) {
        // Any lost network reports (null, null), whichever network it was.
        LanFilesPlugin.reportNetwork(plugin, null, null);
    }
}
