/*
 * Runs submitted callables and runnables one at a time on a single worker thread, and lets callers
 * ask whether they are running on that thread. The constructor wraps the given thread factory so
 * that each thread it creates is recorded in threadRef. It then builds the executor and registers
 * it with the services pool, and close() later uses the returned key to remove and close it.
 */
package com.evrolia.hdt.epl.executors;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An {@link IThreadBound} implementation that is based on a single thread
 * executor.
 */
public class StandardThreadBound implements IThreadBound {

    /**
     * A {@link ThreadPoolExecutor} whose {@link #shutdownNow()} also cancels
     * the futures of the tasks that never started, and which shuts itself down
     * when it is finalized.
     */
    protected static class CancellingThreadPoolExecutor extends ThreadPoolExecutor {
        protected CancellingThreadPoolExecutor(
                int corePoolSize,
                int maximumPoolSize,
                long keepAliveTime,
                TimeUnit unit,
                BlockingQueue<Runnable> workQueue,
                ThreadFactory threadFactory) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        }

        @Override
        public List<Runnable> shutdownNow() {
            return shutdownAndCancel(super::shutdownNow);
        }

        @Override
        protected void finalize() {
            shutdown();
            super.finalize();
        }
    }

    /**
     * Runs the real shutdown first, so the queue has already been drained when cancelling starts.
     * Queued entries that are futures are cancelled with interruption, so callers waiting on them
     * see a cancellation instead of waiting on a task that will never run. Other runnables are
     * returned untouched.
     */
    static List<Runnable> shutdownAndCancel(Supplier<List<Runnable>> base) {
        List<Runnable> pending = base.get();
        if (pending.isEmpty()) {
            return pending;
        }
        // Cancel the futures of the tasks that were still waiting to run.
        for (Runnable r : pending)
            if (r instanceof Future)
                ((Future<?>) r).cancel(true);
        return pending;
    }

    /**
     * The executor service that runs the submitted tasks on its single thread.
     */
    protected final ListeningExecutorService executorService;

    /**
     * The worker thread of the executor service. Used by
     * {@link #isCurrentThread()}. The value may be null.
     */
    private final AtomicReference<Thread> threadRef;

    private final ExecutorServicesPool servicesPool;

    private final ExecutorServicesPool.Key serviceKey;

    public StandardThreadBound(ThreadFactory threadFactory, ExecutorServicesPool servicesPool) {
        Preconditions.checkNotNull(threadFactory);
        this.servicesPool = Preconditions.checkNotNull(servicesPool);
        threadRef = new AtomicReference<>();
        // Threads are named from getThreadNameFormat and numbered from 0. The lambda stores each
        // new thread in threadRef, so if the worker is ever replaced, the reference follows the
        // newest thread. No thread exists until the first task arrives, so threadRef stays null
        // until then.
        ThreadFactory actualThreadFactory = new ThreadFactoryBuilder().setNameFormat(getThreadNameFormat())
                .setThreadFactory(r -> {
                    Thread result = threadFactory.newThread(r);
                    threadRef.set(result);
                    return result;
                }).build();
        executorService = createExecutorService(actualThreadFactory);

        serviceKey = servicesPool.addService(executorService);
    }

    protected ListeningExecutorService createExecutorService(ThreadFactory actualThreadFactory) {
        // One core thread, one maximum thread and an unbounded queue mean tasks run strictly in
        // submission order and never two at once. Core threads do not time out, so the zero
        // keep-alive does not stop the single worker.
        ExecutorService base = new CancellingThreadPoolExecutor(
                1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), actualThreadFactory);
        return MoreExecutors.listeningDecorator(base);
    }

    protected String getThreadNameFormat() {
        // Uses the runtime class, so a subclass named Foo yields thread names Foo-0, Foo-1 and so
        // on.
        return getClass().getSimpleName() + "-%d";
    }

    @Inject
    public StandardThreadBound(ExecutorServicesPool servicesPool) {
        this(Executors.defaultThreadFactory(), servicesPool);
    }

    public void close() {
        // The reference is cleared only when the pool reports that it removed and closed the
        // service; after that, isCurrentThread returns false on every thread.
        if (servicesPool.removeAndClose(serviceKey))
            threadRef.set(null);
    }

    @Override
    public boolean isCurrentThread() {
        if (Thread.currentThread() == threadRef.get())
            return true;
        return false;
    }

    @Override
    public <Result> ListenableFuture<Result> asyncExec(Callable<Result> callable) {
        return executorService.submit(callable);
    }

    @Override
    public ListenableFuture<?> asyncExec(Runnable runnable) {
        return executorService.submit(runnable);
    }

}
