/*
 * Binds a cancellation check to one resource set: each call asks the given OutdatedStateManager
 * whether work on that set was cancelled, and anything the manager throws propagates to the
 * caller.
 */
package com.evrolia.hdt.epl.resource.shared;

import com.google.common.base.Preconditions;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xtext.resource.OutdatedStateManager;

/**
 * {@link CancellationChecker} that checks for cancellation of a
 * {@link ResourceSet} through an {@link OutdatedStateManager}.
 */
public class ResourceCancellationChecker implements CancellationChecker {

	private final OutdatedStateManager outdatedStateManager;

	private final ResourceSet resourceSet;

	/**
	 * Construct a {@link ResourceCancellationChecker} from an
	 * {@link OutdatedStateManager} and a {@link ResourceSet}.
	 *
	 * @param outdatedStateManager
	 *            An {@link OutdatedStateManager} to check cancellation against.
	 * @param resourceSet
	 *            The {@link ResourceSet} to check cancellation against.
	 */
	public ResourceCancellationChecker(final OutdatedStateManager outdatedStateManager, final ResourceSet resourceSet) {
		// Null arguments fail here with NullPointerException rather than later at the first check.
		this.outdatedStateManager = Preconditions.checkNotNull(outdatedStateManager);
		this.resourceSet = Preconditions.checkNotNull(resourceSet);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void checkCancelled() {
		// No state is kept here; every call consults the manager afresh.
		outdatedStateManager.checkCanceled(resourceSet);
	}
}
