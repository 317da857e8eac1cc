package com.rd.xpkuisdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread on a shared pool of threads.
 */
public class BackgroundRunner {
    /**
     * A cached pool has no limit: each task starts at once on an idle or new thread, in no fixed
     * order.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
