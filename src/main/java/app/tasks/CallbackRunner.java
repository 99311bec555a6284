/*
 * Runnable that delivers a cancel callback for a ListenerDispatcher on the dispatcher's executor.
 * It calls the listener while holding the dispatcher's lock, and does nothing when the delegate is
 * null.
 */
package app.tasks;

public final class CallbackRunner implements Runnable {
    public final ListenerDispatcher dispatcher;

    public CallbackRunner(ListenerDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void run() {
        synchronized (dispatcher.lock) {
            CanceledListener listener = (CanceledListener) dispatcher.delegate;
            if (listener != null) {
                listener.onCanceled();
            }
        }
    }
}
