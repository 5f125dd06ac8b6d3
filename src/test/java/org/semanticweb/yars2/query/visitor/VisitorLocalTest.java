/*
 * Builds one on-disk index in @BeforeClass from ten hand-written quads plus BULK generated quads,
 * loads the quad indexes and keyword searcher into static fields, and runs queries against them
 * for every test. Results are serialised as tab-separated text and compared, usually after
 * sorting, because row order is not fixed. The raw parsed quads are also kept in _data, so that
 * the pattern test can compute expected answers by brute force. addRemove changes the shared index
 * and undoes its changes in a finally block, which keeps the counts the other tests expect
 * whatever order they run in. @AfterClass deletes the whole temporary tree.
 */
package org.semanticweb.yars2.query.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Quad;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.cli.BuildIndex;
import org.semanticweb.yars2.index.CompleteQuadIndex;
import org.semanticweb.yars2.index.NodeArrayIterator;
import org.semanticweb.yars2.index.combined.QuadStringIndex;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.keyword.KeywordSearcher;
import org.semanticweb.yars2.query.Query;
import org.semanticweb.yars2.query.iter.QueryIterator;
import org.semanticweb.yars2.query.iter.local.SelectIterator;
import org.semanticweb.yars2.query.parser.QueryParser;
import org.semanticweb.yars2.query.serialise.TextSerialiser;
import org.semanticweb.yars2.query.transform.SPARQLAlgebraTransformer;
import org.semanticweb.yars2.query.transform.YARSAlgebraTransformer;

/**
 * Queries through the service's own path: BuildIndex, the index as the listener loads it, the
 * parser, both transformers, VisitorLocal and a serialiser.
 */
public class VisitorLocalTest {
	static final String P = "PREFIX e: <http://ex/> ";
	/**
	 * Values 0 to 2499 of e:val in the graph e:bulk. Several counts below depend on this number.
	 */
	static final int BULK = 2500;
	static File _dir;
	static CompleteQuadIndex _cqi;
	static KeywordSearcher _kwi;
	static List<Node[]> _data = new ArrayList<Node[]>();

	@BeforeClass
	public static void build() throws Exception {
		// The temp file is created only to reserve a unique name. It is then deleted and recreated
		// as a directory.
		_dir = File.createTempFile("vltest", "");
		_dir.delete();
		_dir.mkdirs();
		StringBuilder b = new StringBuilder();
		b.append("<http://ex/a> <http://ex/name> \"Anna\"@en <http://ex/g1> .\n");
		b.append("<http://ex/a> <http://ex/age> \"31\"^^<http://www.w3.org/2001/XMLSchema#integer> <http://ex/g1> .\n");
		b.append("<http://ex/a> <http://ex/knows> <http://ex/b> <http://ex/g1> .\n");
		b.append("<http://ex/a> <http://ex/knows> <http://ex/c> <http://ex/g2> .\n");
		b.append("<http://ex/b> <http://ex/name> \"Bob \\\"the <b>\\\"\"@de <http://ex/g1> .\n");
		b.append("<http://ex/b> <http://ex/age> \"9\"^^<http://www.w3.org/2001/XMLSchema#integer> <http://ex/g1> .\n");
		b.append("<http://ex/b> <http://ex/knows> <http://ex/c> <http://ex/g1> .\n");
		b.append("<http://ex/c> <http://ex/name> \"Carl\" <http://ex/g2> .\n");
		b.append("<http://ex/c> <http://ex/knows> <http://ex/c> <http://ex/g2> .\n");
		b.append("<http://ex/c> <http://ex/label> \"Anna friend\"@en <http://ex/g2> .\n");
		// enough statements of one predicate to span several blocks of every index
		for (int i = 0; i < BULK; i++)
			b.append("<http://ex/n" + i + "> <http://ex/val> \"" + i + "\"^^<http://www.w3.org/2001/XMLSchema#integer> <http://ex/bulk> .\n");
		File in = new File(_dir, "data.nq");
		FileWriter w = new FileWriter(in);
		w.write(b.toString());
		w.close();
		// The same file is parsed again into _data, so that the patterns test can check index
		// lookups against a plain scan.
		NxParser p = new NxParser(new FileInputStream(in));
		while (p.hasNext())
			_data.add(p.next());
		BuildIndex.main(new String[] { "-i", in.getPath(), "-o", _dir.getPath() + "/index" });
		String indexpath = _dir.getPath() + "/index/";
		// as webapp/Listener.java loads it
		_kwi = new KeywordSearcher(indexpath + "lucene/");
		_cqi = new CompleteQuadIndex();
		// Each index order is opened from its .idx block file and its .spi sparse index and stored
		// in _cqi at its position i.
		for (int i = 0; i < Yars2.QUAD_INDEX_FILES.length; i++) {
			NodeBlockInputStream nbis = new NodeBlockInputStream(indexpath + Yars2.QUAD_INDEX_FILES[i] + ".idx");
			_cqi.put(i, new QuadStringIndex(nbis, new FileInputStream(indexpath + Yars2.QUAD_INDEX_FILES[i] + ".spi")));
		}
	}

