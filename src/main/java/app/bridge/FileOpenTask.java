/*
 * Runnable that carries the arguments for one FileOpenerPlugin action. When run, it passes them to
 * the plugin's static open-file or save-image method, so the work runs on whichever executor or
 * thread runs it.
 */
package app.bridge;

import com.getcapacitor.PluginCall;
import com.norbelio.mobile.FileOpenerPlugin;

/** Runs a file-opener action for the plugin. */
public final class FileOpenTask implements Runnable {
    public final int kind;
    public final FileOpenerPlugin plugin;
    public final String data;
    public final PluginCall call;
    public final String name;
    public final String type;

    public FileOpenTask(FileOpenerPlugin plugin, String data, PluginCall call, String name, String type, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.data = data;
        this.call = call;
        this.name = name;
        this.type = type;
    }

    @Override
    public final void run() {
        // Kind 0 opens the file; any other value, for example 1, saves an image.
        switch (kind) {
            case 0:
                FileOpenerPlugin.runOpenFile(plugin, data, call, name, type);
                return;
            default:
                FileOpenerPlugin.runSaveImage(plugin, data, call, name, type);
                return;
        }
    }
}
