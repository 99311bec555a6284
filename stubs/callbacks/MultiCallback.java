/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package callbacks;

public class MultiCallback {
    public final Object owner;
    public final Object completer;
    public final Object payload;
    public final int kind;
    public MultiCallback(Object owner, Object completer, Object payload, int kind) { this.owner = owner; this.completer = completer; this.payload = payload; this.kind = kind; }
}
