package com.evrolia.hdt.epl.cancellation;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.xtext.util.CancelIndicator;

/**
 * Fluent API and utilities for {@link CancelIndicator}s
 */
public interface FluentCancelIndicator extends CancelIndicator {

    /**
     * Wraps this {@link CancelIndicator} such that its cancellation is logged at the given level.
     * <p/>
     * The logging decorator is only added if the logging level is enabled. Otherwise, this method returns "this" instance unchanged.
     */
    public default FluentCancelIndicator withLogging(Logger logger, Level level) {
        if (logger.isEnabledFor(level))
            return new LoggingCancelIndicator(this, logger, level);
        else
            return this;
    };

    /**
     * Combines the two {@link CancelIndicator}s such that the resulting one is cancelled if either or both given ones are cancelled.
     * 
     * @param second
     *                   the new {@link CancelIndicator} to combine with.
     */
    public default FluentCancelIndicator combine(CancelIndicator second) {
        return new CombinedCancelIndicator(this, second);
    }

    /**
     * Registers the given runnable to be run once this {@link CancelIndicator} becomes cancelled, if supported.
     * <p>
     * The default implementation simply does <strong>nothing</strong> and always returns <code>false</code>.
     * 
     * @return was able to register the listener
     */
    default boolean addListener(Runnable r) {
        return false;
    }

}
