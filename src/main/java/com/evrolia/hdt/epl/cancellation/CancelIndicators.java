package com.evrolia.hdt.epl.cancellation;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CompletableFuture;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.eclipse.xtext.util.CancelIndicator;

/**
 * Util methods for {@link CancelIndicator}s.
 */
public enum CancelIndicators implements FluentCancelIndicator {
    /**
     * A cancel indicator that is never cancelled (it never answers <code>true</code>)
     */
    NEVER {
        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public FluentCancelIndicator combine(CancelIndicator second) {
            return from(second);
        }
    },

    /**
     * A cancel indicator that is always cancelled (it always answers <code>true</code>)
     */
    ALWAYS {
        @Override
        public boolean isCanceled() {
            return true;
        }

        @Override
        public FluentCancelIndicator combine(CancelIndicator second) {
            return this;
        }
    };

    @Override
    public String toString() {
        return String.format("CancelIndicator[cancelled=%s]", name());
    }

    /**
     * Derives a {@link FluentCancelIndicator} from the resource set of the given resource.
     * 
     * @param resource
     *                     the resource whose resource set is used. (must not be <code>null</code>)
     */
    public static FluentCancelIndicator from(Resource resource) {
        return from(resource.getResourceSet());
    }

    /**
     * Derives a {@link FluentCancelIndicator} from the given resourceSet; {@link #NEVER} if it is not an {@link XtextResourceSet}.
     * 
     * @param resourceSet
     *                        the resourceSet from which the {@link CancelIndicator} is derived.
     */
    public static FluentCancelIndicator from(ResourceSet resourceSet) {
        if (resourceSet instanceof XtextResourceSet)
            return from((XtextResourceSet) resourceSet);
        else
            return NEVER;
    }

    /**
     * @see ResourceSetBasedCancelIndicator
     */
    public static FluentCancelIndicator from(XtextResourceSet xtextResourceSet) {
        return new ResourceSetBasedCancelIndicator(xtextResourceSet);
    }

    /**
     * Combines the two {@link CancelIndicator}s such that the resulting one is cancelled if either of the given ones is cancelled
     * 
     * @see FluentCancelIndicator#combine(CancelIndicator)
     */
    public static FluentCancelIndicator from(CancelIndicator one, CancelIndicator another) {
        return from(one).combine(another);
    }

    /**
     * An easy way to ensure to wrap any given {@link CancelIndicator}, if necessary, in a {@link FluentCancelIndicator}
     * <p/>
     * Do <strong>not</strong> use this for just combining {@link CancelIndicator}s, have a look at {@link FluentCancelIndicator#combine(CancelIndicator)} or
     * {@link #from(CancelIndicator, CancelIndicator)}.
     */
    public static FluentCancelIndicator from(CancelIndicator delegate) {
        if (delegate instanceof FluentCancelIndicator)
            return (FluentCancelIndicator) delegate;
        else
            return new ForwardingCancelIndicator(delegate);
    }

    /**
     * Registers work to be done when the given {@link CancelIndicator} becomes cancelled. Returns <code>false</code> if the indicator does not support
     * listeners.
     */
    public static boolean addListener(CancelIndicator ci, Runnable runWhenNowCancelled) {
        if (ci instanceof FluentCancelIndicator)
            return ((FluentCancelIndicator) ci).addListener(runWhenNowCancelled);
        else
            return false;
    }

    /**
     * @see FluentCancelIndicator
     */
    @Deprecated(forRemoval = false)
    public static FluentCancelIndicator from(FluentCancelIndicator cancelIndicator) {
        return cancelIndicator;
    }

    public static FluentCancelIndicator from(ListenableFuture<?> delegate) {
        return new ListenableFutureBasedCancelIndicator(delegate);
    }

    public static FluentCancelIndicator from(CompletableFuture<?> delegate) {
        return new CompletableFutureBasedCancelIndicator(delegate);
    }
}
