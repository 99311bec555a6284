/*
 * Stand-in for a futures library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package util;

import concurrent.ListeningFuture;
import executor.DirectExecutor;
import executor.TaskExecutor;
import futures.SimpleFuture;
public final class AsyncHelpers {
    public static DirectExecutor directExecutor() { return DirectExecutor.INSTANCE; }
    public static TaskExecutor executor() { return new TaskExecutor(); }
    public static ListeningFuture getFuture(Object resolver) { return new SimpleFuture(); }
    public static ListeningFuture future(Object resolver) { return new SimpleFuture(); }
}
