/*
 * HostnameVerifier whose mode selects which LanFilesPlugin check decides whether a connection is
 * accepted.
 */
package app.bridge;

import com.norbelio.mobile.LanFilesPlugin;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/** Delegates hostname verification to the plugin. */
public final class LanHostnameVerifier implements HostnameVerifier {
    public final int mode;

    public LanHostnameVerifier(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        // Mode 0 uses the RPC host check and any other mode uses the read host check; the boolean
        // result is returned as is.
        switch (mode) {
            case 0:
                return LanFilesPlugin.verifyRpcHost(hostname, session);
            default:
                return LanFilesPlugin.verifyReadHost(hostname, session);
        }
    }
}
