/*
 * Runs submitted tasks on one shared pool of background-priority threads, returning null instead
 * of throwing when the pool is full.
 */
package unnamed;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 异步提交任务,使用ThreadPoolExecutor来管理并发
 * <p>
 */
public final class AsyncExecutor {
    private volatile static AsyncExecutor instance = null;

    private BlockingQueue<Runnable> workQueue = null;
    private ThreadPoolExecutor executor = null;

    private AsyncExecutor() {
        this.workQueue = new LinkedBlockingQueue<Runnable>(8);
        // Two core threads, up to eight in all, with idle extras reclaimed after 30 s. Threads
        // beyond the core start only once the 8-slot queue is full, so at most 8 running plus 8
        // queued tasks are accepted before rejection.
        this.executor = new ThreadPoolExecutor(2, 8, 30, TimeUnit.SECONDS, workQueue,
                new PriorityThreadFactory("thread-pool",
                        android.os.Process.THREAD_PRIORITY_BACKGROUND));
    }

    public static AsyncExecutor getInstance() {
        if (instance == null) {
            synchronized (AsyncExecutor.class) {
                if (instance == null) {
                    instance = new AsyncExecutor();
                }
            }
        }
        return instance;
    }

    /**
     * 提交一个异步任务. <br/>
     * 如果异步任务数量太多,当前提交的任务可能被拒绝执行
     */
    public final Future<?> submit(Runnable task) {
        Future<?> result = null;
        try {
            // With all 8 threads busy and 8 tasks queued, the next submit is rejected and null is
            // returned, so callers must check for null.
            result = executor.submit(task);
        } catch (RejectedExecutionException e) {
        }
        return result;
    }
}
