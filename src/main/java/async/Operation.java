/*
 * A result that completes later: successfully with a value, with an exception, or cancelled.
 */
package async;

public abstract class Operation {
    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract boolean isCanceled();

    public abstract Object getResult();

    public abstract Exception getException();
}
