/*
 * Callback that is told when a task was cancelled.
 */
package app.tasks;

public interface CanceledListener {
    public void onCanceled();
}
