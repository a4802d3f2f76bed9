package com.evrolia.hdt.epl.resource.cache;

import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.nodemodel.serialization.SerializationConversionContext;
import org.eclipse.xtext.resource.XtextResource;

/**
 * A conversion context that uses a pre-cooked mapping of object to integer ids
 * to avoid building it at runtime.
 * 
 */
public class OptimizedSerializationConversionContext extends SerializationConversionContext {

	private Map<? extends EObject, ? extends Integer> eObjectToIdMap;

	public OptimizedSerializationConversionContext(XtextResource resource, Map<? extends EObject, ? extends Integer> eObjectToIdMap) {
		super(resource);
		this.eObjectToIdMap = eObjectToIdMap;
	}

	@Override
	protected void fillEObjectToIdMap(Resource containingResource) {
		// don't fill any map
	}

	@Override
	public Integer getEObjectId(EObject eObject) {
		return eObjectToIdMap.get(eObject);
	}
}
