/*
 * Cancel indicator that is cancelled as soon as either of two non-null indicators is; a listener
 * is offered to both through CancelIndicators.addListener, so it can run twice if both become
 * cancelled.
 */
package com.evrolia.hdt.epl.cancellation;

import com.google.common.base.Preconditions;

import org.eclipse.xtext.util.CancelIndicator;

class CombinedCancelIndicator extends CancelIndicatorWithToString {
    private final CancelIndicator first;
    private final CancelIndicator second;

    CombinedCancelIndicator(CancelIndicator first, CancelIndicator second) {
        this.first = Preconditions.checkNotNull(first);
        this.second = Preconditions.checkNotNull(second);
    }

    @Override
    public boolean isCanceled() {
        if (first.isCanceled())
            return true;

        if (second.isCanceled())
            return true;

        return false;
    }

    @Override
    public boolean addListener(Runnable r) {
        boolean firstSuccess = CancelIndicators.addListener(first, r);
        boolean secondSuccess = CancelIndicators.addListener(second, r);
        // Registration counts as successful when at least one side accepted the listener; false
        // only when neither supports listeners.
        if (!firstSuccess && !secondSuccess)
            return false;
        else
            return true;
    }

    @Override
    public String toString() {
        return String.format("CombinedCancelIndicator[%s][%s]", first, second);
    }
}
