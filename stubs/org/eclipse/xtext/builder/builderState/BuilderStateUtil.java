/*
 * Stand-in for the Eclipse Xtext builder's BuilderStateUtil, whose bundle is not served on Maven
 * Central. The builder state's copy of a description is made by core Xtext's
 * SerializableResourceDescription.
 */
package org.eclipse.xtext.builder.builderState;

import org.eclipse.xtext.resource.IResourceDescription;
import org.eclipse.xtext.resource.persistence.SerializableResourceDescription;

public class BuilderStateUtil {

	public static IResourceDescription create(IResourceDescription description) {
		return SerializableResourceDescription.createCopy(description);
	}
}
