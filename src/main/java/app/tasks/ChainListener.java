/*
 * A single listener class whose role is chosen by kind, with target holding the matching object.
 * Kind 0 wraps another ChainListener, kind 1 a CountDownLatch, kind 2 a fresh OperationTask and
 * kind 3 a TaskCompleter. Each callback casts target to the type its branch expects, so a listener
 * must only be registered where its kind's branch applies.
 */
package app.tasks;

import java.util.concurrent.CountDownLatch;

public final class ChainListener implements SuccessListener, FailureListener, CanceledListener {

    public final int kind;
    public final Object target;

    public ChainListener(ChainListener base) {
        kind = 0;
        this.target = base;
    }

    public ChainListener(TaskCompleter completer) {
        kind = 3;
        this.target = completer;
    }

    /**
     * The int argument is ignored and only selects this constructor. The latch has count 1, so the
     * first countDown releases any waiter.
     */
    public ChainListener(int unused) {
        kind = 1;
        this.target = new CountDownLatch(1);
    }

    public ChainListener() {
        kind = 2;
        this.target = new OperationTask();
    }

    @Override
    public final void onCanceled() {
        switch (kind) {
            case 1:
                ((CountDownLatch) target).countDown();
                return;
            default:
                ((TaskCompleter) target).task.trySetCanceled();
                return;
        }
    }

    /**
     * Requires target to be an OperationTask, which only kind 2 supplies.
     */
    public final boolean isComplete() {
        return ((OperationTask) this.target).isComplete();
    }

    @Override
    public final void onFailure(Exception exception) {
        ((CountDownLatch) this.target).countDown();
    }

    @Override
    public final void onSuccess(Object result) {
        switch (kind) {
            // Kind 0 turns a success into a cancel on the wrapped listener; for a kind 3 listener,
            // that cancels the completer's task.
            case 0:
                Void v = (Void) result;
                ((ChainListener) target).onCanceled();
                return;
            default:
                ((CountDownLatch) target).countDown();
                return;
        }
    }
}
