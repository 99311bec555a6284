/*
 * Stand-in for a futures library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package futures;

import java.util.List;
import java.util.concurrent.Executor;
import async.PendingFuture;
public final class FutureOps {
    public static void propagate(boolean cancel, Object future, Object completer, Executor executor) { }
    public static TransformedFuture transformAsync(Object input, Object function, Executor executor) { return new TransformedFuture(); }
    public static TransformedFuture transform(Object input, Object function, Executor executor) { return new TransformedFuture(); }
    public static void addCallback(Object future, Object callback, Executor executor) { }
    public static PendingFuture allOf(List futures) { return new PendingFuture(futures); }
}
