/*
 * Tests the join-index reasoning engine both end to end and one reasoner at a time. The end-to-end
 * tests run the command-line reasoner over a fixed data file and T-Box file, writing into a fresh
 * temporary folder. They then read back the block files it wrote as sets of short "s p o" strings,
 * so assertions compare plain text. Other tests build a concept index from an inline T-Box and
 * hand it to Reasoner, or drive the cardinality, sameAs and transitive reasoners round by round
 * with addStatement, performReasoning and resetHasChangedFlag. The in-memory reasoner is checked
 * for rule contexts and for hash collisions.
 */
package org.semanticweb.yars2.reasoning.engine.ji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.namespace.OWL;
import org.semanticweb.yars.nx.namespace.RDF;
import org.semanticweb.yars.nx.namespace.RDFS;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars2.cli.Consolidate;
import org.semanticweb.yars2.cli.PerformReasoning;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;
import org.semanticweb.yars2.reasoning.engine.ji.join.CardinalityReasoner;
import org.semanticweb.yars2.reasoning.engine.ji.join.SameAsReasoner;
import org.semanticweb.yars2.reasoning.engine.ji.join.TransitiveReasoner;
import org.semanticweb.yars2.reasoning.engine.ji.join.TransitivityIndex;
import org.semanticweb.yars2.reasoning.model.ConceptIndex;
import org.semanticweb.yars2.reasoning.model.ConceptIndexFactory;
import org.semanticweb.yars2.reasoning.model.PersistantConceptIndex;
import org.semanticweb.yars2.reasoning.objcon.Consolidator;

public class JoinReasoningTest {
	/**
	 * Both paths are relative, so the tests must run with the project root as working directory.
	 */
	private static final String DATA = "src/test/resources/join/data.nq", TBOX = "src/test/resources/join/tbox.nq";
	
	/**
	 * JUnit gives each test a fresh root, and deletes every folder and file made through it after
	 * the test.
	 */
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();
	
	/** Triples of a block file as "s p o" with the ex: namespace left out; order given by SPOC or OPSC. */
	private static Set<String> read(String file, boolean opsc) throws IOException {
		Set<String> s = new HashSet<String>();
		QuadStringScanIterator q = new QuadStringScanIterator(new NodeBlockInputStream(file), true);
		while (q.hasNext()){
			Node[] n = q.next();
			// OPSC files hold object first, so reversing the first three nodes yields the same "s
			// p o" string an SPOC file would.
			if (opsc)
				n = new Node[]{n[2], n[1], n[0]};
			s.add((n[0].toN3()+" "+n[1].toN3()+" "+n[2].toN3()).replace("http://ex.org/", ""));
		}
		return s;
	}
	
