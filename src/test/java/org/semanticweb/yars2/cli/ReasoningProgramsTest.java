/*
 * Runs the reasoning programs and the in-memory Reasoner on tiny TBoxes and data, and checks the
 * exact statements they write. file writes UTF-8 text into the temporary folder, and parse reads
 * N-Quads text into a list of rows, which also feeds the concept index builder. Where a program
 * prints progress, System.out and System.err are swapped for buffers and restored in finally
 * blocks, so a failing run does not leave later tests writing into a discarded stream. Outputs are
 * read back from block or text files and compared as N3 strings.
 */
package org.semanticweb.yars2.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.Nodes;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.reasoning.engine.inmem.Reasoner;
import org.semanticweb.yars2.reasoning.model.ConceptIndex;
import org.semanticweb.yars2.reasoning.model.ConceptIndexFactory;

/**
 * ReasoningBench, CheckTBoxAuthority and the in-memory engine, each through its main.
 */
public class ReasoningProgramsTest {
	/**
	 * T is a complete bracketed rdf:type term that can be spliced into N3 strings, while RDFS and
	 * OWL are bare namespaces that callers wrap in angle brackets.
	 */
	static final String T = "<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>", RDFS = "http://www.w3.org/2000/01/rdf-schema#",
		OWL = "http://www.w3.org/2002/07/owl#";
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	String file(String name, String content) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), content.getBytes("utf-8"));
		return f.getPath();
	}
	
	/**
	 * Reads all rows into a list up front, so the returned Iterable can be looped over or turned
	 * into an iterator more than once.
	 */
	static Iterable<Node[]> parse(String nx) throws Exception {
		ArrayList<Node[]> l = new ArrayList<Node[]>();
		NxParser p = new NxParser(new ByteArrayInputStream(nx.getBytes("utf-8")));
		while(p.hasNext())
			l.add(p.next());
		return l;
	}
	
	@Test
	public void reasoningBenchWritesWhatEachClassAndPropertyDerives() throws Exception {
		String tbox = "<http://ex.org/A> <"+RDFS+"subClassOf> <http://ex.org/B> <http://ex.org/> .\n"
			+ "<http://ex.org/B> <"+RDFS+"subClassOf> <http://ex.org/C> <http://ex.org/> .\n"
			+ "<http://ex.org/p> <"+RDFS+"domain> <http://ex.org/A> <http://ex.org/> .\n";
		String ci = new File(tmp.getRoot(), "concepts.ci").getPath();
		// The concept index is built from the three-line TBox and serialised to concepts.ci, which
		// ReasoningBench loads through -i.
		ConceptIndex.serialise(ConceptIndexFactory.buildConceptIndex(parse(tbox).iterator()), ci);
		// These output names are read and deleted relative to the working directory, not the
		// temporary folder, which is why the finally block removes them.
		String[] out = {"class1.txt", "class2.txt", "prop1.txt"};
		try{
			// The class list holds A, a blank line and C, yet only two class files are checked.
			// class1.txt holds what A derives (B, then C), class2.txt holds what C derives
			// (nothing), and prop1.txt holds what the domain of p gives (A and then its
			// superclasses B and C).
			ReasoningBench.main(new String[]{"-i", ci, "-c", file("c.txt", "http://ex.org/A\n\nhttp://ex.org/C\n"), "-p", file("p.txt", "http://ex.org/p\n")});
			assertEquals(Arrays.asList("_:test "+T+" <http://ex.org/B> .", "_:test "+T+" <http://ex.org/C> ."),
					Files.readAllLines(new File(out[0]).toPath()));
			assertEquals(0, Files.readAllLines(new File(out[1]).toPath()).size());
			assertEquals(Arrays.asList("_:tests "+T+" <http://ex.org/A> .", "_:tests "+T+" <http://ex.org/B> .", "_:tests "+T+" <http://ex.org/C> ."),
					Files.readAllLines(new File(out[2]).toPath()));
		}finally{
			for(String o:out)
				new File(o).delete();
		}
	}
	
	@Test
	public void checkTBoxAuthorityKeepsTheAuthoritativeStatements() throws Exception {
		// Two input rows are missing from the expected output: the subClassOf asserted in
		// other.org's graph, and the equivalentProperty between two x.org and y.org terms. In the
		// kept rows, _nao marks rows whose object lies outside the context's host, and _nas marks
		// the row whose subject does.
		String in = file("tbox.nq",
			"<http://ex.org/A> <"+RDFS+"subClassOf> <http://ex.org/B> <http://ex.org/> .\n"
			+ "<http://ex.org/A> <"+RDFS+"subClassOf> <http://other.org/X> <http://other.org/> .\n"
			+ "<http://ex.org/A> <"+OWL+"equivalentClass> <http://other.org/Y> <http://ex.org/> .\n"
			+ "<http://other.org/Y> <"+OWL+"inverseOf> <http://ex.org/q> <http://ex.org/> .\n"
			+ "<http://x.org/a> <"+OWL+"equivalentProperty> <http://y.org/b> <http://ex.org/> .\n"
			+ "_:r <"+OWL+"someValuesFrom> <http://other.org/Z> <http://ex.org/onto#self> .\n"
			+ "<http://ex.org/onto#C> <"+RDFS+"subClassOf> _:r <http://ex.org/onto> .\n");
		String out = new File(tmp.getRoot(), "out.nqx").getPath();
		PrintStream stdout = System.out;
		// CheckTBoxAuthority prints to standard output, and this buffer discards it.
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		try{
			CheckTBoxAuthority.main(new String[]{"-i", in, "-if", "nx", "-o", out});
		}finally{
			System.setOut(stdout);
		}
		List<String> kept = new ArrayList<String>();
		NodeBlockInputStream nbis = new NodeBlockInputStream(out);
		QuadStringScanIterator it = new QuadStringScanIterator(nbis);
		while(it.hasNext())
			kept.add(Nodes.toN3(it.next()));
		nbis.close();
		assertEquals(Arrays.asList(
			"<http://ex.org/A> <"+RDFS+"subClassOf> <http://ex.org/B> <http://ex.org/> .",
			"<http://ex.org/A> <"+OWL+"equivalentClass_nao> <http://other.org/Y> <http://ex.org/> .",
			"<http://other.org/Y> <"+OWL+"inverseOf_nas> <http://ex.org/q> <http://ex.org/> .",
			"_:r <"+OWL+"someValuesFrom_nao> <http://other.org/Z> <http://ex.org/onto#self> .",
			"<http://ex.org/onto#C> <"+RDFS+"subClassOf> _:r <http://ex.org/onto> ."), kept);
	}
	
	@Test
	public void inMemoryEngineDerivesTheSuperclassType() throws Exception {
		PrintStream err = System.err, out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// System.err is captured with autoflush because the Reasoner's main reports its inferences
		// there; System.out is only silenced.
		System.setErr(new PrintStream(bytes, true));
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		try{
			// No arguments are given, so the example.com statements checked below come from the
			// Reasoner's own main.
			Reasoner.main(new String[0]);
		}finally{
			System.setErr(err);
			System.setOut(out);
		}
		assertTrue(bytes.toString().contains("<http://example.com/thing> "+T+" <http://example.com/sclass> <"+Reasoner.CONTEXT_STR+"rdfs_subClassOf> ."));
	}
	
	@Test
	public void inMemoryEngineTagsEachRuleAndMergesSameAs() throws Exception {
		// A equals E, f is functional and f2 is a subproperty of g. With the data below, each of
		// these three rules has one statement to derive.
		String tbox = "<http://ex.org/A> <"+OWL+"equivalentClass> <http://ex.org/E> <http://ex.org/> .\n"
			+ "<http://ex.org/f> "+T+" <"+OWL+"FunctionalProperty> <http://ex.org/> .\n"
			+ "<http://ex.org/f2> <"+RDFS+"subPropertyOf> <http://ex.org/g> <http://ex.org/> .\n";
		String data = "<http://ex.org/x> "+T+" <http://ex.org/A> <http://ex.org/d> .\n"
			+ "<http://ex.org/s> <http://ex.org/f> <http://ex.org/b> <http://ex.org/d> .\n"
			+ "<http://ex.org/s> <http://ex.org/f> <http://ex.org/c> <http://ex.org/d> .\n"
			+ "<http://ex.org/c> <http://ex.org/f2> <http://ex.org/a> <http://ex.org/d> .\n";
		// The input is a TreeSet ordered by NodeComparator.NC, so duplicate rows are dropped
		// before reasoning.
		TreeSet<Node[]> in = new TreeSet<Node[]>(NodeComparator.NC);
		for(Node[] na:parse(data))
			in.add(na);
		Reasoner r = new Reasoner(in, ConceptIndexFactory.buildConceptIndex(parse(tbox).iterator()));
		PrintStream err = System.err, out = System.out;
		System.setErr(new PrintStream(new ByteArrayOutputStream()));
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		try{
			r.performReasoning();
		}finally{
			System.setErr(err);
			System.setOut(out);
		}
		TreeSet<String> inferred = new TreeSet<String>();
		for(Node[] na:r.getInferred())
			inferred.add(Nodes.toN3(na));
		// Every inference carries, as its context, CONTEXT_STR followed by the name of the rule
		// that made it.
		assertTrue(inferred.contains("<http://ex.org/x> "+T+" <http://ex.org/E> <"+Reasoner.CONTEXT_STR+"owl_equivalentClass> ."));
		assertTrue(inferred.contains("<http://ex.org/c> <"+OWL+"sameAs> <http://ex.org/b> <"+Reasoner.CONTEXT_STR+"owl_FunctionalProperty> ."));
		assertTrue(inferred.contains("<http://ex.org/c> <http://ex.org/g> <http://ex.org/a> <"+Reasoner.CONTEXT_STR+"rdfs_subPropertyOf> ."));
		// After consolidate(true), the members of the sameAs group {b, c} are rewritten to the
		// pivot b, so c sameAs b itself becomes b sameAs b.
		r.consolidate(true);
		inferred.clear();
		for(Node[] na:r.getInferred())
			inferred.add(Nodes.toN3(na));
		// c now stands under the pivot b, the first of {b, c} in sort order
		assertTrue(inferred.contains("<http://ex.org/b> <http://ex.org/g> <http://ex.org/a> <"+Reasoner.CONTEXT_STR+"rdfs_subPropertyOf> ."));
		assertTrue(inferred.contains("<http://ex.org/b> <"+OWL+"sameAs> <http://ex.org/b> <"+Reasoner.CONTEXT_STR+"owl_FunctionalProperty> ."));
	}

	@Test
	public void consolidateWritesEachPassInFull() throws Exception {
		// sa.nqx holds one sameAs link, from b to a, converted into a block file for the -sa
		// option.
		String sa = new File(tmp.getRoot(), "sa.nqx").getPath(), out = new File(tmp.getRoot(), "out.idx").getPath();
		Convert.main(new String[]{file("sa.nq", "<http://ex.org/b> <"+OWL+"sameAs> <http://ex.org/a> <http://ex.org/> .\n"), sa});
		String in = file("in.nq", "<http://ex.org/b> <http://ex.org/p> <http://ex.org/c> <http://ex.org/> .\n"
			+ "<http://ex.org/x> <http://ex.org/p> <http://ex.org/b> <http://ex.org/> .\n");
		// Each run is a flag, followed by the expected subject and object of the first statement
		// and the object of the second. With no flag, b is replaced by a in both places; -sub
		// replaces it only as a subject, and -obj only as an object.
		String[][] runs = {{"", "a", "c", "a"}, {"-sub", "a", "c", "b"}, {"-obj", "b", "c", "a"}};
		for(String[] run:runs){
			PrintStream err = System.err;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			System.setErr(new PrintStream(bytes, true));
			try{
				Consolidate.main(new String[]{"-i", in, "-if", "nq", "-sa", sa, "-o", out, run[0]});
			}finally{
				System.setErr(err);
			}
			// progress is printed every million statements, not for each
			assertTrue(run[0], !bytes.toString().contains("Done "));
			TreeSet<String> got = new TreeSet<String>();
			NodeBlockInputStream nbis = new NodeBlockInputStream(out);
			for(QuadStringScanIterator it = new QuadStringScanIterator(nbis); it.hasNext();)
				got.add(Nodes.toN3(it.next()));
			nbis.close();
			// The same out file is rewritten on each pass, so every pass must write its complete
			// result. The flag is used as the failure message.
			assertEquals(run[0], new TreeSet<String>(Arrays.asList("<http://ex.org/"+run[1]+"> <http://ex.org/p> <http://ex.org/"+run[2]+"> <http://ex.org/> .",
				"<http://ex.org/x> <http://ex.org/p> <http://ex.org/"+run[3]+"> <http://ex.org/> .")), got);
		}
	}

	@Test
	public void performReasoningKeepsTheContextsGivenByAc() throws Exception {
		// A subClassOf B is stated in other.org's graph, which is the context passed with -ac, so
		// x type B must still be inferred.
		String in = file("auth.nq", "<http://ex.org/x> "+T+" <http://ex.org/A> <http://ex.org/d> .\n"
			+ "<http://ex.org/A> <"+RDFS+"subClassOf> <http://ex.org/B> <http://other.org/> .\n");
		String dir = tmp.newFolder("out").getPath() + "/";
		PrintStream err = System.err, out = System.out;
		System.setErr(new PrintStream(new ByteArrayOutputStream()));
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		try{
			PerformReasoning.main(new String[]{"-i", in, "-if", "nx", "-a", "-ac", "http://other.org/", "-us", "-d", dir});
		}finally{
			System.setErr(err);
			System.setOut(out);
		}
		NodeBlockInputStream nbis = new NodeBlockInputStream(dir + "inferred.nqx");
		QuadStringScanIterator it = new QuadStringScanIterator(nbis);
		assertEquals("<http://ex.org/x> "+T+" <http://ex.org/B>", Nodes.toN3(it.next()).split(" <http://spec")[0]);
		nbis.close();
	}
}
