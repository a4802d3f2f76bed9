/*
 * Decorates a cancel indicator with log4j logging of its cancellation: the first isCanceled call
 * that answers true logs once, and, where the delegate supports listeners, the moment it becomes
 * cancelled is logged once with a stack trace.
 */
package com.evrolia.hdt.epl.cancellation;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.xtext.util.CancelIndicator;

class LoggingCancelIndicator extends CancelIndicatorWithToString {

    private final CancelIndicator delegate;
    private final Logger logger;
    private final AtomicBoolean didLog;
    private final Level level;

    LoggingCancelIndicator(CancelIndicator delegate, Logger logger, Level level) {
        this.delegate = delegate;
        this.logger = logger;
        this.level = level;
        this.didLog = new AtomicBoolean();

        // addListener forwards to the delegate and returns false when it has no listener support;
        // then only the isCanceled query logging remains.
        addListener(new Runnable() {
            private AtomicBoolean didLogExternalCancellation = new AtomicBoolean();

            @Override
            public void run() {
                if (didLogExternalCancellation.compareAndSet(false, true))
                    logger.log(level, delegate + " marked as cancelled", new Throwable());
            }

        });
    }

    @Override
    public boolean isCanceled() {
        boolean result = delegate.isCanceled();
        if (result) {
            // compareAndSet lets only the first true answer log, even when several threads query
            // at once.
            if (didLog.compareAndSet(false, true)) {
                // A stack trace is attached only at trace level; otherwise the message goes out at
                // the configured level without one.
                if (logger.isTraceEnabled())
                    logger.trace(delegate + ".isCanceled() queried and answered true", new Throwable());
                else
                    logger.log(level, delegate + ".isCanceled() queried and answered true");
            }
        }
        return result;
    }

    @Override
    public boolean addListener(Runnable runWhenNowCancelled) {
        return CancelIndicators.addListener(delegate, runWhenNowCancelled);
    }

    @Override
    public String toString() {
        return String.format("%s[%s]", getClass().getSimpleName(), delegate);
    }
}
