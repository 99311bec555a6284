/*
 * Defers a call to the session runner's runPending; the switch has only a default, so every mode
 * takes that path.
 */
package app.core;

public final class DeferredCall implements Runnable {
    public final int mode;
    public final SessionRunner handler;

    public DeferredCall(SessionRunner handler, int mode) {
        this.mode = mode;
        this.handler = handler;
    }

    @Override
    public final void run() {
        handler.runPending();
    }
}
