/*
 * Holds shared thread pools as static fields, each created once when the class loads. They are a
 * cached pool, a single-thread executor that runs its tasks one at a time in submission order, two
 * scheduled pools of 5 threads each, and a fixed pool of 20.
 */
package com.project.materialmessaging.managers;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ExecutorManager {

    public static Executor mExecutor;

    public static Executor mImageRetriever;

    public static Executor mMmsProcessingThread;

    public static ScheduledExecutorService mRepeatNotifications;

    public static ScheduledExecutorService mScheduled;


    static {
        ExecutorManager.mExecutor = Executors.newCachedThreadPool();
        ExecutorManager.mMmsProcessingThread = Executors.newSingleThreadExecutor();
        ExecutorManager.mScheduled = Executors.newScheduledThreadPool(5);
        ExecutorManager.mRepeatNotifications = Executors.newScheduledThreadPool(5);
        ExecutorManager.mImageRetriever = Executors.newFixedThreadPool(20);
    }

    /**
     * Drops the pending repeats; later repeat-notification schedules go to a new pool of 5 threads.
     */
    public static void clearRepeatNotificationsExecutor() {
        // shutdownNow interrupts running tasks as well as dropping queued ones; code still holding
        // the old reference gets RejectedExecutionException on new submissions.
        ExecutorManager.mRepeatNotifications.shutdownNow();
        ExecutorManager.mRepeatNotifications = Executors.newScheduledThreadPool(5);
    }
}