	@AfterClass
	public static void clean() {
		delete(_dir);
	}

	/**
	 * Deletes children first, because File.delete does not remove a directory that still has
	 * entries.
	 */
	static void delete(File f) {
		if (f.isDirectory())
			for (File c : f.listFiles())
				delete(c);
		f.delete();
	}

	static QueryIterator run(String sparql) throws Exception {
		Query q = QueryParser.parse(sparql);
		return new VisitorLocal(_kwi, _cqi).visit(new YARSAlgebraTransformer().transform(new SPARQLAlgebraTransformer().transform(q)));
	}

	/** tab-separated rows of the result, header first */
	static List<String> tsv(String sparql) throws Exception {
		// The first line is the header of variable names. An unbound value serialises as an empty
		// field.
		QueryIterator it = run(sparql);
		StringWriter sw = new StringWriter();
		TextSerialiser.createOutput(it, it.getMask(), new PrintWriter(sw));
		return Arrays.asList(sw.toString().split("\n"));
	}

	static List<String> sorted(List<String> l) {
		// Drops the header at index 0 and sorts the rows, so that comparisons do not depend on
		// result order.
		List<String> s = new ArrayList<String>(l.subList(1, l.size()));
		Collections.sort(s);
		return s;
	}

	@Test
	public void select() throws Exception {
		assertEquals(Arrays.asList("<http://ex/a>\t\"Anna\"@en\t<http://ex/b>", "<http://ex/a>\t\"Anna\"@en\t<http://ex/c>",
				"<http://ex/b>\t\"Bob \\\"the <b>\\\"\"@de\t<http://ex/c>", "<http://ex/c>\t\"Carl\"\t<http://ex/c>"),
				sorted(tsv(P + "SELECT ?x ?n ?y WHERE { ?x e:name ?n . ?x e:knows ?y . ?y e:knows e:c }")));
		// the optional part is a join whose right side is reset with both sides' values
		assertEquals(Arrays.asList("<http://ex/a>\t<http://ex/b>\t\"9\"^^<http://www.w3.org/2001/XMLSchema#integer>",
				"<http://ex/b>\t\t", "<http://ex/c>\t\t"),
				sorted(tsv(P + "SELECT ?x ?y ?a WHERE { ?x e:name ?n OPTIONAL { ?x e:knows ?y . ?y e:age ?a } }")));
		assertEquals(Arrays.asList("<http://ex/a>\t\"Anna\"@en", "<http://ex/b>\t\"Bob \\\"the <b>\\\"\"@de", "<http://ex/c>\t\"Anna friend\"@en",
				"<http://ex/c>\t\"Carl\""), sorted(tsv(P + "SELECT ?x ?y WHERE { { ?x e:name ?y } UNION { ?x e:label ?y } }")));
		assertEquals(Arrays.asList("<http://ex/a>\t<http://ex/g2>", "<http://ex/b>\t<http://ex/g1>", "<http://ex/c>\t<http://ex/g2>"),
				sorted(tsv(P + "SELECT ?x ?g WHERE { GRAPH ?g { ?x e:knows e:c } }")));
		// With ORDER BY, the header is kept and the order is checked as it comes.
		assertEquals(Arrays.asList("?y", "<http://ex/b>", "<http://ex/c>"), tsv(P + "SELECT DISTINCT ?y WHERE { ?x e:knows ?y } ORDER BY ?y"));
		// Descending from 2499, offset 1471 skips 2499 down to 1029, so the two rows are 1028 and
		// 1027.
		assertEquals(Arrays.asList("?v", "\"1028\"^^<http://www.w3.org/2001/XMLSchema#integer>", "\"1027\"^^<http://www.w3.org/2001/XMLSchema#integer>"),
				tsv(P + "SELECT ?v WHERE { ?x e:val ?v } ORDER BY DESC(?v) LIMIT 2 OFFSET 1471"));
	}

