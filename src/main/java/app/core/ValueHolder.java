/*
 * Holds one value and a kind; LanFilesPlugin keeps the pending send call in it for
 * DispatchRunnable kind 10, and the camera provider uses a kind 1 holder as a transform.
 */
package app.core;

public final class ValueHolder {
    public final int kind;
    public final Object value;

    public ValueHolder(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
}
