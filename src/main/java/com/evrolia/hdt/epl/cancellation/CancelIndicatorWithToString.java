package com.evrolia.hdt.epl.cancellation;

/**
 * A {@link FluentCancelIndicator} whose {@link #toString()} shows the class name and the current cancellation state, which makes
 * instances easier to identify in debuggers than anonymous implementations.
 */
public abstract class CancelIndicatorWithToString implements FluentCancelIndicator {

    @Override
    public String toString() {
        return String.format("%s[cancelled=%s]", getClass().getSimpleName(), isCanceled());
    }
}
