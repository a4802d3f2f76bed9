package com.evrolia.hdt.epl.cancellation;

import com.google.common.util.concurrent.ExecutionError;
import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.xtext.service.OperationCanceledError;
import org.eclipse.xtext.util.CancelIndicator;

/**
 * A collection of methods and helpers to deal with cancellation.
 * <p>
 * The core interface for this is {@link FluentCancelIndicator}.
 * 
 * @see FluentCancelIndicator
 */
public final class Cancellables {
    private Cancellables() {
        // utility class: do not instantiate
    }

    /**
     * A helper to do the repeated implementation of <br/>
     * 
     * <pre>
     * <code>
     * if (monitor.isCanceled()) {
     *     throw new OperationCanceledException();
     * }
     * </code>
     * </pre>
     * 
     * fluently, throwing a {@link CancellationException}.
     * <p/>
     * If the {@link CancelIndicator} is a {@link FutureBasedCancelIndicatorWithCancellationTracker} with a tracked future, this first waits for
     * that future to complete before throwing.
     * 
     * @see #createCancellationPropagatingFuture(CancelIndicator, CancellableFutureFactory)
     */
    public static void checkCancelled(CancelIndicator cancelIndicator) throws CancellationException {
        if (cancelIndicator.isCanceled()) {
            if (cancelIndicator instanceof FutureBasedCancelIndicatorWithCancellationTracker
                    && ((FutureBasedCancelIndicatorWithCancellationTracker) cancelIndicator).future != null) {
                try {
                    Futures.getUnchecked(((FutureBasedCancelIndicatorWithCancellationTracker) cancelIndicator).cancellationTracker);
                } catch (UncheckedExecutionException | ExecutionError e) {
                    // The tracked future might complete exceptionally. It is ok to ignore all causes here since the logic is merely interested in the overall cancellation state and does not require access to any result value.
                }
            }

            throw new CancellationException();
        }
    }

    /**
     * Helper that sets up a fresh {@link FutureBasedCancelIndicatorWithCancellationTracker}, passes it to the given {@link CancellableFutureFactory} and
     * links it to the returned {@link ListenableFuture}, such that cancelling the returned future is reflected by the cancel indicator the factory
     * received.
     * <p/>
     * The work started by the factory should check the given cancel indicator everywhere, including in asynchronous steps composed into the
     * resulting future:
     * 
     * <pre>
     * <code>
     * Cancellables
     *  .createCancellationPropagatingFuture(cancelIndicator ->
     *      doWork(cancelIndicator)
     *          .thenCompose(doWorkResult -> CompletableFuture
     *                      .supplyAsync(() -> doAsyncWork(cancelIndicator)))
     * ); 
     * </code>
     * </pre>
     * 
     * Here, the cancellation state is handled internally only. To also react to an outer cancellation state, use
     * {@link #createCancellationPropagatingFuture(CancelIndicator, CancellableFutureFactory)}.
     * 
     * @see #createCancellationPropagatingFuture(CancelIndicator, CancellableFutureFactory)
     */
    public static <T> ListenableFuture<T> createCancellationPropagatingFuture(CancellableFutureFactory<T> factory) {
        FutureBasedCancelIndicatorWithCancellationTracker cancelIndicator = new FutureBasedCancelIndicatorWithCancellationTracker();
        return doCreateCancellationPropagatingFuture(cancelIndicator, factory);
    }

    /**
     * Like {@link #createCancellationPropagatingFuture(CancellableFutureFactory)}, but the cancel indicator given to the factory is also cancelled
     * when <code>other</code> is cancelled, in which case the returned future is cancelled as well. If <code>other</code> is already cancelled, an
     * already cancelled future is returned without calling the factory.
     * 
     * @see #createCancellationPropagatingFuture(CancellableFutureFactory)
     */
    public static <T> ListenableFuture<T> createCancellationPropagatingFuture(CancelIndicator other, CancellableFutureFactory<T> factory) {
        if (other.isCanceled())
            return Futures.immediateCancelledFuture();

        FutureBasedCancelIndicatorWithCancellationTracker cancelIndicator = new FutureBasedCancelIndicatorWithCancellationTracker() {
            @Override
            public boolean isCanceled() {
                if (super.isCanceled())
                    return true;

                if (other.isCanceled()) {
                    cancel();
                    return true;
                } else
                    return false;
            };

            @Override
            public String toString() {
                return String.format("CombinedFutureBasedCancelIndicator[future=%s][other=%s]", future, other);
            }
        };
        return doCreateCancellationPropagatingFuture(cancelIndicator, factory);
    }

    private static <T> ListenableFuture<T> doCreateCancellationPropagatingFuture(FutureBasedCancelIndicatorWithCancellationTracker cancelIndicator,
            CancellableFutureFactory<T> factory) {
        ListenableFuture<T> result = catchCancellationThrowables(factory.create(cancelIndicator));

        if (result.isDone())
            return result;

        // attach the internal cancel indicator to this actual work's result future...
        cancelIndicator.setFuture(result);
        return result;
    }

    /**
     * A {@link CancelIndicator} that answers with the cancellation state of the future set through {@link #setFuture(ListenableFuture)}; it is not
     * cancelled while no future is set. Its cancellation tracker completes together with that future.
     */
    private static class FutureBasedCancelIndicatorWithCancellationTracker extends CancelIndicatorWithToString {
        protected volatile ListenableFuture<?> future;

