/*
 * Holds two shared executors: one that posts to the Android main thread, and a ModeExecutor built
 * with argument 2.
 */
package app.tasks;

import executors.ModeExecutor;

public abstract class TaskExecutors {

    public static final MainThreadExecutor mainExecutor;
    public static final ModeExecutor workerExecutor;

    static {
        mainExecutor = new MainThreadExecutor();
        workerExecutor = new ModeExecutor(2);
    }
}
