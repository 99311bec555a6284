/*
 * Something registered on an OperationTask that is handed the task once it finishes.
 */
package app.tasks;

import async.Operation;

public interface TaskDispatcher {
    public void dispatch(Operation task);
}
