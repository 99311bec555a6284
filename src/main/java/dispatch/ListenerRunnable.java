/*
 * Runs one ListenerDispatcher callback on the dispatcher's executor; kind picks the callback:
 * 12 completion, 13 failure, 14 success, 15 continuation.
 */
package dispatch;

import app.tasks.CompletionListener;
import app.tasks.FailureListener;
import app.tasks.ListenerDispatcher;
import app.tasks.OperationTask;
import app.tasks.SuccessListener;
import app.tasks.TaskContinuation;
import app.tasks.TaskExecutors;

import async.Operation;

/**
 * Kinds 12 to 14 call the listener held in dispatcher.delegate while holding dispatcher.lock, and
 * skip it when delegate is null; any other kind takes the continuation path.
 */
public final class ListenerRunnable implements Runnable {
    public final ListenerDispatcher dispatcher;
    public final int kind;
    public final Operation task;

    public ListenerRunnable(ListenerDispatcher dispatcher, int kind, Operation task) {
        this.dispatcher = dispatcher;
        this.kind = kind;
        this.task = task;
    }

    @Override
    public void run() {
        switch (kind) {
            case 12:
                synchronized (dispatcher.lock) {
                    CompletionListener listener = (CompletionListener) dispatcher.delegate;
                    if (listener != null) listener.onComplete(task);
                }
                return;
            case 13:
                synchronized (dispatcher.lock) {
                    FailureListener listener = (FailureListener) dispatcher.delegate;
                    if (listener != null) listener.onFailure(task.getException());
                }
                return;
            case 14:
                synchronized (dispatcher.lock) {
                    SuccessListener listener = (SuccessListener) dispatcher.delegate;
                    if (listener != null) listener.onSuccess(task.getResult());
                }
                return;
            default:
                // A continuation runs only on success; a failure or cancel passes straight on to
                // the continuation's task.
                OperationTask next = (OperationTask) dispatcher.delegate;
                // Cancel is checked first because isSuccessful is also false for a cancelled task.
                if (task.isCanceled()) {
                    next.trySetCanceled();
                    return;
                }
                if (!task.isSuccessful()) {
                    next.setException(task.getException());
                    return;
                }
                OperationTask result;
                try {
                    // On this path dispatcher.lock holds the continuation and dispatcher.delegate
                    // holds next; a RuntimeException from then fails next instead of escaping to
                    // the executor.
                    result = ((TaskContinuation) dispatcher.lock).then(task.getResult());
                } catch (RuntimeException e) {
                    next.setException(e);
                    return;
                }
                // The continuation must return a task; a null return fails next with a
                // NullPointerException.
                if (result == null) {
                    next.setException(new NullPointerException("Continuation returned null"));
                    return;
                }
                // The dispatcher itself listens to the returned task for success, failure and
                // cancel on the worker executor; the test shows next then ending with that task's
                // result.
                result.addOnSuccessListener(TaskExecutors.workerExecutor, dispatcher);
                result.addOnFailureListener(TaskExecutors.workerExecutor, dispatcher);
                result.addOnCanceledListener(TaskExecutors.workerExecutor, dispatcher);
        }
    }
}