	/**
	 * The fixed arguments come first and the caller's extra options follow. For example,
	 * reason("-nc") ends with "-d", dir, "-nc". The returned folder ends in "/" so callers can
	 * append file names directly.
	 */
	private String reason(String... opts) throws Exception {
		String dir = _tmp.newFolder().getPath()+"/";
		String[] args = {"-i", DATA, "-if", "nx", "-o", TBOX, "-of", "nx", "-d", dir};
		String[] all = new String[args.length+opts.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(opts, 0, all, args.length, opts.length);
		PerformReasoning.main(all);
		return dir;
	}
	
	private static Iterator<Node[]> parse(String nq) throws Exception {
		// The string is encoded as UTF-8 before parsing, so non-ASCII IRIs and literals survive.
		return new NxParser(new ByteArrayInputStream(nq.getBytes("utf-8")));
	}
	
	/**
	 * The index is built in memory, serialised to its own temp file, and wrapped with that file in
	 * the PersistantConceptIndex form the disk reasoners take.
	 */
	private PersistantConceptIndex index(String tbox) throws Exception {
		String f = _tmp.newFile().getPath();
		ConceptIndex ci = ConceptIndexFactory.buildConceptIndex(parse(tbox));
		ConceptIndex.serialise(ci, f);
		return new PersistantConceptIndex(f, ci);
	}
	
	private static Resource ex(String s){
		return new Resource("http://ex.org/"+s);
	}
	
	/**
	 * Spelled out in N3 form because read only strips the ex.org prefix, so rdf:type appears whole
	 * in its strings.
	 */
	private static final String TYPE = "<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>";
	private static final String SAMEAS = "<"+OWL.SAMEAS+">";
	
	@Test
	public void performReasoningDerivesEveryRule() throws Exception {
		// With no extra options, every rule is left on.
		String dir = reason();
		// The concept index saved beside the output must mark ancestor as transitive.
		assertTrue(ConceptIndex.deserialise(dir+"concepts.ci").getProperty(new Resource("http://ex.org/ancestor")).isTransitive());
		Set<String> inf = read(dir+"inferred.nqx", false);
		String[] expected = {
				"<sam> "+TYPE+" <Agent>",			// subClassOf chain
				"<a> <ancestor> <d>",				// transitive
				"<k2> <knows> <k1>",				// symmetric
				"<r3> <related> <r1>",				// symmetric and transitive
				"<r1> <related> <r3>",
				"<q> <childOf> <p>",				// inverseOf
				"<x> "+TYPE+" <R1>",				// someValuesFrom
				"<grass> "+TYPE+" <Food>",			// allValuesFrom
				"<ann> "+TYPE+" <WorkingStudent>"	// intersectionOf
		};
		// Each expected string is also the failure message, so a failure names the missing triple.
		for (String e : expected)
			assertTrue(e, inf.contains(e));
		
		// functional, inverse functional, maxCardinality and owl:sameAs, rewritten to the pivots
		Set<String> out = read(dir+"rewritten_o.idx", true);
		assertTrue(out.contains("<f2> "+SAMEAS+" <f1>"));
		assertTrue(out.contains("<m2> "+SAMEAS+" <m1>"));
		assertTrue(out.contains("<p2> "+SAMEAS+" <p1>"));
		assertTrue(out.contains("<x2> "+SAMEAS+" <x1>"));
		// The literal from the non-pivot p2 must now sit on the pivot p1.
		assertTrue(out.contains("<p1> <name> \"P2\""));
		assertTrue(out.contains("<y> <likes> <p1>"));
		// Once a term is rewritten to its pivot, neither subject nor object keeps the old name.
		assertFalse(out.contains("<y> <likes> <p2>"));
		assertFalse(out.contains("<bob> <hasMother> <m2>"));
	}
	
	@Test
	public void skipAndRunTurnRulesOffAndOn() throws Exception {
		// 8 someValuesFrom, 9 allValuesFrom, 12 intersectionOf, 16 transitive, 18 functional
		Set<String> inf = read(reason("-skip", "8", "9", "12", "16", "18", "-nc")+"inferred.nqx", false);
		assertFalse(inf.contains("<x> "+TYPE+" <R1>"));
		assertFalse(inf.contains("<grass> "+TYPE+" <Food>"));
		assertFalse(inf.contains("<ann> "+TYPE+" <WorkingStudent>"));
		assertFalse(inf.contains("<a> <ancestor> <d>"));
		// Symmetric reasoning is not in the skip list, so it must still fire.
		assertTrue(inf.contains("<k2> <knows> <k1>"));
		
		// With -run only the listed rules apply. The subClassOf chain still fires, the symmetric
		// triple is absent, and only one of the two sameAs joins shows.
		String dir = reason("-run", "0", "13");
		inf = read(dir+"inferred.nqx", false);
		assertTrue(inf.contains("<sam> "+TYPE+" <Agent>"));
		assertFalse(inf.contains("<k2> <knows> <k1>"));
		Set<String> out = read(dir+"rewritten_o.idx", true);
		assertTrue(out.contains("<x2> "+SAMEAS+" <x1>"));
		assertFalse(out.contains("<p2> "+SAMEAS+" <p1>"));
	}
	
	@Test
	public void skippedSameAsLeavesItsJoinsOut() throws Exception {
		// the data uses an inverse functional, a functional and a maxCardinality 1 property
		String dir = _tmp.newFolder().getPath()+"/";
		// The same T-Box file used by the command line is read into a string so it can go through
		// index().
		Reasoner r = new Reasoner(dir, index(new String(Files.readAllBytes(Paths.get(TBOX)), "utf-8")));
		// sameAs is switched off before reasoning. The other rules must still produce output even
		// though the data triggers joins that would yield sameAs.
		r.skipSameAs();
		r.performReasoning(DATA, false);
		Set<String> inf = read(dir+"inferred.nqx", false);
		assertTrue(inf.contains("<sam> "+TYPE+" <Agent>"));
		assertTrue(inf.contains("<a> <ancestor> <d>"));
	}
	
	@Test
	public void someValuesFromReadsTheHeldOverLastLine() throws Exception {
		// the batch of <rex> ends on <zzz>, whose one line is the last of the join
		String tbox = "<http://ex.org/R1> <"+OWL.ONPROPERTY+"> <http://ex.org/hasPet> <http://ex.org/> .\n"+
			"<http://ex.org/R1> <"+OWL.SOMEVALUESFROM+"> <http://ex.org/Dog> <http://ex.org/> .\n"+
			"<http://ex.org/R5> <"+OWL.ONPROPERTY+"> <http://ex.org/owns> <http://ex.org/> .\n"+
			"<http://ex.org/R5> <"+OWL.SOMEVALUESFROM+"> <"+OWL.THING+"> <http://ex.org/> .\n";
		String data = "<http://ex.org/x> <http://ex.org/hasPet> <http://ex.org/rex> <http://ex.org/> .\n"+
			"<http://ex.org/rex> "+TYPE+" <http://ex.org/Dog> <http://ex.org/> .\n"+
			"<http://ex.org/a> <http://ex.org/owns> <http://ex.org/zzz> <http://ex.org/> .\n";
		File f = _tmp.newFile();
		Files.write(f.toPath(), data.getBytes("utf-8"));
		String dir = _tmp.newFolder().getPath()+"/";
		new Reasoner(dir, index(tbox)).performReasoning(f.getPath(), false);
		Set<String> inf = read(dir+"inferred.nqx", false);
		// The hasPet join on rex checks the batch that ends before the held-over line.
		assertTrue(inf.contains("<x> "+TYPE+" <R1>"));
		// This inference comes only from the line held over at the end of the join.
		assertTrue(inf.contains("<a> "+TYPE+" <R5>"));
	}
	
	@Test
	public void inMemoryInferencesCarryTheirRulesContext() throws Exception {
		String tbox = "<http://ex.org/knows> "+TYPE+" <"+OWL.SYMMETRICPROPERTY+"> <http://ex.org/> .\n";
		// NodeComparator.NC orders the Node arrays, which lets first() and contains work on
		// content rather than identity.
		TreeSet<Node[]> in = new TreeSet<Node[]>(NodeComparator.NC);
		in.add(new Node[]{ex("a"), ex("knows"), ex("b"), ex("")});
		org.semanticweb.yars2.reasoning.engine.inmem.Reasoner im =
			new org.semanticweb.yars2.reasoning.engine.inmem.Reasoner(in, ConceptIndexFactory.buildConceptIndex(parse(tbox)));
		im.performReasoning();
		// A single symmetric input yields a single inference, so first() is the only one.
		Node[] inf = im.getInferred().first();
		assertEquals("<b> <knows> <a>", (inf[0].toN3()+" "+inf[1].toN3()+" "+inf[2].toN3()).replace("http://ex.org/", ""));
		// The fourth node names the rule that derived the triple, and the message shows the actual
		// context if it differs.
		assertTrue(inf[3].toString(), inf[3].toString().endsWith("owl_SymmetricProperty"));
	}
	
	@Test
	public void triplesOfEqualHashAreBothReasonedOver() throws Exception {
		// <Aa> and <BB> hash alike
		String tbox = "<http://ex.org/Aa> <"+RDFS.SUBCLASSOF+"> <http://ex.org/X> <http://ex.org/> .\n"+
			"<http://ex.org/BB> <"+RDFS.SUBCLASSOF+"> <http://ex.org/Y> <http://ex.org/> .\n";
		String data = "<http://ex.org/s> "+TYPE+" <http://ex.org/Aa> <http://ex.org/> .\n"+
			"<http://ex.org/s> "+TYPE+" <http://ex.org/BB> <http://ex.org/> .\n";
		File f = _tmp.newFile();
		Files.write(f.toPath(), data.getBytes("utf-8"));
		String dir = _tmp.newFolder().getPath()+"/";
		new Reasoner(dir, index(tbox)).performReasoning(f.getPath(), false);
		// Y can only come from the BB triple, so this proves the second colliding type was not
		// lost.
		assertTrue(read(dir+"inferred.nqx", false).contains("<s> "+TYPE+" <Y>"));
		
		TreeSet<Node[]> in = new TreeSet<Node[]>(NodeComparator.NC);
		for (Iterator<Node[]> p = parse(data); p.hasNext(); )
			in.add(p.next());
		org.semanticweb.yars2.reasoning.engine.inmem.Reasoner im =
			new org.semanticweb.yars2.reasoning.engine.inmem.Reasoner(in, ConceptIndexFactory.buildConceptIndex(parse(tbox)));
		im.performReasoning();
		// contains goes through the comparator, so the expected quad must carry the exact context
		// the in-memory reasoner writes for primitive rules.
		assertTrue(im.getInferred().contains(new Node[]{ex("s"), RDF.TYPE, ex("Y"), org.semanticweb.yars2.reasoning.engine.inmem.Reasoner.PRIMITIVES_CONTEXT[0]}));
	}
	
	@Test
	public void cardinalityJoinsANewValueWithAnOldOne() throws Exception {
		// With maxCardinality 1 on p, two p values of one C member must be the same.
		String tbox = "<http://ex.org/C> <"+OWL.ONPROPERTY+"> <http://ex.org/p> <http://ex.org/> .\n"+
			"<http://ex.org/C> <"+OWL.MAXCARDINALITY+"> \"1\"^^<http://www.w3.org/2001/XMLSchema#nonNegativeInteger> <http://ex.org/> .\n";
		CardinalityReasoner cr = new CardinalityReasoner(_tmp.newFolder().getPath()+"/", index(tbox));
		cr.addStatement(new Node[]{ex("s"), RDF.TYPE, ex("C")});
		cr.addStatement(new Node[]{ex("s"), ex("p"), ex("v1")});
		// A single value joins with nothing, so the first round derives no sameAs.
		assertFalse(cr.performReasoning(null).hasNext());
		// Reset between rounds so the next round's change tracking starts clean.
		cr.resetHasChangedFlag();
		// a second value in a later round
		cr.addStatement(new Node[]{ex("s"), ex("p"), ex("v2")});
		Iterator<Node[]> r = cr.performReasoning(null);
		Node[] sa = r.next();
		// The old value v1 is the subject and the new value v2 the object.
		assertEquals("<v1> "+SAMEAS+" <v2>", (sa[0].toN3()+" "+sa[1].toN3()+" "+sa[2].toN3()).replace("http://ex.org/", ""));
		assertFalse(r.hasNext());
	}
	
	@Test
	public void consolidatorGroupsByPropertyAndValue() throws Exception {
		// quads as predicate, object, context, subject, sorted
		Resource c = ex("c"), hp = ex("homepage"), mbox = ex("mbox");
		// s1 and s2 share mbox value y, so they merge. s3 and s4 share x but through different
		// properties, so they must not merge.
		Node[][] quads = {
			{hp, ex("x"), c, ex("s3")},
			{mbox, ex("x"), c, ex("s4")},
			{mbox, ex("y"), c, ex("s1")},
			{mbox, ex("y"), c, ex("s2")},
			{RDF.TYPE, OWL.INVERSEFUNCTIONALPROPERTY, c, hp},
			{RDF.TYPE, OWL.INVERSEFUNCTIONALPROPERTY, c, mbox}};
		String in = _tmp.getRoot()+"/in.idx", out = _tmp.getRoot()+"/out.idx";
		NodeBlockOutputStream nbos = new NodeBlockOutputStream(in);
		for (Node[] q : quads)
			nbos.write(q);
		nbos.close();
		nbos = new NodeBlockOutputStream(out);
		try {
			// The consolidator's OBJ_CON files in the working directory are removed even if
			// consolidate throws.
			new Consolidator().consolidate(new NodeBlockInputStream(in), nbos);
		} finally {
			for (File f : new File(".").listFiles())
				if (f.getName().startsWith("OBJ_CON"))
					f.delete();
		}
		nbos.close();
		Set<String> sameas = new HashSet<String>();
		QuadStringScanIterator q = new QuadStringScanIterator(new NodeBlockInputStream(out), true);
		while (q.hasNext()){
			Node[] n = q.next();
			// Quads are in predicate, object, context, subject order, so n[0] is the predicate and
			// n[3] the subject.
			if (n[0].equals(OWL.SAMEAS))
				sameas.add((n[3].toN3()+" "+n[1].toN3()).replace("http://ex.org/", ""));
		}
		// Both directions are expected for s1 and s2, and nothing for s3 and s4.
		assertEquals(new HashSet<String>(java.util.Arrays.asList("<s1> <s2>", "<s2> <s1>")), sameas);
	}
	
	@Test
	public void sameAsPivotsAndMerging() throws Exception {
		SameAsReasoner sar = new SameAsReasoner(_tmp.newFolder().getPath()+"/");
		// No index file exists before any statement is added.
		assertEquals(null, sar.getSameAsIndex());
		Resource a = new Resource("http://ex.org/a"), b = new Resource("http://ex.org/b"),
			c = new Resource("http://ex.org/c"), d = new Resource("http://ex.org/d");
		sar.addStatement(new Node[]{b, OWL.SAMEAS, a});
		sar.addStatement(new Node[]{d, OWL.SAMEAS, c});
		sar.resetHasChangedFlag();
		// a and b are already in one group, so this restates known equality and must not set the
		// flag.
		sar.addStatement(new Node[]{a, OWL.SAMEAS, b});
		assertFalse(sar.hasChanged());
		// d belongs to the c group, so linking it to b merges the two groups into one.
		sar.addStatement(new Node[]{d, OWL.SAMEAS, b});
		assertTrue(sar.hasChanged());
		Set<String> index = read(sar.getSameAsIndex(), false);
		// The four members give three rows, one for each non-pivot member, each pointing to the
		// pivot a.
		assertEquals(3, index.size());
		for (String m : new String[]{"<b>", "<c>", "<d>"})
			assertTrue(index.contains(m+" "+SAMEAS+" <a>"));
		
		// Consolidate rewrites subjects and objects to the pivot
		String out = _tmp.getRoot()+"/cons.idx";
		Consolidate.main(new String[]{"-i", DATA, "-if", "nq", "-sa", sar.getSameAsIndex(), "-o", out});
		Set<String> cons = read(out, false);
		// Both ends of an ancestor triple among a's group are rewritten to a, giving a self-loop.
		assertTrue(cons.contains("<a> <ancestor> <a>"));
		assertTrue(cons.contains("<p> <parentOf> <q>"));
		assertFalse(cons.contains("<b> <ancestor> <c>"));
	}
	
	@Test
	public void transitiveRoundsReachAFixpoint() throws Exception {
		TransitiveReasoner tr = new TransitiveReasoner(_tmp.newFolder().getPath()+"/");
		Resource p = new Resource("http://ex.org/p");
		Resource[] n = new Resource[4];
		for (int i = 0; i < n.length; i++)
			n[i] = new Resource("http://ex.org/n"+i);
		// The fourth node is the property itself, used as the context of each edge.
		tr.addStatement(new Node[]{n[0], p, n[1], p});
		tr.addStatement(new Node[]{n[1], p, n[2], p});
		// The first round joins n0→n1 with n1→n2 and derives only n0→n2.
		Iterator<Node[]> r = tr.performReasoning(null);
		assertEquals("<http://ex.org/n0>", r.next()[0].toN3());
		assertFalse(r.hasNext());
		tr.resetHasChangedFlag();
		// a new edge joins with the old ones in the next round
		tr.addStatement(new Node[]{n[2], p, n[3], p});
		int count = 0;
		for (r = tr.performReasoning(null); r.hasNext(); r.next())
			count++;
		// The new edge n2→n3 joins with the known path to give n1→n3 and n0→n3. n0→n2 is already
		// known, so the count is 2.
		assertEquals(2, count);
		tr.resetHasChangedFlag();
		// an edge already known changes nothing and derives nothing
		tr.addStatement(new Node[]{n[0], p, n[1], p});
		assertFalse(tr.hasChanged());
		assertFalse(tr.performReasoning(null).hasNext());
	}
	
	@Test
	public void transitiveKeepsBothEdgesOfACycle() throws Exception {
		TransitiveReasoner tr = new TransitiveReasoner(_tmp.newFolder().getPath()+"/");
		Resource p = ex("p");
		tr.addStatement(new Node[]{ex("a"), p, ex("b"), p});
		tr.addStatement(new Node[]{ex("b"), p, ex("a"), p});
		Set<String> got = new HashSet<String>();
		// Round one derives a→a and b→b from the cycle. Round two reasons over the added c→a.
		for (int round = 0; round < 2; round++){
			for (Iterator<Node[]> r = tr.performReasoning(null); r.hasNext(); ){
				Node[] n = r.next();
				got.add((n[0].toN3()+" "+n[2].toN3()).replace("http://ex.org/", ""));
			}
			tr.resetHasChangedFlag();
			// an edge into the cycle in a later round reaches every node of it
			tr.addStatement(new Node[]{ex("c"), p, ex("a"), p});
		}
		// c→a is input, not derived, so only c→b appears from round two alongside the two
		// self-loops.
		assertEquals(new HashSet<String>(java.util.Arrays.asList("<a> <a>", "<b> <b>", "<c> <b>")), got);
	}
	
	@Test
	public void transitivityIndexMain() throws Exception {
		// With no arguments, main writes a file named "deleteme" in the working directory. The
		// test checks its statement count and then removes it.
		TransitivityIndex.main(new String[0]);
		File f = new File("deleteme");
		assertEquals(42, new NodeBlockInputStream("deleteme").getStatementCount());
		f.delete();
	}
}
