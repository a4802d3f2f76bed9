package com.evrolia.hdt.epl.cancellation;

import com.google.common.base.Preconditions;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A utility {@link CancelIndicator} wrapping a {@link IProgressMonitor}. This version does <em>not</em> care if it's a {@link IProgressMonitorWithBlocking
 * progress monitor}.
 */
class ProgressMonitorBasedCancelIndicator extends CancelIndicatorWithToString {

    private IProgressMonitor monitor;

    /**
     * For use by {@link ProgressMonitorBasedCancellation} only
     */
    ProgressMonitorBasedCancelIndicator(IProgressMonitor monitor) {
        this.monitor = Preconditions.checkNotNull(monitor);
    }

    @Override
    public boolean isCanceled() {
        return monitor.isCanceled();
    }

}
