/*
 * Detects once, during class initialization, whether assertions are enabled, using an assert
 * statement whose side effect sets the flag that enabled() returns.
 */
package com.evrolia.hdt.epl;

public final class Asserts {
    private static final boolean assertsEnabled;
    static {
        assertsEnabled = init();
    }

    private static boolean init() {
        boolean result = false;
        // the assignment only runs when assertions are enabled
        assert result = true;
        return result;
    }

    public static boolean enabled() {
        return assertsEnabled;
    }

    private Asserts() {
        throw new UnsupportedOperationException("For Sonar!");
    }
}
