/*
 * Maps a prior result to a new OperationTask, so one task can start the next.
 */
package app.tasks;

public interface TaskContinuation {
    public OperationTask then(Object result);
}
