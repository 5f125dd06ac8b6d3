package org.semanticweb.yars2.reasoning.engine.ji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.namespace.OWL;
import org.semanticweb.yars2.cli.Consolidate;
import org.semanticweb.yars2.cli.PerformReasoning;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.reasoning.engine.ji.join.SameAsReasoner;
import org.semanticweb.yars2.reasoning.engine.ji.join.TransitiveReasoner;
import org.semanticweb.yars2.reasoning.engine.ji.join.TransitivityIndex;
import org.semanticweb.yars2.reasoning.model.ConceptIndex;

public class JoinReasoningTest {
	private static final String DATA = "src/test/resources/join/data.nq", TBOX = "src/test/resources/join/tbox.nq";
	
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();
	
	/** Triples of a block file as "s p o" with the ex: namespace left out; order given by SPOC or OPSC. */
	private static Set<String> read(String file, boolean opsc) throws IOException {
		Set<String> s = new HashSet<String>();
		QuadStringScanIterator q = new QuadStringScanIterator(new NodeBlockInputStream(file), true);
		while (q.hasNext()){
			Node[] n = q.next();
			if (opsc)
				n = new Node[]{n[2], n[1], n[0]};
			s.add((n[0].toN3()+" "+n[1].toN3()+" "+n[2].toN3()).replace("http://ex.org/", ""));
		}
		return s;
	}
	
	private String reason(String... opts) throws Exception {
		String dir = _tmp.newFolder().getPath()+"/";
		String[] args = {"-i", DATA, "-if", "nx", "-o", TBOX, "-of", "nx", "-d", dir};
		String[] all = new String[args.length+opts.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(opts, 0, all, args.length, opts.length);
		PerformReasoning.main(all);
		return dir;
	}
	
	private static final String TYPE = "<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>";
	private static final String SAMEAS = "<"+OWL.SAMEAS+">";
	
	@Test
	public void performReasoningDerivesEveryRule() throws Exception {
		String dir = reason();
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
		for (String e : expected)
			assertTrue(e, inf.contains(e));
		
		// functional, inverse functional, maxCardinality and owl:sameAs, rewritten to the pivots
		Set<String> out = read(dir+"rewritten_o.idx", true);
		assertTrue(out.contains("<f2> "+SAMEAS+" <f1>"));
		assertTrue(out.contains("<m2> "+SAMEAS+" <m1>"));
		assertTrue(out.contains("<p2> "+SAMEAS+" <p1>"));
		assertTrue(out.contains("<x2> "+SAMEAS+" <x1>"));
		assertTrue(out.contains("<p1> <name> \"P2\""));
		assertTrue(out.contains("<y> <likes> <p1>"));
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
		assertTrue(inf.contains("<k2> <knows> <k1>"));
		
		String dir = reason("-run", "0", "13");
		inf = read(dir+"inferred.nqx", false);
		assertTrue(inf.contains("<sam> "+TYPE+" <Agent>"));
		assertFalse(inf.contains("<k2> <knows> <k1>"));
		Set<String> out = read(dir+"rewritten_o.idx", true);
		assertTrue(out.contains("<x2> "+SAMEAS+" <x1>"));
		assertFalse(out.contains("<p2> "+SAMEAS+" <p1>"));
	}
	
	@Test
	public void sameAsPivotsAndMerging() throws Exception {
		SameAsReasoner sar = new SameAsReasoner(_tmp.newFolder().getPath()+"/");
		assertEquals(null, sar.getSameAsIndex());
		Resource a = new Resource("http://ex.org/a"), b = new Resource("http://ex.org/b"),
			c = new Resource("http://ex.org/c"), d = new Resource("http://ex.org/d");
		sar.addStatement(new Node[]{b, OWL.SAMEAS, a});
		sar.addStatement(new Node[]{d, OWL.SAMEAS, c});
		sar.resetHasChangedFlag();
		sar.addStatement(new Node[]{a, OWL.SAMEAS, b});
		assertFalse(sar.hasChanged());
		sar.addStatement(new Node[]{d, OWL.SAMEAS, b});
		assertTrue(sar.hasChanged());
		Set<String> index = read(sar.getSameAsIndex(), false);
		assertEquals(3, index.size());
		for (String m : new String[]{"<b>", "<c>", "<d>"})
			assertTrue(index.contains(m+" "+SAMEAS+" <a>"));
		
		// Consolidate rewrites subjects and objects to the pivot
		String out = _tmp.getRoot()+"/cons.idx";
		Consolidate.main(new String[]{"-i", DATA, "-if", "nq", "-sa", sar.getSameAsIndex(), "-o", out});
		Set<String> cons = read(out, false);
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
		tr.addStatement(new Node[]{n[0], p, n[1], p});
		tr.addStatement(new Node[]{n[1], p, n[2], p});
		Iterator<Node[]> r = tr.performReasoning(null);
		assertEquals("<http://ex.org/n0>", r.next()[0].toN3());
		assertFalse(r.hasNext());
		tr.resetHasChangedFlag();
		// a new edge joins with the old ones in the next round
		tr.addStatement(new Node[]{n[2], p, n[3], p});
		int count = 0;
		for (r = tr.performReasoning(null); r.hasNext(); r.next())
			count++;
		assertEquals(2, count);
		tr.resetHasChangedFlag();
		// an edge already known changes nothing and derives nothing
		tr.addStatement(new Node[]{n[0], p, n[1], p});
		assertFalse(tr.hasChanged());
		assertFalse(tr.performReasoning(null).hasNext());
	}
	
	@Test
	public void transitivityIndexMain() throws Exception {
		TransitivityIndex.main(new String[0]);
		File f = new File("deleteme");
		assertEquals(42, new NodeBlockInputStream("deleteme").getStatementCount());
		f.delete();
	}
}
