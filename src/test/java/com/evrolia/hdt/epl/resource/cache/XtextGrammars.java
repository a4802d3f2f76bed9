/*
 * Supplies Xtext fixtures for the cache tests. These are one injector for the Xtext grammar
 * language, fresh resource sets, parsing of text into a resource, a SHA-256 DigestCalculator over
 * that text, and a ModelHashingService whose storage format the caller picks. Writing saves the
 * EMF objects first, collecting their ids, and then writes the node model against those ids.
 * Loading reads the binary objects back, moves them into the target resource and rebuilds the node
 * model and parse result from the original text.
 */
package com.evrolia.hdt.epl.resource.cache;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.inject.Injector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.collections.api.map.primitive.MutableObjectIntMap;
import org.eclipse.collections.impl.map.mutable.primitive.ObjectIntHashMap;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.xtext.XtextStandaloneSetup;
import org.eclipse.xtext.nodemodel.impl.SerializableNodeModel;
import org.eclipse.xtext.nodemodel.serialization.DeserializationConversionContext;
import org.eclipse.xtext.parser.ParseResult;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.resource.XtextResourceSet;

/**
 * Xtext grammar resources and the caller's parts of the cache for tests: a
 * serialization service over the library's binary resources and a digest of
 * the resource text.
 */
public class XtextGrammars {

	/**
	 * createInjectorAndDoEMFRegistration also registers Xtext's EMF packages globally. Being
	 * static, it runs once when the class is loaded.
	 */
	public static final Injector INJECTOR = new XtextStandaloneSetup().createInjectorAndDoEMFRegistration();

	public static final String GRAMMAR = "grammar test.Lang\ngenerate lang \"http://test/lang\"\nModel: {Model} 'model';\n";

	public static XtextResourceSet newResourceSet() {
		XtextResourceSet resourceSet = INJECTOR.getInstance(XtextResourceSet.class);
		// The classpath context lets classpath: URIs resolve through this class's loader.
		resourceSet.setClasspathURIContext(XtextGrammars.class);
		return resourceSet;
	}

	public static XtextResource load(XtextResourceSet resourceSet, String uri, String text) throws IOException {
		XtextResource resource = (XtextResource) resourceSet.createResource(URI.createURI(uri));
		// The text is loaded from its UTF-8 bytes, so nothing needs to exist at the URI.
		resource.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), null);
		return resource;
	}

	public static DigestCalculator digestOf(String text) {
		return new DigestCalculator() {
			@Override
			public HashCode getDigest() {
				// The hash is computed on each call, and the same text always gives the same
				// digest, which the tests use to look up entries.
				return Hashing.sha256().hashString(text, StandardCharsets.UTF_8);
			}

			@Override
			public String getCompleteContent() {
				return text;
			}
		};
	}

	public static ModelHashingService storageFormat(String format) {
		return new ModelHashingService() {
			@Override
			public String getStorageFormatKey() {
				// The key is constant and only the format value varies, so "v1" and "v2" caches
				// differ in that value alone.
				return "grammarStorageFormat";
			}

			@Override
			public String getStorageFormat() {
				return format;
			}
		};
	}

	/** Writes the EMF part into a binary resource and the node model with the ids recorded while saving. */
	public static class SerializationService implements ISerializationService {

		@Override
		public void write(XtextResource resource, OutputStream emfOutput, OutputStream nodeModelOutput) throws IOException {
			// saveEmf fills this map. Its pairs are then copied into a boxed Map for the
			// conversion context.
			MutableObjectIntMap<EObject> ids = new ObjectIntHashMap<>();
			// The EMF part must be saved first so that every object has an id before the node
			// model is written.
			saveEmf(resource, ids, emfOutput);
			DataOutputStream nodeOut = new DataOutputStream(nodeModelOutput);
			Map<EObject, Integer> idMap = new HashMap<>();
			ids.forEachKeyValue(idMap::put);
			new SerializableNodeModel(resource).writeObjectData(nodeOut,
					new OptimizedSerializationConversionContext(resource, idMap));
			// Flushing pushes the buffered data into nodeModelOutput. The stream is not closed, so
			// the caller's stream stays open.
			nodeOut.flush();
		}

		@Override
		public XtextResource loadResource(XtextResource resource, byte[] emfData, byte[] nodeData, String content)
				throws IOException {
			List<EObject> objects = new ArrayList<>();
			// The objects are read into a separate binary resource that carries the target's URI,
			// so proxies point at that URI. addAll then moves them into the target.
			BinaryResourceWithReadProxyUri binary = new BinaryResourceWithReadProxyUri(resource.getURI(), objects);
			binary.load(new ByteArrayInputStream(emfData), null);
			resource.getContents().addAll(binary.getContents());
			SerializableNodeModel nodeModel = new SerializableNodeModel(resource);
			// The context gets the original text, and the tests check that the rebuilt root node
			// answers exactly that text.
			DeserializationConversionContext context = new DeserializationConversionContext(resource, content);
			nodeModel.readObjectData(new DataInputStream(new ByteArrayInputStream(nodeData)), context);
			// The first content object becomes the root, and the error flag comes from the
			// context.
			resource.setParseResult(new ParseResult(resource.getContents().get(0), nodeModel.root, context.hasErrors()));
			return resource;
		}
	}

	static void saveEmf(XtextResource resource, MutableObjectIntMap<EObject> ids, OutputStream out) throws IOException {
		BinaryResourceWithEObjectToIdMapping binary = new BinaryResourceWithEObjectToIdMapping(ids);
		// The stream is built in memory and copied to out only after the flush, so out receives
		// the complete content. saveResource is where the ids are recorded into the map.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		org.eclipse.emf.ecore.resource.impl.BinaryResourceImpl.EObjectOutputStream eOut = binary
				.createEObjectOutputStream(bytes, null);
		eOut.saveResource(resource);
		eOut.flush();
		bytes.writeTo(out);
	}
}
