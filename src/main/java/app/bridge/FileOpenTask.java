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
    public final String filePath;
    public final PluginCall call;
    public final String mimeType;
    public final String alias;

    public FileOpenTask(FileOpenerPlugin plugin, String filePath, PluginCall call, String mimeType, String dlToken, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.filePath = filePath;
        this.call = call;
        this.mimeType = mimeType;
        // dlToken is stored as alias and handed on unchanged.
        this.alias = dlToken;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        PluginCall call = this.call;
        String filePath = this.filePath;
        FileOpenerPlugin plugin = this.plugin;
        String alias = this.alias;
        String mimeType = this.mimeType;
        // Kind 0 opens the file; any other value, for example 1, saves an image.
        switch (kind) {
            case 0:
                FileOpenerPlugin.runOpenFile(plugin, filePath, call, mimeType, alias);
                return;
            default:
                FileOpenerPlugin.runSaveImage(plugin, filePath, call, mimeType, alias);
                return;
        }
    }
}
