/*
 * Tests two resource helpers. OutgoingReferencesAccess must report, once each, the URIs of other
 * resources that a resource's objects point at. References inside the same resource do not count,
 * and neither does a proxy into a resource that is not in the set. ResourceSource and
 * URIByteSource must read back a parsed resource's text and the bytes and size behind a file URI.
 */
package com.evrolia.hdt.epl.resource;

import static com.evrolia.hdt.epl.resource.TestModel.node;
import static com.evrolia.hdt.epl.resource.TestModel.refs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evrolia.hdt.epl.resource.cache.XtextGrammars;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.xtext.resource.XtextResource;
import org.junit.Test;

public class ResourceAccessTest {

	@Test
	public void outgoingReferencesNameOtherLoadedResourcesOnce() {
		ResourceSet set = TestModel.withXmi(new ResourceSetImpl());
		Resource first = set.createResource(URI.createURI("memory:/first.xmi"));
		Resource second = set.createResource(URI.createURI("memory:/second.xmi"));
		EObject a = node("a");
		EObject b = node("b");
		EObject c = node("c");
		EObject proxy = node("proxy");
		((InternalEObject) proxy).eSetProxyURI(URI.createURI("memory:/third.xmi#//x"));
		first.getContents().add(a);
		first.getContents().add(c);
		second.getContents().add(b);
		// a points at b in second (counted), at c in first (same resource, not counted) and at the
		// proxy (not counted). c also points at b, yet second's URI must appear only once.
		refs(a).addAll(List.of(b, c, proxy));
		refs(c).add(b);
		assertEquals(Set.of(second.getURI()), OutgoingReferencesAccess.getReferencedResourceURIs(first));
		// Nothing in second points outside it, so its set is empty.
		assertEquals(Set.of(), OutgoingReferencesAccess.getReferencedResourceURIs(second));
	}

	@Test
	public void resourceTextAndUriBytesAreRead() throws Exception {
		XtextResource resource = XtextGrammars.load(XtextGrammars.newResourceSet(), "memory:/lang.xtext", XtextGrammars.GRAMMAR);
		// The text answered for the parsed grammar must equal its source string.
		assertEquals(XtextGrammars.GRAMMAR, ResourceSource.getResourceText(resource));

		File file = File.createTempFile("bytes", ".txt");
		file.deleteOnExit();
		byte[] content = "library ieee;\n".getBytes(StandardCharsets.UTF_8);
		Files.write(file.toPath(), content);
		// The file holds the 14 UTF-8 bytes of "library ieee;\n". sizeIfKnown must be present for
		// a file URI and, like size, equal 14.
		URIByteSource source = new URIByteSource(URI.createFileURI(file.getAbsolutePath()));
		assertArrayEquals(content, source.read());
		assertEquals(Long.valueOf(content.length), source.sizeIfKnown().get());
		assertEquals(content.length, source.size());
	}
}
