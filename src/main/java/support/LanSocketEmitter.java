/*
 * Sends the events of one LAN socket to the web layer; finish reports the close once and forgets
 * the socket.
 */
package support;

import com.norbelio.mobile.LanFilesPlugin;

public final class LanSocketEmitter {
    public final int kind;
    public final LanFilesPlugin plugin;
    public final String id;
    private boolean finished;

    public LanSocketEmitter(LanFilesPlugin plugin, int kind, String id) {
        this.kind = kind;
        this.plugin = plugin;
        this.id = id;
    }

    public void message(String text) {
        LanFilesPlugin.emitFrom(plugin, id, "message", "data", text);
    }

    public synchronized void finish() {
        if (finished) return;
        finished = true;
        LanFilesPlugin.getSockets(plugin).remove(id);
        LanFilesPlugin.emitFrom(plugin, id, "close", null, null);
    }
}
