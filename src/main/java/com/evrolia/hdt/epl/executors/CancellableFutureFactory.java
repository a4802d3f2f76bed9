/*
 * Builds a future whose work polls the given CancelIndicator, which Cancellables ties to the
 * future's cancellation.
 */
package com.evrolia.hdt.epl.executors;

import com.google.common.util.concurrent.ListenableFuture;

import org.eclipse.xtext.util.CancelIndicator;

@FunctionalInterface
public interface CancellableFutureFactory<T> {
	ListenableFuture<T> create(CancelIndicator cancelIndicator);
}
