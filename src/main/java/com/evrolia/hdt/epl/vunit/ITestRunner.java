package com.evrolia.hdt.epl.vunit;

import java.util.List;

import org.eclipse.core.resources.IProject;

public interface ITestRunner {

	/**
	 * Test run interface.
	 */
	interface TestRun {
		/** @return the IProject this test run is working on */
		IProject getProject();

		/** @return the name of this test run */
		String getName();

		/** @return the result of the test run */
		TestSuite getResult();

		/** @return the test suite for this test run */
		TestSuite getTestSuite();

		/** @return the list of tests run by this test run */
		List<String> getTests();
	}

	/**
	 * Test run listener interface.
	 */
	interface ITestRunListener {

		/**
		 * Test run has completed.
		 *
		 * @param testRun
		 *                testRun that has completed
		 */
		void testFinished(TestRun testRun);

		/**
		 * Test run has started.
		 *
		 * @param testRun
		 *                testRun that has started
		 */
		void testStarted(TestRun testRun);

		/**
		 * Tests are stopped.
		 *
		 * @param testRun
		 *                testRun that has stopped
		 */
		void testStopped(TestRun testRun);
	}

	/**
	 * Add test run listener
	 *
	 * @param testRunListener
	 *                        to add to the listener list
	 */
	void addRunListener(ITestRunListener testRunListener);

	/**
	 * Whether tests can be run.
	 */
	boolean canRunTests();

	/**
	 * Remove all test runs from the current history.
	 */
	void clearHistory();

	/**
	 * Get the number of tests in a {@link TestRun}.
	 *
	 * @param testRun
	 *                the {@link TestRun} to get included tests for
	 * @return int the number of tests
	 */
	int getTestCount(TestRun testRun);

	/**
	 * Get the history that this {@link ITestRunner} has
	 *
	 * @return the history
	 */
	List<? extends TestRun> getHistory();

	/**
	 * Remove a TestRunListener
	 *
	 * @param testRunListener
	 *                        the testRunListener to remove from the listener list
	 */
	void removeRunListener(ITestRunListener testRunListener);

	/**
	 * Run this test run.
	 *
	 * @param testRun
	 *                Test run to be started.
	 */
	void runTest(TestRun testRun);

	/**
	 * @param testCases
	 *                  the testcases to run
	 */
	void runTests(TestCase... testCases);

	/**
	 * Run all tests in ITestRunner
	 */
	void runTests();

	/**
	 * Attempts to stop the current test run if any. This method may return before
	 * tests are actually stopped:
	 * <ul>
	 * <li>{@code canRunTests()} may still return false in this case
	 * <li>{@code stopTests()} may also be called in this case - this is ignored.
	 * <li>{@link ITestRunListener#testStopped(TestRun)} will be called when tests
	 * are actually stopped.
	 * </ul>
	 */
	void stopTests();

}
