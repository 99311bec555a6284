/*
 * Stand-in for a futures library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package futures;

import java.util.concurrent.Future;
public class ChainedFuture extends SimpleFuture {
    public final Future source;
    public ChainedFuture(Future source) { this.source = source; }
    public static ChainedFuture from(Object source) { return new ChainedFuture((Future) source); }
}
