/*
 * Checks Sorter.sort and Sorter.merge on small block files made by write, which stamps each file
 * with one index order and its own name as the comment. assertHeader reads back the output header:
 * the sorted flag, that order, the comment carried over from the input, and the statement count
 * after duplicates are dropped. read gives the statements in file order.
 */
package org.semanticweb.yars2.sort;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.semanticweb.yars2.cli.StorageProgramsTest.read;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;

public class SorterTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();
	
	private String write(String name, String... stmts) throws Exception {
		String file = new File(_tmp.getRoot(), name).getPath();
		NodeBlockOutputStream out = new NodeBlockOutputStream(file);
		out.setOrder(Yars2.QUAD_INDEX_ORDER[1]);
		out.setComment(name);
		for (String s : stmts)
			out.write(NxParser.parseNodes(s));
		out.close();
		return file;
	}
	
	private static void assertHeader(String file, String comment, int count) throws Exception {
		NodeBlockInputStream in = new NodeBlockInputStream(file);
		assertTrue(in.isSorted().toBoolean());
		assertArrayEquals(Yars2.QUAD_INDEX_ORDER[1], in.getOrder());
		assertEquals(comment, in.getComment());
		assertEquals(count, in.getStatementCount());
		in.close();
	}
	
	@Test
	public void sortSpillsRunsDropsDuplicatesCopiesHeader() throws Exception {
		// batches of two: duplicates fall both inside a run and across runs
		String in = write("in.nqx", "<e> <p> <o> <c> .", "<a> <p> <o> <c> .", "<e> <p> <o> <c> .",
				"<c> <p> \"x\" <c> .", "<a> <p> <o> <c> .", "<b> <p> <o> <c> .", "<a> <p> <o> <d> .",
				"<a> <p> <o> <d> .");
		String out = new File(_tmp.getRoot(), "out.idx").getPath();
		File tmpDir = _tmp.newFolder("tmp");
		
		NodeBlockInputStream nbis = new NodeBlockInputStream(in);
		NodeBlockOutputStream nbos = new NodeBlockOutputStream(out);
		// With batches of two, the eight statements make four runs: (e c, a c), (e c, c "x"), (a
		// c, b c), (a d, a d). "<e> … <c>" and "<a> … <c>" repeat across runs and "<a> … <d>"
		// repeats within one, which leaves five statements.
		Sorter.sort(tmpDir.getPath(), nbis, nbos, 2);
		nbis.close();
		nbos.close();
		
		// Every run file spilled into tmpDir is gone once sort returns.
		assertEquals(0, tmpDir.list().length);
		assertHeader(out, "in.nqx", 5);
		assertEquals("[<a> <p> <o> <c> ., <a> <p> <o> <d> ., <b> <p> <o> <c> ., <c> <p> \"x\" <c> ., <e> <p> <o> <c> .]",
				read(out).toString());
	}
	
	@Test
	public void mergeDropsDuplicatesCopiesFirstHeader() throws Exception {
		String a = write("a.idx", "<a> <p> <o> <c> .", "<c> <p> <o> <c> .");
		String b = write("b.idx", "<b> <p> <o> <c> .", "<c> <p> <o> <c> .", "<d> <p> <o> <c> .");
		String out = new File(_tmp.getRoot(), "out.idx").getPath();
		
		NodeBlockInputStream[] in = { new NodeBlockInputStream(a), new NodeBlockInputStream(b) };
		NodeBlockOutputStream nbos = new NodeBlockOutputStream(out);
		// The shared "<c> <p> <o> <c>" is written once, so four of the five input statements
		// remain, and the header comment comes from the first input, a.idx.
		Sorter.merge(in, nbos);
		in[0].close();
		in[1].close();
		nbos.close();
		
		assertHeader(out, "a.idx", 4);
		assertEquals("[<a> <p> <o> <c> ., <b> <p> <o> <c> ., <c> <p> <o> <c> ., <d> <p> <o> <c> .]", read(out).toString());
	}
}
