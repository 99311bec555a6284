/*
 * Executor whose mode is fixed at construction. Every mode runs the task at once on the calling
 * thread.
 */
package executors;

import java.util.concurrent.Executor;

public final class ModeExecutor implements Executor {
    public final int mode;

    public ModeExecutor(int mode) {
        this.mode = mode;
    }

    @Override
    public void execute(Runnable runnable) {
        runnable.run();
    }
}