	/** a union on the right of a join keeps the outer join variables after its left branch's join */
	@Test
	public void joinUnionJoin() throws Exception {
		assertEquals(Arrays.asList("<http://ex/c>"),
				sorted(tsv(P + "SELECT ?y WHERE { ?y e:knows e:c . { ?y e:label ?l . ?y e:name ?n } UNION { ?y e:label ?l } }")));
	}

	/** two equally selective quads swapped in the plan keep the join that binds ?y */
	@Test
	public void swappedJoinKeepsLeftVariables() throws Exception {
		assertEquals(Arrays.asList("<http://ex/a>\t<http://ex/b>", "<http://ex/a>\t<http://ex/c>", "<http://ex/b>\t<http://ex/c>", "<http://ex/c>\t<http://ex/c>"),
				sorted(tsv(P + "SELECT ?x ?y WHERE { ?x e:knows ?z . ?x e:knows ?y }")));
	}

	/** pushed ranges give the rows of the unpushed filter */
	@Test
	public void filter() throws Exception {
		// 2495 to 2499 gives 5 rows plus the header, which is 6. The next two lines give 995 to
		// 1029, which is 35 rows plus the header, with the constant on the left in the second
		// form.
		assertEquals(6, tsv(P + "SELECT ?x ?v WHERE { ?x e:val ?v FILTER(?v > 2494) }").size());
		assertEquals(36, tsv(P + "SELECT ?x WHERE { ?x e:val ?v FILTER(?v >= 995 && ?v < 1030) }").size());
		assertEquals(36, tsv(P + "SELECT ?x WHERE { ?x e:val ?v FILTER(?v >= 995 && 1030 > ?v && ?x != e:a) }").size());
		// The ages are 31 and 9, so only e:a passes, and only "Bob ..." and "Carl" order above
		// "B".
		assertEquals(Arrays.asList("<http://ex/a>"), sorted(tsv(P + "SELECT ?x WHERE { ?x e:age ?a FILTER(?a > 10) }")));
		assertEquals(Arrays.asList("\"Bob \\\"the <b>\\\"\"@de", "\"Carl\""), sorted(tsv(P + "SELECT ?n WHERE { ?x e:name ?n FILTER(?n > \"B\") }")));
		// Integer division truncates: 2495 / 2 is 1247, which fails, so only 2496 to 2499 pass.
		// That is 4 rows plus the header, which is 5.
		assertEquals(5, tsv(P + "SELECT ?x WHERE { ?x e:val ?v FILTER(?v / 2 > 1247) }").size());
	}

	@Test
	public void keywordAndBindingLimit() throws Exception {
		String kw = "<http://sw.deri.org/2006/07/yars2/keyword>";
		// Header plus two rows, each carrying a float score in ?s.
		List<String> scored = tsv(P + "SELECT ?x ?s WHERE { ?x e:name ?n FILTER " + kw + "(?x, \"anna\", ?s) }");
		assertEquals(3, scored.size());
		assertTrue(scored.get(1).contains("XMLSchema#float"));
		// A limit of 1 leaves one row, and the language tag @de matches nothing, leaving only the
		// header.
		assertEquals(2, tsv(P + "SELECT ?x WHERE { ?x e:name ?n FILTER " + kw + "(?x, \"anna\"@en, 1) }").size());
		assertEquals(1, tsv(P + "SELECT ?x WHERE { ?x e:name ?n FILTER " + kw + "(?x, \"anna\"@de) }").size());
		// all rows of the first value of ?x
		assertEquals(Arrays.asList("<http://ex/a>\t<http://ex/b>", "<http://ex/a>\t<http://ex/c>"),
				sorted(tsv(P + "SELECT ?x ?y WHERE { ?x e:knows ?y FILTER <http://sw.deri.org/2006/07/yars2/binding-limit>(?x, 1) }")));
	}

