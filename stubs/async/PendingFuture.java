/*
 * Stand-in for a futures library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package async;

import java.util.List;
public class PendingFuture extends futures.SimpleFuture {
    public final List parts;
    public PendingFuture(List parts) { this.parts = parts; }
}
