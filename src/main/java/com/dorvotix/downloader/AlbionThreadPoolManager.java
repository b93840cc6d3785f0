/*
 * Submits every callable to one fixed-size executor and hands back its raw Future; callers block
 * on get(), and tasks beyond the thread count wait in the executor's queue.
 */
package com.dorvotix.downloader;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the downloads, joins, checksums and extracts on a fixed number of worker threads.
 */
public class AlbionThreadPoolManager {
    private final ExecutorService pExecutor;

    public AlbionThreadPoolManager(int iThreadCount) {
        pExecutor = Executors.newFixedThreadPool(iThreadCount);
    }

    public Future addCallable(Callable pCallable) {
        return pExecutor.submit(pCallable);
    }
}
