/*
 * Tests that ConceptIndexFactory turns T-Box triples into linked concept objects. Each construct
 * must be reachable from the class, property or individual that reasoners look it up by, including
 * the reverse "In…" links. Helpers write N-Quads lines with short ex.org names and map concept
 * collections back to sorted short-name sets for comparison. Further tests cover predicates
 * suffixed "_nao" or "_nas", lists with no nil end, serialise and deserialise round trips,
 * reloading after unload, and which triples BufferTBoxIterator lets through.
 */
package org.semanticweb.yars2.reasoning.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars2.reasoning.model.concepts.Cardinality;
import org.semanticweb.yars2.reasoning.model.concepts.Class;
import org.semanticweb.yars2.reasoning.model.concepts.Concept;
import org.semanticweb.yars2.reasoning.model.concepts.HasValue;
import org.semanticweb.yars2.reasoning.model.concepts.Property;
import org.semanticweb.yars2.reasoning.model.concepts.Set;
import org.semanticweb.yars2.reasoning.model.concepts.XValuesFrom;

public class ConceptIndexFactoryTest {
	/**
	 * C closes every statement with the same ex.org context and a newline.
	 */
	static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#", RDFS = "http://www.w3.org/2000/01/rdf-schema#",
		OWL = "http://www.w3.org/2002/07/owl#", C = " <http://ex.org/> .\n";
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	static String st(String s, String p, String o){
		return n(s)+" "+n(p)+" "+n(o)+C;
	}
	
	static String n(String s){
		// Blank nodes and literals pass through unchanged. A name with a colon is taken as a full
		// IRI, and anything else gets the ex.org prefix.
		return s.startsWith("_:") || s.startsWith("\"") ? s : "<"+(s.contains(":") ? s : "http://ex.org/"+s)+">";
	}
	
	static Iterator<Node[]> parse(String nx) throws Exception {
		return new NxParser(new ByteArrayInputStream(nx.getBytes("utf-8")));
	}
	
	static Node r(String s){
		// Same naming rule as n, so lookups match the IRIs that st wrote.
		return new Resource(s.contains(":") ? s : "http://ex.org/"+s);
	}
	
	static TreeSet<String> uris(Collection<? extends Concept> cs){
		TreeSet<String> s = new TreeSet<String>();
		// A null collection yields an empty set rather than failing.
		if(cs != null)
			for(Concept c:cs)
				s.add(c.getURI().toString().replace("http://ex.org/", ""));
		return s;
	}
	
	static TreeSet<String> set(String... s){
		return new TreeSet<String>(java.util.Arrays.asList(s));
	}
	
