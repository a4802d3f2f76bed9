/*
 * Combines a reader check and a writer check so that any thread allowed to write may also read,
 * while writing stays limited to the writer check. Callers either query the boolean methods or
 * call the assert methods, which throw ThreadAssertionViolationError naming the current thread.
 */
package com.evrolia.hdt.epl.executors;

import com.google.common.base.Preconditions;

public class BiThreadAssertion {

	private final IThreadAssertion reader;
	private final IThreadAssertion writer;

	public BiThreadAssertion(IThreadAssertion reader, IThreadAssertion writer) {
		this.reader = Preconditions.checkNotNull(reader);
		this.writer = Preconditions.checkNotNull(writer);
	}

	/**
	 * With one check, no thread passes the reader part alone, so reading is allowed exactly where
	 * writing is.
	 */
	public BiThreadAssertion(IThreadAssertion single) {
		this.reader = IThreadAssertion.none();
		this.writer = single;
	}

	public IThreadAssertion reader() {
		// The returned check evaluates both checks again on every call instead of keeping an
		// earlier answer.
		return () -> isAllowedReaderThread();
	}

	public boolean isAllowedReaderThread() {
		return reader.isAllowedThread() || writer.isAllowedThread();
	}

	public void assertAllowedReaderThread() {
		if (!isAllowedReaderThread()) {
			throw new ThreadAssertionViolationError("Thread '" + Thread.currentThread().getName() + "' may not read.");
		}
	}

	public IThreadAssertion writer() {
		return writer;
	}

	public boolean isAllowedWriterThread() {
		return writer.isAllowedThread();
	}

	public void assertAllowedWriterThread() {
		if (!isAllowedWriterThread()) {
			throw new ThreadAssertionViolationError("Thread '" + Thread.currentThread().getName() + "' may not write.");
		}
	}

}
