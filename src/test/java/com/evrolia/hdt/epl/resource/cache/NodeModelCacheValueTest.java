/*
 * Writes a parsed grammar resource to an EMF byte stream and a node-model byte stream with the
 * test SerializationService, then reloads both into a fresh resource. The copy must have the
 * original text, no syntax errors, the same grammar and rule, and a node model that links to the
 * reloaded objects. EmfNodeCacheValue.create must then produce the same two byte arrays.
 */
package com.evrolia.hdt.epl.resource.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.eclipse.xtext.Grammar;
import org.eclipse.xtext.ParserRule;
import org.eclipse.xtext.nodemodel.util.NodeModelUtils;
import org.eclipse.xtext.resource.XtextResource;
import org.junit.Test;

public class NodeModelCacheValueTest {

	@Test
	public void nodeModelReadsBackOverTheRecordedIds() throws Exception {
		XtextResource original = XtextGrammars.load(XtextGrammars.newResourceSet(), "memory:/lang.xtext", XtextGrammars.GRAMMAR);
		XtextGrammars.SerializationService service = new XtextGrammars.SerializationService();
		ByteArrayOutputStream emf = new ByteArrayOutputStream();
		ByteArrayOutputStream nodes = new ByteArrayOutputStream();
		service.write(original, emf, nodes);

		// The copy comes from a new set, so it shares no objects with the original.
		XtextResource copy = (XtextResource) XtextGrammars.newResourceSet().createResource(original.getURI());
		service.loadResource(copy, emf.toByteArray(), nodes.toByteArray(), XtextGrammars.GRAMMAR);
		assertEquals(XtextGrammars.GRAMMAR, copy.getParseResult().getRootNode().getText());
		assertFalse(copy.getParseResult().getSyntaxErrors().iterator().hasNext());
		Grammar grammar = (Grammar) copy.getContents().get(0);
		assertEquals("test.Lang", grammar.getName());
		ParserRule rule = (ParserRule) grammar.getRules().get(0);
		assertEquals("Model", rule.getName());
		// The node found for the first rule must cover exactly that rule's line of source.
		assertEquals("Model: {Model} 'model';", NodeModelUtils.findActualNodeFor(rule).getText().trim());
		// the node model points at the reloaded objects
		assertTrue(copy.getParseResult().getRootNode().getSemanticElement() == grammar);

		EmfNodeCacheValue value = EmfNodeCacheValue.create(original, service);
		// For the same resource, create must give exactly the bytes the service wrote above.
		assertArrayEquals(emf.toByteArray(), value.getEmfContent());
		assertArrayEquals(nodes.toByteArray(), value.getNodeModelContent());
	}
}