	/** The T-Box is given in reverse order, so nothing rests on sorted input. */
	static ConceptIndex build(String... stmts) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Appending from last to first hands the factory the statements in reverse.
		for(int i=stmts.length-1; i>=0; i--)
			sb.append(stmts[i]);
		return ConceptIndexFactory.buildConceptIndex(parse(sb.toString()));
	}
	
	@Test
	public void eachConstructLandsWhereTheReasonersReadIt() throws Exception {
		ConceptIndex ci = build(
			st("A", RDFS+"subClassOf", "B"), st("A", OWL+"equivalentClass", "E"),
			st("p", RDFS+"subPropertyOf", "q"), st("p", OWL+"equivalentProperty", "ep"), st("p", OWL+"inverseOf", "ip"),
			st("p", RDFS+"domain", "D"), st("p", RDFS+"range", "R"),
			st("t", RDF+"type", OWL+"TransitiveProperty"), st("t", RDF+"type", OWL+"SymmetricProperty"),
			st("f", RDF+"type", OWL+"FunctionalProperty"), st("g", RDF+"type", OWL+"InverseFunctionalProperty"),
			st("_:s", OWL+"onProperty", "p"), st("_:s", OWL+"someValuesFrom", "B"),
			st("_:a", OWL+"onProperty", "p"), st("_:a", OWL+"allValuesFrom", "D"),
			st("_:h", OWL+"onProperty", "p"), st("_:h", OWL+"hasValue", "\"v\""),
			st("_:c", OWL+"onProperty", "p"), st("_:c", OWL+"maxCardinality", "\"1\"^^<http://www.w3.org/2001/XMLSchema#nonNegativeInteger>"),
			st("U", OWL+"unionOf", "_:l1"), st("_:l1", RDF+"first", "A"), st("_:l1", RDF+"rest", "_:l2"),
			st("_:l2", RDF+"first", "B"), st("_:l2", RDF+"rest", RDF+"nil"),
			st("I", OWL+"intersectionOf", "_:m1"), st("_:m1", RDF+"first", "A"), st("_:m1", RDF+"rest", "_:m2"),
			st("_:m2", RDF+"first", "D"), st("_:m2", RDF+"rest", RDF+"nil"),
			st("O", OWL+"oneOf", "_:o1"), st("_:o1", RDF+"first", "x"), st("_:o1", RDF+"rest", RDF+"nil"));
		
		Class a = ci.getClass(r("A"));
		assertEquals(set("B"), uris(a.getSuperClasses()));
		assertEquals(set("E"), uris(a.getEquivalentClasses()));
		// E holds the reverse link back to A.
		assertEquals(set("A"), uris(ci.getClass(r("E")).getInEquivalentClasses()));
		
		Property p = ci.getProperty(r("p"));
		assertEquals(set("q"), uris(p.getSuperProperties()));
		assertEquals(set("ep"), uris(p.getEquivalentProperties()));
		assertEquals(set("p"), uris(ci.getProperty(r("ep")).getInEquivalentProperties()));
		assertEquals(set("ip"), uris(p.getInversesOf()));
		assertEquals(set("p"), uris(ci.getProperty(r("ip")).getInInversesOf()));
		assertEquals(set("D"), uris(p.getDomains()));
		assertEquals(set("R"), uris(p.getRanges()));
		Property t = ci.getProperty(r("t"));
		assertTrue(t.isTransitive() && t.isSymmetric() && !t.isFunctional());
		assertTrue(ci.getProperty(r("f")).isFunctional());
		assertTrue(ci.getProperty(r("g")).isInverseFunctional());
		
		// The class named in someValuesFrom holds the restriction, whose subject is the blank node
		// _:s.
		XValuesFrom svf = ci.getClass(r("B")).getInSomeValuesFrom().first();
		assertEquals("_:s", svf.getSubjectClass().getURI().toN3());
		assertTrue(p.getSomeValuesFrom().contains(svf));
		XValuesFrom avf = p.getAllValuesFrom().first();
		assertEquals("http://ex.org/D", avf.getOnClass().getURI().toString());
		// The allValuesFrom restriction is reachable both from p and from the restriction's own
		// class.
		assertTrue(ci.getClass(avf.getSubjectClass().getURI()).getAllValuesFrom().contains(avf));
		HasValue hv = p.getHasValue().first();
		assertEquals("\"v\"", hv.getValue().toN3());
		assertTrue(ci.getClass(hv.getSubjectClass().getURI()).getHasValues().contains(hv));
		Cardinality card = p.getCardinalities().first();
		assertEquals(1, card.getMaxCardinality());
		// A restriction that sets only maxCardinality reports -1 for min and exact cardinality.
		assertEquals(-1, card.getMinCardinality());
		assertEquals(-1, card.getCardinality());
		assertTrue(ci.getClass(card.getSubjectClass().getURI()).getCardinality().contains(card));
		
		// The union list is walked through rdf:first and rdf:rest, so each member links back to U.
		Set<Class> u = ci.getClass(r("B")).getInUnions().get(0);
		assertEquals("http://ex.org/U", u.getSubjectClass().getURI().toString());
		assertEquals(1, a.getInUnions().size());
		Set<Class> i = ci.getClass(r("I")).getIntersection().get(0);
		assertEquals(set("A", "D"), uris(i.getElements()));
		assertEquals(i, ci.getClass(r("D")).getInIntersections().get(0));
		// Only x, named through oneOf, becomes an individual.
		assertEquals(1, ci.getIndividualKeys().size());
		assertEquals(set("O"), uris(ci.getIndividual(r("x")).getIsOneOfs()));
		// An IRI the T-Box never mentions gives null, not an empty class.
		assertNull(ci.getClass(r("nothing")));
	}
	
	@Test
	public void nonAuthoritativeSidesAndBrokenListsAreLeftOut() throws Exception {
		ConceptIndex ci = build(
			st("A", OWL+"equivalentClass_nao", "E"), st("F", OWL+"equivalentClass_nas", "G"),
			st("p", OWL+"inverseOf_nao", "ip"),
			st("_:s", OWL+"onProperty_nao", "p"), st("_:s", OWL+"someValuesFrom", "B"),
			st("_:v", OWL+"onProperty", "q"), st("_:v", OWL+"someValuesFrom_nao", "B"),
			st("U", OWL+"unionOf", "_:l1"), st("_:l1", RDF+"first_nao", "M"), st("_:l1", RDF+"rest", "_:l2"),
			st("_:l2", RDF+"first", "N"), st("_:l2", RDF+"rest", RDF+"nil"),
			st("V", OWL+"unionOf", "_:k1"), st("_:k1", RDF+"first", "N"), st("_:k1", RDF+"rest", "_:k2"));
		// With "_nao", A keeps its forward link but E gets no reverse link.
		assertEquals(set("E"), uris(ci.getClass(r("A")).getEquivalentClasses()));
		assertNull(ci.getClass(r("E")).getInEquivalentClasses());
		// With "_nas" it is the other way round: F gets no forward link, but G keeps the reverse
		// one.
		assertNull(ci.getClass(r("F")).getEquivalentClasses());
		assertEquals(set("F"), uris(ci.getClass(r("G")).getInEquivalentClasses()));
		assertNull(ci.getProperty(r("ip")).getInInversesOf());
		// onProperty_nao keeps the restriction off p, while B still gets it through the plain
		// someValuesFrom.
		assertNull(ci.getProperty(r("p")).getSomeValuesFrom());
		// Only _:s reaches B. The restriction on q uses someValuesFrom_nao, so it adds no link
		// from B while q keeps its own.
		assertEquals(1, ci.getClass(r("B")).getInSomeValuesFrom().size());
		assertEquals(1, ci.getProperty(r("q")).getSomeValuesFrom().size());
		// M is named through first_nao and so is not a union member, but N still is through U.
		assertNull(ci.getClass(r("M")).getInUnions());
		assertEquals(1, ci.getClass(r("N")).getInUnions().size());
		// The list of V never reaches rdf:nil, so V is not built and N gains no second union.
		assertNull(ci.getClass(r("V")));
		// Nothing uses oneOf here, so there are no individual keys at all.
		assertNull(ci.getIndividualKeys());
	}
	
	@Test
	public void serialisedIndexReadsBackAndReloadsAfterUnload() throws Exception {
		ConceptIndex ci = build(st("A", RDFS+"subClassOf", "B"), st("p", RDFS+"domain", "A"), st("O", OWL+"oneOf", "_:o"),
				st("_:o", RDF+"first", "x"), st("_:o", RDF+"rest", RDF+"nil"));
		File f = new File(tmp.getRoot(), "concepts.ci");
		ConceptIndex.serialise(ci, f.getPath());
		ConceptIndex back = ConceptIndex.deserialise(f.getPath());
		assertEquals(set("B"), uris(back.getClass(r("A")).getSuperClasses()));
		assertEquals(set("A"), uris(back.getProperty(r("p")).getDomains()));
		assertEquals(set("O"), uris(back.getIndividual(r("x")).getIsOneOfs()));
		
		PersistantConceptIndex pci = new PersistantConceptIndex(f.getPath(), ci);
		// After unload, each getter below must reload the index from the file given to the
		// constructor.
		pci.unload();
		assertEquals(set("B"), uris(pci.getClass(r("A")).getSuperClasses()));
		assertEquals(set("A"), uris(pci.getProperty(r("p")).getDomains()));
		assertEquals(1, pci.getIndividualKeys().size());
	}
	
	@Test
	public void listWithValuesSerialises() throws Exception {
		org.semanticweb.yars2.reasoning.model.concepts.List l = new org.semanticweb.yars2.reasoning.model.concepts.List(r("l"));
		l.addValue(r("x"));
		// Passes only if writeObject throws nothing for a List that holds a value.
		new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream()).writeObject(l);
	}
	
	@Test
	public void bufferPassesOnlyTheTBox() throws Exception {
		String in = st("A", RDFS+"subClassOf", "B") + st("x", RDF+"type", "A") + st("t", RDF+"type", OWL+"TransitiveProperty")
			+ st("_:l", RDF+"rest", RDF+"nil") + st("x", "p", "y");
		ArrayList<Node[]> out = new ArrayList<Node[]>();
		BufferTBoxIterator b = new BufferTBoxIterator(parse(in), null);
		while(b.hasNext())
			out.add(b.next());
		// Three of the five input triples pass: subClassOf, TransitiveProperty typing and the
		// rdf:rest list triple. The instance typing x a A and the plain x p y are dropped.
		assertEquals(3, out.size());
		// The second kept triple is the one about t, so the input order is preserved.
		assertEquals("http://ex.org/t", out.get(1)[0].toString());
	}
}
