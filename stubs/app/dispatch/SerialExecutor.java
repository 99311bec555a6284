/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package app.dispatch;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
public class SerialExecutor implements Executor {
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private Runnable active;
    public synchronized void execute(Runnable r) {
        tasks.add(new RunnableDispatcher(this, 0, r));
        if (active == null) scheduleNext();
    }
    public synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) active.run();
    }
}
