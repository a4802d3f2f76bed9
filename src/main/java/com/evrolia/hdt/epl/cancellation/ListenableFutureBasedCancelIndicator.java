/*
 * Adapts a non-null Guava ListenableFuture to a cancel indicator: isCanceled mirrors the future's
 * isCancelled, and addListener registers a callback that runs the listener when the future fails
 * with a cancellation throwable.
 */
package com.evrolia.hdt.epl.cancellation;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

class ListenableFutureBasedCancelIndicator extends CancelIndicatorWithToString {

    private final ListenableFuture<?> delegate;

    public ListenableFutureBasedCancelIndicator(ListenableFuture<?> delegate) {
        super();
        this.delegate = Preconditions.checkNotNull(delegate);
    }

    @Override
    public boolean isCanceled() {
        return delegate.isCancelled();
    }

    @Override
    public boolean addListener(Runnable runWhenNowCancelled) {
        // The direct executor runs the callback on the thread that completes the future, or at
        // once if it is already done.
        Futures.addCallback(delegate, new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                //noop
            }

            @Override
            public void onFailure(Throwable t) {
                if (Cancellables.isThrowableIndicatingCancellation(t))
                    runWhenNowCancelled.run();
            }
        }, MoreExecutors.directExecutor());
        return true;
    }
}
