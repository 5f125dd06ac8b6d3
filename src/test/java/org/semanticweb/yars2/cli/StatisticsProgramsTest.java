/*
 * Runs the statistics, join and sameAs programs on fifteen statements about alice, bob, alice2 and
 * a blank node, and checks their printed or written output. Before each test, indexes writes the
 * data three times as sorted block files in spoc, pocs and ocsp order. Each row is permuted by a
 * Reorder mask and sorted by NodeComparator.NC. stdout captures what a program prints while it
 * runs, and file and path reach files in the temporary folder.
 */
package org.semanticweb.yars2.cli;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.Nodes;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;

/**
 * The statistics, join and sameAs programs run on a small data set written as sorted block files.
 */
public class StatisticsProgramsTest {
	static final String E = "<http://ex.org/", F = "<http://xmlns.com/foaf/0.1/", T = "<http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ";
	/**
	 * Fifteen distinct statements: alice has six, bob four, alice2 two, _:x two and foaf:Person
	 * one. alice and alice2 share the mbox_sha1sum value, and alice2 is sameAs alice3.
	 */
	static final String DATA =
		E+"alice> "+T+F+"Person> "+E+"g1> .\n"+
		E+"alice> "+F+"name> \"Alice\" "+E+"g1> .\n"+
		E+"alice> <http://www.w3.org/2000/01/rdf-schema#label> \"Alice Smith\" "+E+"g2> .\n"+
		E+"alice> "+F+"knows> "+E+"bob> "+E+"g1> .\n"+
		E+"alice> "+F+"mbox_sha1sum> \"abc123\" "+E+"g1> .\n"+
		E+"alice> "+F+"age> \"30\"^^<http://www.w3.org/2001/XMLSchema#integer> "+E+"g1> .\n"+
		E+"bob> "+T+F+"Person> "+E+"g2> .\n"+
		E+"bob> "+F+"name> \"Bob\" "+E+"g2> .\n"+
		E+"bob> "+F+"knows> "+E+"carol> "+E+"g2> .\n"+
		E+"bob> "+F+"knows> _:x "+E+"g2> .\n"+
		E+"alice2> "+F+"mbox_sha1sum> \"abc123\" "+E+"g3> .\n"+
		E+"alice2> <http://www.w3.org/2002/07/owl#sameAs> "+E+"alice3> "+E+"g3> .\n"+
		"_:x "+T+F+"Person> "+E+"g2> .\n"+
		"_:x "+F+"name> \"X\" "+E+"g2> .\n"+
		F+"Person> "+T+"<http://www.w3.org/2002/07/owl#Class> "+E+"g4> .\n";

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();
	String _spoc, _pocs, _ocsp;

	@Before
	public void indexes() throws Exception {
		// Each mask digit names the source position for one output slot, so 1230 gives p, o, c, s
		// and 2301 gives o, c, s, p.
		_spoc = idx("spoc", "0123");
		_pocs = idx("pocs", "1230");
		_ocsp = idx("ocsp", "2301");
	}

	/** Writes DATA reordered by mask and sorted, as the sort step would. */
	String idx(String name, String mask) throws Exception {
		TreeSet<Node[]> ts = new TreeSet<Node[]>(NodeComparator.NC);
		NxParser p = new NxParser(new ByteArrayInputStream(DATA.getBytes("UTF-8")));
		// The TreeSet sorts the reordered rows, and would keep only one copy of any repeated row,
		// before they are written.
		while (p.hasNext())
			ts.add(Reorder.reorder(p.next(), Reorder.getMask(mask)));
		String f = new File(_tmp.getRoot(), name + ".idx").getPath();
		NodeBlockOutputStream out = new NodeBlockOutputStream(f);
		// The header is marked sorted because the rows come out of the TreeSet in NC order.
		out.setSorted(true);
		for (Node[] n : ts)
			out.write(n);
		out.close();
		return f;
	}

	interface Job { void run() throws Exception; }

