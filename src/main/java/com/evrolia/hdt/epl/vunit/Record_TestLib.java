/*
 * Immutable TestLib storing the library name, error and failure flags, its test cases and a
 * finished flag. Equality and hashing come from TestLib, so the three booleans do not affect them.
 */
package com.evrolia.hdt.epl.vunit;

import java.util.List;
import java.util.Objects;

import org.jspecify.nullness.Nullable;

final class Record_TestLib extends TestLib {

    private final @Nullable String libName;

    private final boolean hasErrors;

    private final boolean hasFailures;

    private final List<TestCase> testCases;

    private final boolean finished;

    /**
     * The flags are stored exactly as given; TestLib.create is what derives them from the cases'
     * states. libName may be null, but testCases may not.
     */
    Record_TestLib(String libName, boolean hasErrors, boolean hasFailures, List<TestCase> testCases, boolean finished) {
        this.libName = libName;
        this.hasErrors = hasErrors;
        this.hasFailures = hasFailures;
        this.testCases = Objects.requireNonNull(testCases, "testCases cannot be null");
        this.finished = finished;
    }

    @Override
    public String libName() {
        return libName;
    }

    @Override
    public boolean hasErrors() {
        return hasErrors;
    }

    @Override
    public boolean hasFailures() {
        return hasFailures;
    }

    @Override
    public List<TestCase> testCases() {
        // Returns the stored list itself, so changes made through the caller's list show up here.
        return testCases;
    }

    @Override
    public boolean finished() {
        return finished;
    }

    @Override
	public String toString() {
		return "TestLib {"
				+ "libName = " + libName + ", "
				+ "hasErrors = " + hasErrors + ", "
				+ "hasFailures = " + hasFailures + ", "
				+ "testCases = " + testCases + ", "
				+ "finished = " + finished + "}";
	}

}
