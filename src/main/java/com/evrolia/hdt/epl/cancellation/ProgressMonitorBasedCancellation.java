package com.evrolia.hdt.epl.cancellation;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.xtext.util.CancelIndicator;

/**
 * utility methods for {@link IProgressMonitor}s to be adapted to the {@link CancelIndicator} {@link FluentCancelIndicator} framework
 */
public class ProgressMonitorBasedCancellation {

    public static FluentCancelIndicator from(IProgressMonitor monitor) {
        return new ProgressMonitorBasedCancelIndicator(monitor);
    }

    /**
     * Combines the canceling state of the given {@link CancelIndicator} and {@link IProgressMonitor}. That is, this cancel indicator is cancelled if
     * either the one or the other is cancelled.
     * 
     * @param another
     *                    the progress monitor to combine with.
     */
    public static FluentCancelIndicator from(CancelIndicator one, IProgressMonitor another) {
        return CancelIndicators.from(one).combine(from(another));
    }

}
