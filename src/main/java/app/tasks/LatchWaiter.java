/*
 * Runs one step chosen by the kind of its ChainListener state: it either blocks on that listener's
 * CountDownLatch, or completes the listener's OperationTask with a null result. Any exception
 * thrown is passed up unchecked.
 */
package app.tasks;

import java.util.concurrent.CountDownLatch;

public final class LatchWaiter {

    public final ChainListener state = new ChainListener();

    public final void await() {
        try {
            // The state built by the no-argument constructor has kind 2, so the default branch
            // runs and completes the task.
            switch (state.kind) {
                case 1:
                    ((CountDownLatch) state.target).await();
                    break;
                default:
                    ((OperationTask) state.target).trySetResult(null);
                    break;
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
