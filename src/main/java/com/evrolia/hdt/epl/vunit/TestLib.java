/*
 * Abstract result for one test library, holding its cases plus error, failure and finished flags.
 * The three-argument create scans the cases: hasErrors is true if any case is in ERROR, and
 * hasFailures if any is FAILED. The two-argument create sets every flag false without scanning.
 * Equality needs the same runtime class, library name and case list, ignoring the flags.
 */
package com.evrolia.hdt.epl.vunit;

import java.util.List;
import java.util.Objects;

import org.jspecify.nullness.Nullable;

/**
 * "lib1": {
 * "tests": [
 * { … },
 * { … }
 * ],
 * "has_errors": true,
 * "has_failures": false,
 * "finished": true
 * }
 */
public abstract class TestLib {

    /**
     * For example, cases in states SUCCESS and FAILED give hasErrors false and hasFailures true,
     * and an empty list gives both false. A null list throws NullPointerException in checkState,
     * before the constructor's own null check is reached.
     */
    public static TestLib create(String libName, List<TestCase> testCases, boolean finished) {
        return new Record_TestLib(
                libName,
                checkState(testCases, TestCase.TestState.ERROR),
                checkState(testCases, TestCase.TestState.FAILED),
                testCases,
                finished);
    }

    public static TestLib create(String libName, List<TestCase> testCases) {
        return new Record_TestLib(
                libName,
                false,
                false,
                testCases,
                false);
    }

    public abstract @Nullable String libName();

    public abstract boolean hasErrors();

    public abstract boolean hasFailures();

    public abstract List<TestCase> testCases();

    public abstract boolean finished();

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TestLib testLib = (TestLib) o;
        if (!Objects.equals(libName(), testLib.libName())) {
            return false;
        }
        return testCases().equals(testLib.testCases());
    }

    @Override
    public int hashCode() {
        return Objects.hash(testCases(), libName());
    }

    /**
     * Returns on the first case whose state matches, so it walks the whole list only when none
     * match.
     */
    private static boolean checkState(List<TestCase> testCases, TestCase.TestState testState) {
        for (TestCase testCase : testCases) {
            /* Use == comparison since TestState is an Enum */
            if (testCase.testState() == testState) {
                return true;
            }
        }
        return false;
    }
}