	/** every shape of bound and unbound positions returns exactly the matching statements */
	@Test
	public void patterns() throws Exception {
		String[] samples = { "<http://ex/b> <http://ex/knows> <http://ex/c> <http://ex/g1> .",
				"<http://ex/n1500> <http://ex/val> \"1500\"^^<http://www.w3.org/2001/XMLSchema#integer> <http://ex/bulk> .",
				"<http://a> <http://ex/knows> \"x\" <http://ex/g2> .", "\"lit\" <http://z> <http://ex/c> <http://ex/g2> ." };
		String[] names = { "s", "p", "o", "c" };
		for (String sample : samples) {
			Node[] q = NxParser.parseNodes(sample);
			// Bit j of shape fixes position j to the sample's node, and a clear bit makes it a
			// variable. For example, shape 5 (binary 0101) fixes s and o. The 16 shapes go from
			// all-variable to fully bound, and the last two samples are not in the data, so their
			// shapes with bound positions should find no matches.
			for (int shape = 0; shape < 16; shape++) {
				Node[] pat = new Node[4];
				for (int j = 0; j < 4; j++)
					pat[j] = (shape & (1 << j)) != 0 ? q[j] : new Variable(names[j]);
				List<String> expected = new ArrayList<String>();
				// The expected rows come from scanning every loaded quad and writing each variable
				// position as "name=value " in s, p, o, c order, the same format that lookup
				// produces.
				for (Node[] d : _data) {
					boolean m = true;
					StringBuilder b = new StringBuilder();
					for (int j = 0; j < 4; j++) {
						m &= (pat[j] instanceof Variable) || pat[j].equals(d[j]);
						if (pat[j] instanceof Variable)
							b.append(names[j] + "=" + d[j].toN3() + " ");
					}
					if (m)
						expected.add(b.toString());
				}
				assertEquals(sample + " " + shape, sortedLines(expected), lookup(_cqi.getQuadStringIterator(Quad.fromArray(pat))));
			}
		}
	}

	static List<String> sortedLines(List<String> l) {
		Collections.sort(l);
		return l;
	}

	/**
	 * Wraps the raw lookup in SelectIterator to get a variable mask. The outer loop over s, p, o,
	 * c fixes the text order whatever the column order of the index that answered.
	 */
	static List<String> lookup(NodeArrayIterator nai) throws Exception {
		SelectIterator si = new SelectIterator(nai);
		String[] order = { "s", "p", "o", "c" };
		List<String> got = new ArrayList<String>();
		while (si.hasNext()) {
			Node[] row = si.next();
			StringBuilder b = new StringBuilder();
			for (String n : order)
				for (int i = 0; i < row.length; i++)
					if (si.getMask()[i].toString().equals(n))
						b.append(n + "=" + row[i].toN3() + " ");
			got.add(b.toString());
		}
		return sortedLines(got);
	}

