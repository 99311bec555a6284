/*
 * The task that app.tasks completes: it holds the outcome under lock, and once complete hands
 * itself to every registered dispatcher, each of which posts to its own executor.
 */
package app.tasks;

import java.util.ArrayDeque;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import async.Operation;

/**
 * The task completes once: the first of trySetResult, setException or trySetCanceled to find
 * complete false wins, and each later attempt returns false or throws IllegalStateException.
 */
public final class OperationTask extends Operation {

    /**
     * Guards the four outcome fields; the dispatcher queue uses its own monitor.
     */
    public final Object lock = new Object();
    public final DispatcherQueue listeners = new DispatcherQueue();
    public boolean complete;
    public boolean canceled;
    public Object result;
    public Exception exception;

    @Override
    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    @Override
    public boolean isSuccessful() {
        synchronized (lock) {
            // Cancelled and failed tasks are also complete, so success needs all three checks;
            // before completion it is false.
            return complete && !canceled && exception == null;
        }
    }

    @Override
    public boolean isCanceled() {
        synchronized (lock) {
            return canceled;
        }
    }

    @Override
    public Object getResult() {
        synchronized (lock) {
            // The checks run in this order, so a failed task surfaces as a RuntimeException
            // wrapping the stored exception, not as the exception itself.
            if (!complete) throw new IllegalStateException("Task is not yet complete");
            if (canceled) throw new CancellationException("Task is already canceled.");
            if (exception != null) throw new RuntimeException(exception);
            return result;
        }
    }

    @Override
    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    public void setResult(Object value) {
        if (!trySetResult(value)) throw new IllegalStateException("Task is already complete");
    }

    public boolean trySetResult(Object value) {
        synchronized (lock) {
            if (complete) return false;
            complete = true;
            result = value;
        }
        // The queue is flushed after the lock is released, so no dispatcher runs while lock is
        // held.
        listeners.flush(this);
        return true;
    }

    public void setException(Exception error) {
        // A null error is refused up front, since a complete task with a null exception would read
        // as successful.
        if (error == null) throw new NullPointerException("Exception must not be null");
        synchronized (lock) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            exception = error;
        }
        listeners.flush(this);
    }

    public boolean trySetCanceled() {
        synchronized (lock) {
            if (complete) return false;
            complete = true;
            canceled = true;
        }
        listeners.flush(this);
        return true;
    }

    /**
     * Every add method returns this task so that registrations can be chained.
     */
    public OperationTask addOnSuccessListener(Executor executor, SuccessListener listener) {
        return register(new ListenerDispatcher(executor, listener));
    }

    public OperationTask addOnFailureListener(Executor executor, FailureListener listener) {
        return register(new ListenerDispatcher(executor, listener));
    }

    public OperationTask addOnCanceledListener(Executor executor, CanceledListener listener) {
        return register(new ListenerDispatcher(executor, listener));
    }

    public OperationTask addOnCompleteListener(Executor executor, CompletionListener listener) {
        return register(new ListenerDispatcher(executor, listener));
    }

    /** A task that completes from the continuation's own task, run on the main thread. */
    public OperationTask onSuccessTask(TaskContinuation continuation) {
        // next is returned at once; the dispatcher carries both the continuation and next and is
        // registered with the main executor, and ListenerRunnable completes next later.
        OperationTask next = new OperationTask();
        register(new ListenerDispatcher(TaskExecutors.mainExecutor, continuation, next));
        return next;
    }

    private OperationTask register(TaskDispatcher dispatcher) {
        listeners.add(dispatcher);
        // A listener added after completion is dispatched at once.
        synchronized (lock) {
            if (!complete) return this;
        }
        listeners.flush(this);
        return this;
    }

    /** Dispatchers waiting for the task; each is handed the task once. */
    public static final class DispatcherQueue {
        private final ArrayDeque<TaskDispatcher> queue = new ArrayDeque<>();

        synchronized void add(TaskDispatcher dispatcher) {
            queue.add(dispatcher);
        }

        /**
         * Polls one dispatcher at a time under the queue's monitor and dispatches outside it, so
         * two threads flushing together never hand the same dispatcher the task twice, and add is
         * not blocked while a dispatcher runs.
         */
        public void flush(Operation task) {
            while (true) {
                TaskDispatcher next;
                synchronized (this) {
                    next = queue.poll();
                }
                if (next == null) return;
                next.dispatch(task);
            }
        }
    }
}
