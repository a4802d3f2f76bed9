/*
 * Loads EMF binary resources by reading objects and proxies itself instead of through the stream's
 * own code, in order to add two things. Every loaded object that is not a proxy is appended to the
 * caller's list. Any proxy whose stream entry carries a fragment gets a URI built from
 * newResourceUri and that fragment. The stream keeps already-read URIs in a private list, so two
 * reflective fields, looked up once when the class loads, reach that list and its backing array.
 */
package com.evrolia.hdt.epl.resource.cache;

import com.evrolia.hdt.epl.resource.ProxyFragment;
import com.evrolia.hdt.epl.xtext.XtextOverrideReview;
import com.evrolia.hdt.epl.xtext.XtextVersion;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.impl.BinaryResourceImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

@XtextOverrideReview(
        since = XtextVersion.Xtext2_17,
        lastVerifiedFor = XtextVersion.Xtext2_17,
        nature = XtextOverrideReview.Nature.SEMANTIC_CHANGE,
        upstream = XtextOverrideReview.Upstream.DONT_UPSTREAM,
        reason = "We only want to overwrite the implementation of readUri() in places where a proxy URI is created."
                + "However, to do so we have to copy loadEObject and readUri entirely."
                + "We also need to use reflection to use the URIList as that type is private and uses identity equals")
public class BinaryResourceWithReadProxyUri extends BinaryResourceImpl {

    private static Logger LOG = Logger.getLogger(BinaryResourceWithReadProxyUri.class);

    private static final Field internalURIListField = new Supplier<Field>() {
        @Override
        public Field get() {
            try {
                Field field = EObjectInputStream.class.getDeclaredField("internalURIList");
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException | SecurityException e) {
                LOG.error("Failed to read 'internalURIList' field", e);
                return null;
            }
        }
    }.get();

    private static final Field urisField = new Supplier<Field>() {
        @Override
        public Field get() {
            try {
                Field field = internalURIListField.getType().getDeclaredField("uris");
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException | SecurityException e) {
                LOG.error("Failed to read 'uris' field", e);
                return null;
            }
        }
    }.get();

    private final URI newResourceUri;
    private final List<EObject> allEObjects;

    /**
     * @param newResourceUri the resource URI used to create the proxy URIs of
     *            proxies that have a fragment
     * @param allEObjects receives every loaded eObject that is not a proxy
     */
    public BinaryResourceWithReadProxyUri(final URI newResourceUri, final List<EObject> allEObjects) {
        // Each lookup logs and yields null on failure, so construction stops here rather than
        // letting a load dereference a missing field.
        if (internalURIListField == null || urisField == null)
            throw new IllegalStateException("Failed to read fields from super");
        this.newResourceUri = newResourceUri;
        this.allEObjects = allEObjects;
    }

    @Override
    protected EObjectInputStream createEObjectInputStream(InputStream inputStream, Map<?, ?> options) throws IOException {
        return new EObjectInputStream(inputStream, options) {

            // The position of an object in this list is the id the stream uses to refer back to it
            // later.
            private List<InternalEObject> eObjectList = new ArrayList<InternalEObject>();

            @Override
            public InternalEObject loadEObject() throws IOException {
                // An id of -1 gives null, an id at or past the table size introduces a new object,
                // and a smaller id is a back-reference. For example, with three objects read, id 3
                // starts a new object and id 1 returns the second one.
                int id = readCompressedInt();
                if (id == -1) {
                    return null;
                } else if (eObjectList.size() <= id) {
                    EClassData eClassData = readEClass();
                    InternalEObject internalEObject = (InternalEObject)eClassData.eFactory.create(eClassData.eClass);
                    InternalEObject result = internalEObject;
                    // A value of -2 marks a proxy; otherwise it is the first feature id, and -1
                    // ends the feature list.
                    int featureID = readCompressedInt() - 1;
                    if (featureID == -2) {
                        internalEObject.eSetProxyURI(readProxyURI());
                        if (isEagerProxyResolution) {
                            result = (InternalEObject)EcoreUtil.resolve(internalEObject, resource);
                            // The resolved object, not the proxy, is stored under this id, so
                            // later back-references get the resolved object.
                            eObjectList.add(result);
                            // With the style bit of value 4 clear, the proxy is returned without
                            // reading any feature values; with it set, the loop below reads them
                            // into the proxy.
                            if ((style & 4) == 0) {
                                return result;
                            }
                        } else {
                            eObjectList.add(internalEObject);
                            if ((style & 4) == 0) {
                                return internalEObject;
                            }
                        }
                        featureID = readCompressedInt() - 1;
                    } else {
                        // The object is stored before its features are read, so a feature value
                        // that refers back to this object's id already finds it.
                        allEObjects.add(internalEObject);
                        eObjectList.add(internalEObject);
                    }
                    while (featureID != -1) {
                        EStructuralFeatureData eStructuralFeatureData = getEStructuralFeatureData(eClassData, featureID);
                        loadFeatureValue(internalEObject, eStructuralFeatureData);
                        featureID = readCompressedInt() - 1;
                    }
                    return result;
                } else {
                    return eObjectList.get(id);
                }
            }

            private URI readProxyURI() throws IOException {
                int id = readCompressedInt();
                if (id == -1) {
                    return null;
                }
                URI uri = null;
                try {
                    @SuppressWarnings("unchecked")
                    List<URI> internalURIList = (List<URI>) internalURIListField.get(this);
                    // A new URI is read as text, resolved by the stream and appended so later ids
                    // can reuse it; a known id is read straight from the list's backing array.
                    if (internalURIList.size() <= id) {
                        String value = readSegmentedString();
                        uri = resolve(URI.createURI(value));
                        internalURIList.add(uri);
                    } else {
                        URI[] uris = (URI[]) urisField.get(internalURIList);
                        uri = uris[id];
                    }

                } catch (IllegalArgumentException | IllegalAccessException e) {
                    e.printStackTrace();
                }
                // The table step above runs even when a fragment follows, because it consumes the
                // URI from the stream and keeps later URI ids aligned. Only afterwards is the
                // result replaced by the URI in the new resource.
                String fragment = readSegmentedString();
                if (fragment != null) {
                    uri = ProxyFragment.create(newResourceUri, fragment);
                }

                return uri;
            }

        };
    }

}
