package com.evrolia.hdt.epl.resource.cache;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.eclipse.collections.api.map.primitive.MutableObjectIntMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.BinaryResourceImpl;

/**
 * A {@link BinaryResourceImpl} that, while saving, records an id for every
 * contained eObject in the given map. The ids are assigned in save order,
 * continuing from the current size of the map.
 */
public class BinaryResourceWithEObjectToIdMapping extends BinaryResourceImpl implements Resource {

    private final MutableObjectIntMap<EObject> eObjectToIdMap;

    public BinaryResourceWithEObjectToIdMapping(final MutableObjectIntMap<EObject> eObjectToIdMap) {
        this.eObjectToIdMap = eObjectToIdMap;
    }

    @Override
    protected EObjectOutputStream createEObjectOutputStream(OutputStream outputStream, Map<?, ?> options) throws IOException {
        return new EObjectOutputStream(outputStream, options) {

            @Override
            public void saveEObject(InternalEObject internalEObject, Check check) throws IOException {
                if (internalEObject != null) {
                    // Only update if it isn't just a reference
                    if (check == Check.NOTHING || check == Check.CONTAINER) {
                        final EStructuralFeature containingFeature = internalEObject.eContainingFeature();
                        final boolean isAValidContainerType = containingFeature == null || !containingFeature.isTransient();
                        if (isAValidContainerType) {
                            eObjectToIdMap.put(internalEObject, eObjectToIdMap.size());
                        }
                    }
                }

                super.saveEObject(internalEObject, check);
            }

        };
    }

}
