/*
 * Tells whether the current thread may run some code. assertAllowedThread turns a false answer
 * into ThreadAssertionViolationError, and any and none give fixed answers.
 */
package com.evrolia.hdt.epl.executors;

public interface IThreadAssertion {

	public boolean isAllowedThread();

	public default void assertAllowedThread() throws ThreadAssertionViolationError {
		if (!isAllowedThread()) {
			throw new ThreadAssertionViolationError("Code may not be run in thread '" + Thread.currentThread().getName() + "'");
		}
	}
	
	public static IThreadAssertion any() {
		return () -> true;
	}
	
	public static IThreadAssertion none() {
		return () -> false;
	}

}
