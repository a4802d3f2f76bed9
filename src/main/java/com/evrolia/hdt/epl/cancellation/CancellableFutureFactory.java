package com.evrolia.hdt.epl.cancellation;

import com.google.common.util.concurrent.ListenableFuture;

import org.eclipse.xtext.util.CancelIndicator;

/**
 * A {@link FunctionalInterface} to implement a provider for a {@link ListenableFuture} whose work
 * is based on a given {@link CancelIndicator}.
 * 
 * @see Cancellables#createCancellationPropagatingFuture(CancellableFutureFactory)
 * @see Cancellables#createCancellationPropagatingFuture(CancelIndicator, CancellableFutureFactory)
 */
@FunctionalInterface
public interface CancellableFutureFactory<T> {
    public ListenableFuture<T> create(CancelIndicator cancelIndicator);
}
