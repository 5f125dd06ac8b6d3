/*
 * Runs BuildIndex.main on a small quad file and checks the files it writes: the quad index files,
 * their sparse lookup files and the Lucene keyword index. build writes the data to data.nq, passes
 * -i and -o plus any extra options, and returns the index directory; MergeLucenesTest reuses both
 * build and search. statements reads an index file back, optionally asserting strict sort order,
 * and permutes each row into the first index's element order so that every index file can be
 * compared as one set of statements. search opens a Lucene folder and reports the hit count and
 * the subject of the best hit.
 */
package org.semanticweb.yars2.cli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.TreeSet;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TopDocs;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.Nodes;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.lookup.SparseIndex;
import org.semanticweb.yars2.index.keyword.KeywordIndexWriter;

public class BuildIndexTest {
	/**
	 * Six lines, but the third repeats the first, so the built indexes hold five distinct
	 * statements.
	 */
	static final String DATA =
		"<http://ex/s1> <http://ex/name> \"hello world\"@en <http://ex/g> .\n" +
		"<http://ex/s2> <http://ex/knows> <http://ex/s3> <http://ex/g> .\n" +
		"<http://ex/s1> <http://ex/name> \"hello world\"@en <http://ex/g> .\n" +
		"_:b1 <http://ex/knows> <http://ex/s2> <http://ex/g2> .\n" +
		"<http://ex/s2> <http://ex/name> \"other text\" <http://ex/g> .\n" +
		"<http://ex/s3> <http://ex/name> \"hello world\" <http://ex/g> .\n";
	
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();
	
	static String build(File dir, String data, String... opts) throws Exception {
		File in = new File(dir, "data.nq");
		FileWriter w = new FileWriter(in);
		w.write(data);
		w.close();
		// The first four slots hold -i, the input path, -o and the output path, and opts are
		// copied in behind them, so flags such as -k follow the output path.
		String[] args = new String[opts.length+4];
		args[0] = "-i"; args[1] = in.getPath(); args[2] = "-o"; args[3] = new File(dir, "index").getPath();
		System.arraycopy(opts, 0, args, 4, opts.length);
		BuildIndex.main(args);
		// The returned path ends in a slash, so callers append names such as lucene/ or spoc.nqx
		// directly.
		return args[3] + "/";
	}
	
	/** @return the number of hits and the subject of the best */
	static String search(String lucene, String query) throws Exception {
		IndexSearcher s = new IndexSearcher(lucene);
		TopDocs td = s.search(new QueryParser(KeywordIndexWriter.TEXT, new StandardAnalyzer()).parse(query), null, 10);
		// Callers must query a term with at least one hit, because scoreDocs[0] is read without
		// checking totalHits.
		String best = td.totalHits + " " + s.doc(td.scoreDocs[0].doc).get(KeywordIndexWriter.SUBJECT);
		s.close();
		return best;
	}
	
	/** the statements of an index file, put back in the first index's order */
	private static TreeSet<String> statements(String file, int[] reorder, boolean strictlySorted) throws Exception {
		NodeBlockInputStream in = new NodeBlockInputStream(file);
		QuadStringScanIterator it = new QuadStringScanIterator(in);
		TreeSet<String> result = new TreeSet<String>();
		Node[] last = null;
		while (it.hasNext()) {
			Node[] ns = it.next();
			// With strictlySorted set, each row must compare strictly greater than the one before
			// under NodeComparator.NC, which also rules out repeated rows in the file.
			if (strictlySorted && last!=null)
				assertTrue(NodeComparator.NC.compare(last, ns)<0);
			last = ns;
			// Rows are permuted back to the first index's order before being rendered as N3, so
			// the set built from any index file can be compared with the set from the first.
			result.add(Nodes.toN3(Reorder.reorder(ns, reorder)));
		}
		in.close();
		return result;
	}
	
	@Test
	public void buildIndex() throws Exception {
		String dir = build(_tmp.getRoot(), DATA);
		
		TreeSet<String> spoc = null;
		for (int i=0; i<Yars2.QUAD_INDEX_FILES.length; i++) {
			String name = dir + Yars2.QUAD_INDEX_FILES[i];
			NodeBlockInputStream in = new NodeBlockInputStream(name + ".idx");
			assertArrayEquals(Yars2.QUAD_INDEX_ORDER[i], in.getOrder());
			assertTrue(in.isSorted().toBoolean());
			// The count is five, not six, because the repeated s1 line is stored only once in
			// every index file.
			assertEquals(5, in.getStatementCount());
			in.close();
			
			TreeSet<String> stmts = statements(name + ".idx",
					Reorder.getReorder(Yars2.QUAD_INDEX_ORDER[i], Yars2.QUAD_INDEX_ORDER[0]), true);
			assertEquals(5, stmts.size());
			if (spoc==null)
				spoc = stmts;
			assertEquals(spoc, stmts);
			
			FileInputStream spi = new FileInputStream(name + ".spi");
			SparseIndex sparse = new SparseIndex(spi);
			spi.close();
			assertTrue(sparse.size()>0);
		}
		// s1 and s3 have the same text; s3 is linked to, so it comes first
		assertEquals("2 <http://ex/s3>", search(dir + "lucene/", "hello"));
	}
	
	@Test
	public void buildIndexFromBlockFileWithoutKeywords() throws Exception {
		// -k skips the keyword index, so the first build writes no lucene folder.
		String first = build(_tmp.newFolder("first"), DATA, "-k");
		assertFalse(new File(first, "lucene").exists());
		
		File dir = _tmp.newFolder("second");
		// The second build reads the first build's spoc.nqx in the nxz format. Without -k it must
		// produce the same spoc statements and a keyword index that still ranks s3 first.
		BuildIndex.main(new String[] { "-i", first + "spoc.nqx", "-if", "nxz", "-o", dir.getPath() });
		int[] same = Reorder.getReorder(Yars2.QUAD_INDEX_ORDER[0], Yars2.QUAD_INDEX_ORDER[0]);
		assertEquals(statements(first + "spoc.idx", same, true), statements(dir + "/spoc.idx", same, true));
		assertEquals("2 <http://ex/s3>", search(dir + "/lucene/", "hello"));
	}
}