	static String stdout(Job j) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// UTF-8 is used both here and in toString, so non-ASCII output survives the round trip;
		// autoflush puts everything printed into the buffer.
		System.setOut(new PrintStream(b, true, "UTF-8"));
		try {
			j.run();
		} finally {
			System.setOut(old);
		}
		return b.toString("UTF-8");
	}

	String file(String name) throws Exception {
		return new String(Files.readAllBytes(new File(_tmp.getRoot(), name).toPath()), "UTF-8");
	}

	String path(String name) {
		return new File(_tmp.getRoot(), name).getPath();
	}

	@Test
	public void countsUniqueAndDuplicateSubjects() throws Exception {
		String out = stdout(() -> Count.main(new String[] { "-i", _spoc, "-n", "0" }));
		// On the spoc file the counts match the subjects: five distinct ones, and 15 - 5 = 10
		// further rows that repeat a subject already seen.
		assertEquals("Unique 5\nDuplicate 10\n", out);
	}

	@Test
	public void countDegreePrintsOneLinePerSubjectRun() throws Exception {
		String out = stdout(() -> CountDegree.main(new String[] { "-x", _spoc }));
		// One line per subject run in file order, with its row count; 2 + 6 + 4 + 1 + 2 = 15.
		assertEquals(E+"alice2> \"2\" .\n"+E+"alice> \"6\" .\n"+E+"bob> \"4\" .\n"+F+"Person> \"1\" .\n_:x \"2\" .\n", out);
	}

	@Test
	public void classCountCountsTypesAndPredicates() throws Exception {
		String out = stdout(() -> ClassCount.main(new String[] { "-x", _spoc }));
		// Person is the type of three nodes (alice, bob and _:x); rdf:type is used in four rows
		// and knows in three.
		assertTrue(out.contains(F+"Person> <http://vocab.example/2006/07/jars2/classCount> \"3\" "));
		assertTrue(out.contains(T+"<http://vocab.example/2006/07/jars2/propsCount> \"4\" "));
		assertTrue(out.contains(F+"knows> <http://vocab.example/2006/07/jars2/propsCount> \"3\" "));
	}

	@Test
	public void moreStatisticsCountsEachSubjectAndObjectOnce() throws Exception {
		// MoreStatistics takes the spoc file and then the ocsp file as plain arguments.
		String out = stdout(() -> MoreStatistics.main(new String[] { _spoc, _ocsp }));
		for (String s : new String[] { "SPOC quads 15", "OCSP quads 15", "subjects 5", "predicates 7",
				"objects 12", "unique URIs (subj or obj) 8", "live links 2", "anonymous nodes as obj 1",
				"literals as obj 6", "dead uris as obj 4", "dead bnodes as obj 0", "not linked uris as subj 2",
				"instances of type owl:Class 1" })
			assertTrue(s, out.contains("Number of " + s + "\n"));
		assertTrue(out.contains("Inlink distribution\n-------------------\n# number of statements a node occurs in"
			+"         how often the first condition is true\n0\t2\n1\t2\n\n"));
		// Person's count of three splits into two URIs and one blank node.
		assertTrue(out.contains("http://xmlns.com/foaf/0.1/Person\tcount:3\nuris:2\nbnodes:1\n"));
		assertTrue(out.contains("http://xmlns.com/foaf/0.1/\t12\n"));
		assertFalse(out.contains("Not checking inlinks for http://ex.org/bob"));
	}

	/**
	 * The timeout turns a scan that never finishes into a failure rather than a hang.
	 */
	@Test(timeout = 20000)
	public void summariseSchemaCountsTypesPerProperty() throws Exception {
		SummariseSchema.main(new String[] { "-is", _spoc, "-io", _ocsp, "-o", path("schema.txt") });
		List<String> lines = Arrays.asList(file("schema.txt").split("\n"));
		assertTrue(lines.contains("_:TOTAL \"stypes\" "+F+"Person> \"8\" ."));
		assertTrue(lines.contains(F+"knows> \"otypes\" "+F+"Person> \"2\" ."));
		assertTrue(lines.contains(F+"name> \"odtypes\" <http://www.w3.org/2001/XMLSchema#string> \"3\" ."));
		assertTrue(lines.contains(F+"age> \"odtypes\" <http://www.w3.org/2001/XMLSchema#integer> \"1\" ."));
		// _:x, the last node of both scans, is counted: three subjects carry foaf:name
		assertTrue(lines.contains(F+"name> \"stypes\" "+F+"Person> \"3\" ."));
		// Fourteen lines in all, so no rows beyond the expected set are written.
		assertEquals(14, lines.size());
	}

	@Test
	public void pickPreferredLabelsAddsTheLongestLabelAfterEachSubject() throws Exception {
		PickPreferredLabels.main(new String[] { _spoc, path("out.nqx") });
		NodeBlockInputStream in = new NodeBlockInputStream(path("out.nqx"));
		List<String> lines = new ArrayList<String>();
		for (Iterator<Node[]> it = new QuadStringScanIterator(in); it.hasNext();)
			lines.add(Nodes.toN3(it.next()));
		assertFalse(in.isSorted().toBoolean());
		in.close();
		// The total is the 15 input rows plus a label row for alice, bob and _:x. alice2's two
		// rows come first and alice's six take indexes 2 to 7, so alice's label sits at 8 and
		// bob's rows begin at 9. "Alice Smith" wins over "Alice" as the longer label.
		assertEquals(18, lines.size());
		String pref = " <http://www.w3.org/2004/02/skos/core#prefLabel> ";
		assertEquals(E+"alice>"+pref+"\"Alice Smith\" <http://sw.deri.org/2006/07/yars2/> .", lines.get(8));
		assertTrue(lines.get(7).startsWith(E+"alice> "));
		assertTrue(lines.get(9).startsWith(E+"bob> "));
		assertEquals("_:x"+pref+"\"X\" <http://sw.deri.org/2006/07/yars2/> .", lines.get(17));
	}

	@Test
	public void createJoinIndexJoinsObjectsWithSubjectsToTheEnd() throws Exception {
		// ocsp is the left side and spoc the right. A left statement whose object is also a
		// subject is joined with that subject's rows: the right row's p, o and c are appended to
		// the left row, which is printed in spoc order.
		String out = stdout(() -> CreateJoinIndex.main(new String[] { "-l", _ocsp, "-r", _spoc, "-f", "nxz" }));
		String[] lines = out.split("\n");
		assertEquals(9, lines.length);
		assertEquals(E+"alice> "+F+"knows> "+E+"bob> "+E+"g1> "+F+"name> \"Bob\" "+E+"g2> .", lines[3]);
		assertEquals(E+"bob> "+F+"knows> _:x "+E+"g2> "+F+"name> \"X\" "+E+"g2> .", lines[8]);
		// the last left statement matches while the right side has more: the join ends there
		FileWriter fw = new FileWriter(path("l.nx"));
		fw.write(E+"a> "+E+"g> "+E+"x> "+E+"p> .\n"+E+"b> "+E+"g> "+E+"x> "+E+"p> .\n");
		fw.close();
		fw = new FileWriter(path("r.nx"));
		fw.write(E+"b> "+F+"name> \"B\" "+E+"g> .\n"+E+"c> "+F+"name> \"C\" "+E+"g> .\n");
		fw.close();
		// Without -f the inputs are read as text, and the left rows are taken in ocsp order: the
		// second left row becomes x p b g, which joins b's name row. The first left row has no
		// match, and c on the right has no left row.
		out = stdout(() -> CreateJoinIndex.main(new String[] { "-l", path("l.nx"), "-r", path("r.nx") }));
		assertEquals(E+"x> "+E+"p> "+E+"b> "+E+"g> "+F+"name> \"B\" "+E+"g> .\n", out);
	}

	@Test
	public void ocGetEquivsAndCountsGroupIfpValuesAndSameAs() throws Exception {
		FileWriter fw = new FileWriter(path("ifps.txt"));
		fw.write("http://xmlns.com/foaf/0.1/mbox_sha1sum\n");
		fw.close();
		// Reading the pocs file, the program links alice2 to alice because they share an
		// mbox_sha1sum value, and it also keeps the existing alice2 sameAs alice3 row.
		stdout(() -> OCGetEquivs.main(new String[] { _pocs, path("ifps.txt"), path("sameas.list") }));
		String oc = " <http://sw.deri.org/2006/10/objcon/> .\n";
		String sa = " <http://www.w3.org/2002/07/owl#sameAs> ";
		assertEquals(E+"alice2>"+sa+E+"alice3>"+oc+E+"alice2>"+sa+E+"alice>"+oc, file("sameas.list"));

		// Each node named in sameas.list gets the number of rows it occurs in: alice 6, alice2 2
		// and alice3 1. The lines are compared as a set because their order is not fixed.
		OCGetCounts.main(new String[] { _pocs, path("sameas.list"), path("counts.dat") });
		TreeSet<String> counts = new TreeSet<String>(Arrays.asList(file("counts.dat").split("\n")));
		String c = " <http://sw.deri.org/2006/10/objcon/count> ";
		assertEquals(new TreeSet<String>(Arrays.asList(E+"alice>"+c+"\"6\" "+oc.trim(), E+"alice2>"+c+"\"2\" "+oc.trim(),
				E+"alice3>"+c+"\"1\" "+oc.trim())), counts);
	}
}
