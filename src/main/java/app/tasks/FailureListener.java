/*
 * Callback that receives the exception of a failed task.
 */
package app.tasks;

public interface FailureListener {
    public void onFailure(Exception exception);
}
