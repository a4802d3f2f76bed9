package com.evrolia.hdt.epl.cancellation;

import org.eclipse.xtext.resource.XtextResourceSet;

/**
 * Cancelled once the resource set is outdated or its modification stamp has changed since creation.
 */
class ResourceSetBasedCancelIndicator extends CancelIndicatorWithToString {
	private final XtextResourceSet xtextResourceSet;
	private final int initial;

	/**
	 * Use {@link CancelIndicators#from(ResourceSet)} for such
	 */
	ResourceSetBasedCancelIndicator(XtextResourceSet xtextResourceSet) {
		this.xtextResourceSet = xtextResourceSet;
        this.initial = xtextResourceSet.getModificationStamp();
	}

	@Override
	public boolean isCanceled() {
		if(xtextResourceSet.isOutdated() || initial != xtextResourceSet.getModificationStamp()) {
			return true;
		}
		return false;
	}
}
