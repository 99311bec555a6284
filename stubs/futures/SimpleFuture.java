/*
 * Stand-in for a futures library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package futures;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import concurrent.ListeningFuture;
public class SimpleFuture implements ListeningFuture {
    public final CompletableFuture<Object> inner = new CompletableFuture<>();
    public boolean cancel(boolean interrupt) { return inner.cancel(interrupt); }
    public boolean isCancelled() { return inner.isCancelled(); }
    public boolean isDone() { return inner.isDone(); }
    public Object get() throws InterruptedException, ExecutionException { return inner.get(); }
    public Object get(long t, TimeUnit u) throws InterruptedException, ExecutionException, TimeoutException { return inner.get(t, u); }
}
