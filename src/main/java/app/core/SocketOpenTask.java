/*
 * Runnable that opens a LAN socket session: it hands the session, TLS context, addresses and token
 * to LanFilesPlugin.runSocketOpen on the thread that runs it.
 */
package app.core;

import bridge.LanSocketSession;

import com.norbelio.mobile.LanFilesPlugin;

import java.net.URL;
import java.util.List;

import javax.net.ssl.SSLContext;

public final class SocketOpenTask implements Runnable {
    public final int kind;
    public final LanSocketSession session;
    public final SSLContext tls;
    public final List<URL> urls;
    public final String token;

    public SocketOpenTask(LanSocketSession session, SSLContext tls, List<URL> urls, String token, int kind) {
        this.kind = kind;
        this.session = session;
        this.tls = tls;
        this.urls = urls;
        this.token = token;
    }

    @Override
    public void run() {
        LanFilesPlugin.runSocketOpen(session, tls, urls, token);
    }
}
