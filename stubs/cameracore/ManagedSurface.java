/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package cameracore;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
public class ManagedSurface {
    public static final AtomicInteger totalCount = new AtomicInteger();
    public static final AtomicInteger usedCount = new AtomicInteger();
    public final Object lock = new Object();
    public final Future terminationFuture = new CompletableFuture();
    public boolean closed;
    public int useCount;
    public void close() { synchronized (lock) { closed = true; } ((CompletableFuture) terminationFuture).complete(null); }
    public void logCounts(int total, int used, String message) { android.util.Log.d("DeferrableSurface", message + " total=" + total + " used=" + used); }
}
