/*
 * Callback that receives an Operation once it has finished, whatever the outcome.
 */
package app.tasks;

import async.Operation;

public interface CompletionListener {
    public void onComplete(Operation operation);
}
