/*
 * Runs the picker's load tasks one at a time, in submission order, on a single daemon thread named
 * media-loader. The thread does not keep the process alive and is never shut down.
 */
package org.syvarel.hybridx.views.e.c;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One background thread for the picker's media loads. */
public class TaskExecutor {
    private static final TaskExecutor INSTANCE = new TaskExecutor();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "media-loader");
        thread.setDaemon(true);
        return thread;
    });

    public static TaskExecutor getInstance() { return INSTANCE; }

    public void execute(Runnable task) { executor.execute(task); }
}
