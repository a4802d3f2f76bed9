package com.evrolia.hdt.epl.resource.util;

import org.eclipse.core.runtime.CoreException;

public final class ResourceExceptionUtils {

    private ResourceExceptionUtils() {
        // Private constructor to prevent instantiation
        // All functionality of this class is static, and the class should not be instantiated.
    }

    public static boolean isIgnorableResourceException(final Throwable thr) {
        // Resource status codes that are treated as ignorable
        if (thr instanceof CoreException) {
            int severity = ((CoreException) thr).getStatus().getCode();
            return severity == 368 || severity == 271;
        }
        return false;
    }
}
