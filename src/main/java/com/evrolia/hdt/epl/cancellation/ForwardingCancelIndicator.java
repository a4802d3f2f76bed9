package com.evrolia.hdt.epl.cancellation;

import com.google.common.base.Preconditions;

import org.eclipse.xtext.util.CancelIndicator;

/**
 * {@link FluentCancelIndicator} that evaluates a plain {@link CancelIndicator} delegate's cancellation state, with a {@link #toString()} that is
 * easy to identify in debuggers.
 * <p>
 * The delegate must not itself be a {@link FluentCancelIndicator}.
 * </p>
 */
class ForwardingCancelIndicator extends CancelIndicatorWithToString {
    private final CancelIndicator delegate;

    /**
     * For internal use by {@link CancelIndicators#from(CancelIndicator)} only.
     */
    ForwardingCancelIndicator(CancelIndicator delegate) {
        Preconditions.checkArgument(!(delegate instanceof FluentCancelIndicator));
        this.delegate = delegate;
    }

    @Override
    public boolean isCanceled() {
        return delegate.isCanceled();
    }

    @Override
    public String toString() {
        return String.format("%s[%s]", getClass().getSimpleName(), delegate);
    }
}
