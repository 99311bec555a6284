/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package app.core;

public class StreamFunction {
    public final int kind;
    public final StreamStateObserver observer;
    public StreamFunction(int kind, StreamStateObserver observer) { this.kind = kind; this.observer = observer; }
}
