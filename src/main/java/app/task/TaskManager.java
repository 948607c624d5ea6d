/*
 * A cached pool starts a new thread whenever none is idle, so tasks running at the same time never
 * queue.
 */
package app.task;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Owns the executor that tasks run on.
 */
public class TaskManager {

    private final Executor executor = Executors.newCachedThreadPool();

    public Executor getExecutor() {
        return executor;
    }
}