	@Test
	public void addRemove() throws Exception {
		Node[] added = NxParser.parseNodes("<http://ex/d> <http://ex/knows> <http://ex/c> <http://ex/g3> .");
		Node[] removed = NxParser.parseNodes("<http://ex/n7> <http://ex/val> \"7\"^^<http://www.w3.org/2001/XMLSchema#integer> <http://ex/bulk> .");
		String q = P + "SELECT ?x WHERE { ?x e:knows e:c }";
		// Adds one new e:knows quad and removes the bulk quad with value 7. The finally block
		// reverses both, so the other tests see the built data.
		_cqi.add(added);
		_cqi.remove(removed);
		try {
			assertEquals(Arrays.asList("<http://ex/a>", "<http://ex/b>", "<http://ex/c>", "<http://ex/d>"), sorted(tsv(q)));
			assertEquals(Arrays.asList("<http://ex/d>"), sorted(tsv(P + "SELECT ?x WHERE { GRAPH e:g3 { ?x ?p ?o } }")));
			// After the removal there are 2499 rows plus the header, which is BULK lines, and 6 <
			// ?v < 8 matches nothing, leaving only the header.
			assertEquals(BULK, tsv(P + "SELECT ?x WHERE { ?x e:val ?v }").size());
			assertEquals(1, tsv(P + "SELECT ?x WHERE { ?x e:val ?v FILTER(?v < 8 && ?v > 6) }").size());
		} finally {
			_cqi.remove(added);
			_cqi.add(removed);
		}
		assertEquals(3, sorted(tsv(q)).size());
		// After restoring, all 2500 rows plus the header.
		assertEquals(BULK + 1, tsv(P + "SELECT ?x WHERE { ?x e:val ?v }").size());
	}

	static CompleteQuadIndex load(String data) throws Exception {
		// The directory name includes the data length, so the three-quad data set and the empty
		// one build into separate directories.
		File dir = new File(_dir, "small" + data.length());
		dir.mkdirs();
		File in = new File(dir, "data.nq");
		FileWriter w = new FileWriter(in);
		w.write(data);
		w.close();
		BuildIndex.main(new String[] { "-i", in.getPath(), "-o", dir.getPath(), "-k" });
		CompleteQuadIndex cqi = new CompleteQuadIndex();
		for (int i = 0; i < Yars2.QUAD_INDEX_FILES.length; i++) {
			String f = dir.getPath() + "/" + Yars2.QUAD_INDEX_FILES[i];
			cqi.put(i, new QuadStringIndex(new NodeBlockInputStream(f + ".idx"), new FileInputStream(f + ".spi")));
		}
		return cqi;
	}

	/** a single block with keys below, inside and above it; an empty index; an exclusive start on equal statements */
	@Test
	public void smallAndEmptyIndexes() throws Exception {
		String data = "<http://ex/s1> <http://ex/p> \"A\" <http://ex/g> .\n<http://ex/s2> <http://ex/p> \"A\" <http://ex/g> .\n"
				+ "<http://ex/s3> <http://ex/p> \"B\" <http://ex/g> .\n";
		CompleteQuadIndex small = load(data);
		Variable s = new Variable("s"), o = new Variable("o"), c = new Variable("c");
		assertEquals(3, lookup(small.getQuadStringIterator(new Quad(s, new Resource("http://ex/p"), o, c))).size());
		assertEquals(0, lookup(small.getQuadStringIterator(new Quad(s, new Resource("http://a"), o, c))).size());
		assertEquals(0, lookup(small.getQuadStringIterator(new Quad(s, new Resource("http://zz"), o, c))).size());
		QuadStringIndex pocs = new QuadStringIndex(new NodeBlockInputStream(_dir.getPath() + "/small" + data.length() + "/pocs.idx"),
				new FileInputStream(_dir.getPath() + "/small" + data.length() + "/pocs.spi"));
		Node[] key = { new Resource("http://ex/p") };
		// The two "A" statements differ only in subject. An exclusive start at (e:p, "A") passes
		// both, so the first row has "B" at node 1 and no row follows.
		NodeArrayIterator after = pocs.getRangeIterator(key, new Node[] { key[0], new Literal("A") }, false, null, true, null);
		assertEquals("\"B\"", after.next()[1].toN3());
		assertFalse(after.hasNext());
		CompleteQuadIndex empty = load("");
		assertEquals(0, lookup(empty.getQuadStringIterator(new Quad(s, new Resource("http://ex/p"), o, c))).size());
		// An index built from empty input returns nothing, even for a pattern with the predicate
		// left variable.
		assertEquals(0, lookup(empty.getQuadStringIterator(new Quad(s, new Variable("p"), o, c))).size());
	}
}
