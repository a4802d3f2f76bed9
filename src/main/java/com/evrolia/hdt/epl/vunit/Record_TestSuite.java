/*
 * Immutable TestSuite holding error, failure, skipped and total test counts, a host and suite
 * name, the test libraries and an optional run date. Unlike the TestCase and TestLib
 * implementations, it defines its own equals and hashCode over all eight fields. Suites therefore
 * compare by value, reaching down through each TestLib's own equality.
 */
package com.evrolia.hdt.epl.vunit;

import java.util.List;
import java.util.Objects;

import org.jspecify.nullness.Nullable;

final class Record_TestSuite extends TestSuite {

    private final int errors;

    private final int failures;

    private final int skipped;

    private final int tests;

    private final String hostname;

    private final String name;

    private final List<TestLib> testLibs;

    private final @Nullable String runDate;

    /**
     * hostname, name and testLibs must be non-null, while runDate may be null, as the count-based
     * TestSuite.create passes it. The library-based factory satisfies these checks by passing
     * empty strings for hostname and name.
     */
    Record_TestSuite(
            int errors,
            int failures,
            int skipped,
            int tests,
            String hostname,
            String name,
            List<TestLib> testLibs,
            String runDate) {
        this.errors = errors;
        this.failures = failures;
        this.skipped = skipped;
        this.tests = tests;
        this.hostname = Objects.requireNonNull(hostname, "hostname cannot be null");
        this.name = Objects.requireNonNull(name, "name cannot be null");
        this.testLibs = Objects.requireNonNull(testLibs, "testLibs cannot be null");
        this.runDate = runDate;
    }

    @Override
    public int errors() {
        return errors;
    }

    @Override
    public int failures() {
        return failures;
    }

    @Override
    public int skipped() {
        return skipped;
    }

    @Override
    public int tests() {
        return tests;
    }

    @Override
    public String hostname() {
        return hostname;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public List<TestLib> testLibs() {
        return testLibs;
    }

    @Override
    public String runDate() {
        return runDate;
    }

    @Override
    public int hashCode() {
        // The multipliers are successive powers of 31 wrapped to int, from 31 to the eighth down
        // to 1. This gives the same value as Objects.hash over the eight fields in declaration
        // order; for example, tests is weighted by 31 to the fourth, 923521.
        int h = -1807454463;
        h += 1742810335 * Integer.hashCode(errors);
        h += 887503681 * Integer.hashCode(failures);
        h += 28629151 * Integer.hashCode(skipped);
        h += 923521 * Integer.hashCode(tests);
        h += 29791 * hostname.hashCode();
        h += 961 * name.hashCode();
        h += 31 * testLibs.hashCode();
        // A null runDate contributes 0, in step with the null-safe Objects.equals check in equals.
        h += 1 * ((runDate == null) ? 0 : this.runDate.hashCode());
        return h;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any TestSuite is accepted and compared through its accessors. testLibs uses List
        // equality, which compares each TestLib by runtime class, library name and cases.
        if (o instanceof TestSuite) {
            TestSuite that = (TestSuite) o;
            return this.errors == that.errors()
                    && this.failures == that.failures()
                    && this.skipped == that.skipped()
                    && this.tests == that.tests()
                    && this.hostname.equals(that.hostname())
                    && this.name.equals(that.name())
                    && this.testLibs.equals(that.testLibs())
                    && Objects.equals(this.runDate, that.runDate());
        }
        return false;
    }

    @Override
    public String toString() {
        // Embeds each TestLib's toString, which in turn prints every TestCase, so the output grows
        // with the suite.
        return "TestSuite {"
                + "errors = "
                + errors
                + ", "
                + "failures = "
                + failures
                + ", "
                + "skipped = "
                + skipped
                + ", "
                + "tests = "
                + tests
                + ", "
                + "hostname = "
                + hostname
                + ", "
                + "name = "
                + name
                + ", "
                + "testLibs = "
                + testLibs
                + ", "
                + "runDate = "
                + runDate
                + "}";
    }
}
