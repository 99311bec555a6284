/*
 * Executor that hands each runnable to a LooperHandler bound to the main looper, so work submitted
 * from any thread runs on the Android main thread.
 */
package app.tasks;

import android.os.Looper;

import java.util.concurrent.Executor;

import handlers.LooperHandler;

public final class MainThreadExecutor implements Executor {

    public final LooperHandler handler;

    public MainThreadExecutor() {
        handler = new LooperHandler(Looper.getMainLooper());
    }

    @Override
    public final void execute(Runnable runnable) {
        handler.post(runnable);
    }
}
