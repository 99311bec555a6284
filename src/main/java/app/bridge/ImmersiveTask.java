/*
 * Runnable that calls ImmersivePlugin's static exit or enter method with the stored plugin and
 * call, as chosen by kind.
 */
package app.bridge;

import com.getcapacitor.PluginCall;
import com.norbelio.mobile.ImmersivePlugin;

/** Runs an immersive-mode action for the plugin. */
public final class ImmersiveTask implements Runnable {
    public final int kind;
    public final ImmersivePlugin plugin;
    public final PluginCall call;

    public ImmersiveTask(ImmersivePlugin plugin, PluginCall call, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public final void run() {
        // Kind 0 runs runExit; every other kind, not only 1, runs runEnter.
        switch (kind) {
            case 0:
                ImmersivePlugin.runExit(plugin, call);
                return;
            default:
                ImmersivePlugin.runEnter(plugin, call);
                return;
        }
    }
}
