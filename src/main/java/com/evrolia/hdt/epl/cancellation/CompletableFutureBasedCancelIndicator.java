/*
 * Adapts a non-null CompletableFuture: cancelled when the future reports isCancelled, and
 * listeners run once it completes with a cancellation throwable.
 */
package com.evrolia.hdt.epl.cancellation;

import com.google.common.base.Preconditions;

import java.util.concurrent.CompletableFuture;

class CompletableFutureBasedCancelIndicator extends CancelIndicatorWithToString {

    private final CompletableFuture<?> delegate;

    public CompletableFutureBasedCancelIndicator(CompletableFuture<?> delegate) {
        super();
        this.delegate = Preconditions.checkNotNull(delegate);
    }

    @Override
    public boolean isCanceled() {
        return delegate.isCancelled();
    }

    @Override
    public boolean addListener(Runnable runWhenNowCancelled) {
        delegate.whenComplete((obj, t) -> {
            // On normal completion t is null, which the instanceof checks reject, so only
            // cancellation throwables trigger the listener.
            if (Cancellables.isThrowableIndicatingCancellation(t))
                runWhenNowCancelled.run();
        });
        return true;
    }
}
