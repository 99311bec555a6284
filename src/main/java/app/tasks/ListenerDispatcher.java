/*
 * Binds either one listener, or for kind 4 a continuation and its result task, to an executor, and
 * forwards a finished Operation to it on that executor. Kinds 0 to 3 come from the four listener
 * constructors, and each filters by outcome before posting: cancel, any completion, failure or
 * success. Kind 4 posts for every outcome. When the dispatcher is itself registered as a listener,
 * its callbacks copy the outcome onto the delegate OperationTask.
 */
package app.tasks;

import java.util.concurrent.Executor;

import async.Operation;
import dispatch.ListenerRunnable;

public final class ListenerDispatcher implements TaskDispatcher, SuccessListener, FailureListener, CanceledListener {

    public final int kind;
    public final Object lock;
    public final Object delegate;
    public final Executor executor;

    public ListenerDispatcher(MainThreadExecutor executor, TaskContinuation continuation, OperationTask task) {
        kind = 4;
        this.executor = executor;
        // For kind 4 the continuation is stored in the lock field, so this kind has no separate
        // guard object.
        this.lock = continuation;
        this.delegate = task;
    }

    public ListenerDispatcher(Executor executor, CanceledListener listener) {
        kind = 0;
        this.lock = new Object();
        this.executor = executor;
        this.delegate = listener;
    }

    public ListenerDispatcher(Executor executor, CompletionListener listener) {
        kind = 1;
        this.lock = new Object();
        this.executor = executor;
        this.delegate = listener;
    }

    public ListenerDispatcher(Executor executor, FailureListener listener) {
        kind = 2;
        this.lock = new Object();
        this.executor = executor;
        this.delegate = listener;
    }

    public ListenerDispatcher(Executor executor, SuccessListener listener) {
        kind = 3;
        this.lock = new Object();
        this.executor = executor;
        this.delegate = listener;
    }

    /**
     * This callback and the two below cast delegate to OperationTask, which only the kind 4
     * constructor supplies.
     */
    @Override
    public final void onCanceled() {
        ((OperationTask) delegate).trySetCanceled();
    }

    public final void dispatch(Operation task) {
        // Kinds 0 to 3 check under the lock that a listener is present, then post after leaving
        // the lock, so execute is called without the lock held.
        switch (kind) {
            case 0:
                if (task.isCanceled()) {
                    synchronized (lock) {
                        if (delegate == null) {
                            return;
                        }
                    }
                    executor.execute(new CallbackRunner(this));
                }
                return;
            case 1:
                synchronized (lock) {
                    if (delegate == null) {
                        return;
                    }
                }
                // Kind 1 posts for every outcome. The number given to ListenerRunnable differs for
                // each kind and selects which action that runnable takes.
                executor.execute(new ListenerRunnable(this, 12, task));
                return;
            case 2:
                // Failure means neither successful nor canceled. A canceled task therefore reaches
                // only kind 0 and kind 1 dispatchers.
                if (!task.isSuccessful() && !task.isCanceled()) {
                    synchronized (lock) {
                        if (delegate == null) {
                            return;
                        }
                    }
                    executor.execute(new ListenerRunnable(this, 13, task));
                }
                return;
            case 3:
                if (task.isSuccessful()) {
                    synchronized (lock) {
                        if (delegate == null) {
                            return;
                        }
                    }
                    executor.execute(new ListenerRunnable(this, 14, task));
                }
                return;
            // Kind 4 skips the presence check, because lock holds the continuation, and posts for
            // every outcome.
            default:
                executor.execute(new ListenerRunnable(this, 15, task));
                return;
        }
    }

    @Override
    public final void onFailure(Exception exception) {
        ((OperationTask) delegate).setException(exception);
    }

    @Override
    public final void onSuccess(Object result) {
        ((OperationTask) delegate).setResult(result);
    }
}