        private final SettableFuture<Object> cancellationTracker = SettableFuture.create();

        @Override
        public boolean isCanceled() {
            ListenableFuture<?> future = this.future;

            if (future != null && future.isCancelled())
                return true;

            return false;
        }

        void cancel() {
            ListenableFuture<?> future = this.future;
            if (future != null)
                future.cancel(true);
        }

        void setFuture(ListenableFuture<?> future) {
            this.future = future;

            if (future instanceof CancellationThrowablesAwareFuture<?>)
                future = ((CancellationThrowablesAwareFuture<?>) future).cancellationTracker;

            this.cancellationTracker.setFuture(future);
        }

        @Override
        public boolean addListener(Runnable runWhenNowCancelled) {
            ListenableFuture<Object> future = this.cancellationTracker;
            FutureCallback<Object> callback = new FutureCallback<Object>() {
                @Override
                public void onSuccess(Object result) {
                    // noop
                }

                @Override
                public void onFailure(Throwable t) {
                    if (isThrowableIndicatingCancellation(t))
                        runWhenNowCancelled.run();
                }
            };
            Futures.addCallback(future, callback, MoreExecutors.directExecutor());
            return true;
        }
    }

    /**
     * Wraps the given future such that {@link CancellationException}s, {@link OperationCanceledError}s and {@link OperationCanceledException}s made
     * observable through the API of <code>get()</code> / <code>get(long, TimeUnit)</code> are reported as a {@link CancellationException} and by
     * <code>isCancelled()</code>.
     */
    public static <T> ListenableFuture<T> catchCancellationThrowables(ListenableFuture<T> original) {
        if (original instanceof CancellationThrowablesAwareFuture<?>)
            return original;
        else if (original instanceof ListenableScheduledFuture)
            return new CancellationThrowablesAwareScheduledFuture<>((ListenableScheduledFuture<T>) original);
        else
            return new CancellationThrowablesAwareFuture<>(original);
    }

    public static <T> ListenableScheduledFuture<T> catchCancellationThrowables(ListenableScheduledFuture<T> original) {
        if (original instanceof CancellationThrowablesAwareScheduledFuture<?>)
            return original;
        else
            return new CancellationThrowablesAwareScheduledFuture<>(original);
    }

    public static boolean isThrowableIndicatingCancellation(Throwable t) {
        if (t instanceof OperationCanceledException || t instanceof OperationCanceledError || t instanceof CancellationException)
            return true;

        return false;
    }

    public static CancellationException toCancellationException(Throwable t) {
        if (t instanceof CancellationException)
            return (CancellationException) t;

        CancellationException cancellation = new CancellationException();
        cancellation.addSuppressed(t);
        return cancellation;
    }

    /**
     * Wraps a given future such that {@link CancellationException}s, {@link OperationCanceledError}s and {@link OperationCanceledException}s made observable
     * through the API of <code>get()</code> / <code>get(long, TimeUnit)</code> are reported as a {@link CancellationException} and by
     * <code>isCancelled()</code>.
     */
    private static class CancellationThrowablesAwareFuture<T> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<T> {
        private final SettableFuture<T> cancellationTracker = SettableFuture.create();

        protected CancellationThrowablesAwareFuture(ListenableFuture<T> delegate) {
            super(delegate);
            this.cancellationTracker.setFuture(delegate);
        }

        @Override
        public T get() throws InterruptedException, CancellationException, ExecutionException {
            try {
                return super.get();
            } catch (ExecutionException e) {
                if (isThrowableIndicatingCancellation(e.getCause()))
                    throw new CancellationException();
                else
                    throw e;
            }
        }

        @Override
        public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, CancellationException, TimeoutException {
            try {
                return super.get(timeout, unit);
            } catch (ExecutionException e) {
                if (isThrowableIndicatingCancellation(e.getCause()))
                    throw new CancellationException();
                else
                    throw e;
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return super.cancel(mayInterruptIfRunning) | cancellationTracker.cancel(mayInterruptIfRunning);
        };

        @Override
        public boolean isCancelled() {
            if (super.isCancelled() || this.cancellationTracker.isCancelled())
                return true;

            if (isDone()) {
                // a future that failed with a cancellation throwable counts as cancelled; other failures are ignored
                try {
                    Uninterruptibles.getUninterruptibly(delegate());
                } catch (ExecutionException e) {
                    if (isThrowableIndicatingCancellation(e.getCause()))
                        return true;
                } catch (Throwable t) {
                    if (isThrowableIndicatingCancellation(t))
                        return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return String.format("%s[%s]", getClass().getSimpleName(), super.toString());
        }
    }

    private static class CancellationThrowablesAwareScheduledFuture<T> extends CancellationThrowablesAwareFuture<T>
            implements ListenableScheduledFuture<T> {

        protected CancellationThrowablesAwareScheduledFuture(ListenableScheduledFuture<T> delegate) {
            super(delegate);
        }

        private ListenableScheduledFuture<T> getScheduledDelegate() {
            return (ListenableScheduledFuture<T>) this.delegate();
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return getScheduledDelegate().getDelay(unit);
        }

        @Override
        public int compareTo(Delayed o) {
            return getScheduledDelegate().compareTo(o);
        }

    }

}
