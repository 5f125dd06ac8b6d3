/*
 * Runs the block-file programs through their mains on five quads and reads the results back.
 * converted writes NQ to in.nq and converts it into in.nqx; read scans any block file into N3
 * strings in stored order; verify returns what Verify prints on System.err. The quads mix URIs, a
 * blank node, a language-tagged literal, a typed literal and a literal with escaped quotes, so
 * every form must survive a round trip through a block file exactly.
 */
package org.semanticweb.yars2.cli;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.yars.nx.Nodes;
import org.semanticweb.yars2.index.IndexPatternMatcher.Element;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;

/**
 * The command-line programs on block files, each through its main.
 */
public class StorageProgramsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The rows are in no sorted order, and the fourth literal holds escaped double quotes that
	 * must come back unchanged.
	 */
	static final String NQ = "<http://ex.org/a> <http://ex.org/p> <http://ex.org/b> <http://ex.org/g1> .\n"
			+ "_:b1 <http://ex.org/name> \"Bob\"@en <http://ex.org/g2> .\n"
			+ "_:b1 <http://ex.org/age> \"42\"^^<http://www.w3.org/2001/XMLSchema#integer> <http://ex.org/g2> .\n"
			+ "<http://ex.org/b> <http://ex.org/label> \"say \\\"hi\\\"\" <http://ex.org/g1> .\n"
			+ "<http://ex.org/a> <http://ex.org/q> _:b1 <http://ex.org/g1> .\n";

	String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	String text(String name, String content) throws IOException {
		FileOutputStream out = new FileOutputStream(path(name));
		out.write(content.getBytes("UTF-8"));
		out.close();
		return path(name);
	}

	public static List<String> read(String f) throws IOException {
		NodeBlockInputStream in = new NodeBlockInputStream(f);
		List<String> l = new ArrayList<String>();
		QuadStringScanIterator it = new QuadStringScanIterator(in);
		while (it.hasNext())
			l.add(Nodes.toN3(it.next()));
		in.close();
		return l;
	}

	String converted() throws Exception {
		// Each call rewrites in.nq and in.nqx from NQ, so every test starts from the same block
		// file.
		Convert.main(new String[] { text("in.nq", NQ), path("in.nqx") });
		return path("in.nqx");
	}

	@Test
	public void convertQuadsAndTriplesWithContext() throws Exception {
		List<String> l = read(converted());
		assertEquals(5, l.size());
		for (int i = 0; i < 5; i++)
			assertEquals(NQ.split("\n")[i], l.get(i));
		assertArrayEquals(new Element[] { Element.S, Element.P, Element.O, Element.C }, new NodeBlockInputStream(path("in.nqx")).getOrder());

		Convert.main(new String[] { text("in.nt", "_:x <http://ex.org/n> \"Ann\"@de .\n"), "http://ex.org/c", path("t.nqx") });
		assertEquals("_:x <http://ex.org/n> \"Ann\"@de <http://ex.org/c> .", read(path("t.nqx")).get(0));
	}

	String verify(String... args) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setErr(new PrintStream(b, true));
		try {
			Verify.main(args);
		} finally {
			System.setErr(err);
		}
		return b.toString();
	}

	@Test
	public void verifyCountsAndOrder() throws Exception {
		// -s turns on the order and duplicate checks; in NQ's input order they find three
		// out-of-order neighbours.
		String unsorted = verify("-i", converted(), "-s");
		assertTrue(unsorted.contains("order: [S, P, O, C]"));
		assertTrue(unsorted.contains("Scan and header statements count match!"));
		assertTrue(unsorted.contains("Found 3 incorrect orderings"));

		// s.nq holds the first quad twice and then the second: one duplicate, and no pair out of
		// order.
		Convert.main(new String[] { text("s.nq", NQ.split("\n")[0] + "\n" + NQ.split("\n")[0] + "\n" + NQ.split("\n")[1] + "\n"), path("s.nqx") });
		String dupe = verify("-i", path("s.nqx"), "-s");
		assertTrue(dupe.contains("Found 1 duplicates"));
		assertFalse(dupe.contains("incorrect orderings"));
		// Without -s, nothing about duplicates is reported.
		assertFalse(verify("-i", path("s.nqx")).contains("duplicates"));
		// With no arguments, Verify reports the missing -i option on System.err instead of
		// throwing.
		assertTrue(verify().contains("Missing required option: i"));
	}

	@Test
	public void splitKeepsEveryStatementOnce() throws Exception {
		// The parts are read back as out20.nqx to out22.nqx.
		Split.main(new String[] { converted(), path("out%.nqx"), "3" });
		Set<String> all = new HashSet<String>();
		int n = 0;
		for (int i = 20; i < 23; i++) {
			NodeBlockInputStream in = new NodeBlockInputStream(path("out" + i + ".nqx"));
			// Each part's header records the part count, 3, and the total of 5 statements across
			// all parts.
			assertEquals(3, in.getOneOf());
			assertEquals(5, in.getTotalStatementCount());
			in.close();
			Set<String> subjects = new HashSet<String>();
			for (String s : read(path("out" + i + ".nqx"))) {
				all.add(s);
				n++;
				subjects.add(s.split(" ")[0]);
			}
			// No subject may appear in two parts, so all rows with the same subject must land in
			// the same part.
			for (int j = 20; j < 23; j++)
				if (j != i)
					for (String s : read(path("out" + j + ".nqx")))
						assertFalse(subjects.contains(s.split(" ")[0]));
		}
		assertEquals(5, n);
		assertEquals(new HashSet<String>(read(path("in.nqx"))), all);
	}

	@Test
	public void splitReorderPermutesAndHashesOnNewFirst() throws Exception {
		// Mask 1230 writes every row as p, o, c, s, and the part for each row is chosen by its new
		// first node.
		SplitReorder.main(new String[] { converted(), path("r%.nqx"), "2", "1230" });
		List<String> got = new ArrayList<String>();
		for (int i = 20; i < 22; i++) {
			NodeBlockInputStream in = new NodeBlockInputStream(path("r" + i + ".nqx"));
			assertArrayEquals(new Element[] { Element.P, Element.O, Element.C, Element.S }, in.getOrder());
			in.close();
			got.addAll(read(path("r" + i + ".nqx")));
		}
		assertEquals(5, got.size());
		assertTrue(got.contains("<http://ex.org/p> <http://ex.org/b> <http://ex.org/g1> <http://ex.org/a> ."));
	}

	@Test
	public void splitsPlaceANodeWhoseHashIsMinValue() throws Exception {
		// "<http://ex.org/n0R5ANM9l>".hashCode() is Integer.MIN_VALUE
		String q = "<http://ex.org/n0R5ANM9l> <http://ex.org/n0R5ANM9l> <http://ex.org/b> <http://ex.org/g1> .";
		Convert.main(new String[] { text("min.nq", q + "\n"), path("min.nqx") });
		Split.main(new String[] { path("min.nqx"), path("m%.nqx"), "3" });
		SplitReorder.main(new String[] { path("min.nqx"), path("r%.nqx"), "3", "1230" });
		List<String> split = new ArrayList<String>(), reordered = new ArrayList<String>();
		for (int i = 20; i < 23; i++) {
			split.addAll(read(path("m" + i + ".nqx")));
			reordered.addAll(read(path("r" + i + ".nqx")));
		}
		assertEquals(q, split.get(0));
		// The single quad lands in exactly one part with both programs.
		assertEquals(1, split.size());
		assertEquals(1, reordered.size());
	}

	@Test
	public void reorderAndMergeUnsorted() throws Exception {
		// Mask 1230 followed by 3012 gives back s, p, o, c, so spoc.nqx must equal in.nqx row for
		// row.
		Reorder.main(new String[] { converted(), path("pocs.nqx"), "1230" });
		Reorder.main(new String[] { path("pocs.nqx"), path("spoc.nqx"), "3012" });
		assertEquals(read(path("in.nqx")), read(path("spoc.nqx")));

		MergeUnsorted.main(new String[] { "-i", path("in.nqx"), path("spoc.nqx"), "-o", path("m.nqx") });
		List<String> m = read(path("m.nqx"));
		assertEquals(10, m.size());
		// MergeUnsorted appends the files without sorting, so the last five of the ten rows are
		// in.nqx's rows in order.
		assertEquals(read(path("in.nqx")), m.subList(5, 10));
	}
}
