/*
 * Stand-in for a futures library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package executor;

import java.util.concurrent.Executor;
public final class DirectExecutor implements Executor {
    public static final DirectExecutor INSTANCE = new DirectExecutor();
    public void execute(Runnable r) { r.run(); }
}
