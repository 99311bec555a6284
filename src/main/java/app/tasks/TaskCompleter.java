/*
 * Owns an OperationTask and completes it from outside. With the first constructor, the task is
 * cancelled as soon as another task succeeds.
 */
package app.tasks;

public final class TaskCompleter {

    public final OperationTask task;

    public TaskCompleter(ChainListener state) {
        task = new OperationTask();
        ChainListener listener = new ChainListener(this);
        OperationTask tokenTask = (OperationTask) state.target;
        ChainListener forwarder = new ChainListener(listener);
        // When tokenTask succeeds, forwarder (kind 0) calls listener.onCanceled, and listener
        // (kind 3) cancels this.task. The state passed in must hold an OperationTask, as one built
        // by the no-argument ChainListener constructor does.
        tokenTask.addOnSuccessListener(TaskExecutors.mainExecutor, forwarder);
    }

    public TaskCompleter() {
        task = new OperationTask();
    }

    public final boolean trySetException(Exception exception) {
        if (exception == null) {
            throw new NullPointerException("Exception must not be null");
        }
        synchronized (task.lock) {
            if (task.complete) {
                return false;
            }
            task.complete = true;
            task.exception = exception;
        }
        // Listeners are flushed after the lock is released, and only by the call that set
        // complete; a later call returns false without flushing.
        task.listeners.flush(task);
        return true;
    }
}
