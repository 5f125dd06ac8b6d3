/*
 * Writes statements through NodeBlockOutputStream and reads them back with NodeBlockInputStream
 * and QuadStringScanIterator. It checks that each header field set before writing is read back
 * unchanged, and that statements spread over several compressed blocks return in write order. It
 * also covers positional block reads, an empty file, a writer given statements of mixed length, an
 * extra empty block appended by hand, and a header copied from one file into another. Each test
 * writes into a fresh temporary folder that the JUnit rule deletes afterwards.
 */
package org.semanticweb.yars2.index.disk.block;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.index.IndexPatternMatcher.Element;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;

public class BlockFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Gives a fixed quad for each i, so the reader's output can be rebuilt and compared by index.
	 * The object cycles with i % 3: 0 gives a language literal whose text holds escape sequences,
	 * 1 gives an integer-typed literal and 2 gives a blank node. For example, quad(4) has the
	 * integer literal "4" as its object.
	 */
	static Node[] quad(int i) {
		Node o = i % 3 == 0 ? new Literal("v \\\"" + i + "\\\"\\n", "en", null)
				: i % 3 == 1 ? new Literal("" + i, new Resource("http://www.w3.org/2001/XMLSchema#integer"))
						: new BNode("b" + i);
		return new Node[] { new Resource("http://ex.org/s" + i), new Resource("http://ex.org/p"), o,
				new Resource("http://ex.org/g") };
	}

	@Test
	public void roundTripOverManyBlocks() throws IOException {
		String f = new File(tmp.getRoot(), "a.nqx").getPath();
		NodeBlockOutputStream out = new NodeBlockOutputStream(f);
		out.setOrder(Yars2.QUAD_INDEX_ORDER[2]);
		out.setHashedBy(Element.O);
		out.setSorted(true);
		out.setRanked(Flag.FALSE);
		out.setOneOf(3);
		out.setComment("test");
		// Two full blocks plus 5 statements, so the file holds three blocks and the last one is
		// short.
		int n = NodeBlockOutputStream.BLOCK_SIZE * 2 + 5;
		// One array is refilled and passed on every write. If the writer held the array rather
		// than its contents, the rows read back would repeat later quads, and the per-index check
		// further down would fail.
		Node[] reused = new Node[4];
		for (int i = 0; i < n; i++) {
			System.arraycopy(quad(i), 0, reused, 0, 4);
			out.write(reused);
		}
		out.close();
		// A second close must neither throw nor change the statement count checked next.
		out.close();
		assertEquals(n, out.getStatementCount());

		NodeBlockInputStream in = new NodeBlockInputStream(f);
		assertArrayEquals(Yars2.QUAD_INDEX_ORDER[2], in.getOrder());
		assertEquals(Element.O, in.getHashedBy());
		assertTrue(in.isSorted().toBoolean());
		assertEquals(Flag.FALSE, in.isRanked());
		// Cleaned was never set, so it reads as UNSET, and UNSET converts to false.
		assertEquals(Flag.UNSET, in.isCleaned());
		assertFalse(in.isCleaned().toBoolean());
		assertEquals(3, in.getOneOf());
		assertEquals("test", in.getComment());
		assertEquals(n, in.getStatementCount());
		assertEquals(n, in.getTotalStatementCount());
		assertEquals(4, in.getStatementLength());

		// positional reads: the same block twice, then blocks in turn up to null at the end
		Node[] first = in.readNodes(in.getStartPosition());
		// After the first read, the file pointer sits at the start of the second block.
		long next = in.getFilePointer();
		assertArrayEquals(first, in.readNodes(in.getStartPosition()));
		// A block comes back as one flat array: BLOCK_SIZE statements of 4 nodes each.
		assertEquals(NodeBlockOutputStream.BLOCK_SIZE * 4, first.length);
		assertNotNull(in.readNodes(next));
		// The third block holds the 5 leftover statements, which is 20 nodes.
		assertEquals(5 * 4, in.readNodes(in.getFilePointer()).length);
		assertNull(in.readNodes(in.getFilePointer()));

		QuadStringScanIterator it = new QuadStringScanIterator(in);
		List<Node[]> all = new ArrayList<Node[]>();
		while (it.hasNext())
			all.add(it.next());
		assertEquals(n, all.size());
		for (int i = 0; i < n; i++)
			assertArrayEquals(quad(i), all.get(i));
		// After restart the scan begins again at the first statement written.
		it.restart();
		assertArrayEquals(quad(0), it.next());
		in.close();
		in.close();
		// The statement count can still be read after the stream is closed.
		assertEquals(n, in.getStatementCount());
	}

	@Test
	public void emptyFileAndLengthMismatch() throws IOException {
		String f = new File(tmp.getRoot(), "e.nqx").getPath();
		// Closing without writing leaves a file with only a header and no statements.
		new NodeBlockOutputStream(f).close();
		NodeBlockInputStream in = new NodeBlockInputStream(f);
		// With no statements written, the statement length is the Integer.MIN_VALUE marker and the
		// order is null.
		assertEquals(Integer.MIN_VALUE, in.getStatementLength());
		assertNull(in.getOrder());
		assertNull(in.readNodes(in.getStartPosition()));
		assertFalse(new QuadStringScanIterator(in).hasNext());
		in.close();

		// Reopening the same path for writing replaces the empty file.
		NodeBlockOutputStream out = new NodeBlockOutputStream(f);
		// The first statement fixes the statement length at 3, so the 4-node quad that follows
		// must fail with an IOException.
		out.write(new Node[] { new Resource("a"), new Resource("b"), new Resource("c") });
		try {
			out.write(quad(0));
			fail("statement of another length accepted");
		} catch (IOException e) {
		}
		out.close();
		// The rejected write is not counted.
		assertEquals(1, out.getStatementCount());

		// an empty block after it ends the scan, with no repeat of the last statement
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		// Builds a gzip stream with nothing in it. It is appended as an int length followed by the
		// bytes, the same prefix-and-block framing the reader walks.
		new GZIPOutputStream(gz).close();
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		raf.seek(raf.length());
		raf.writeInt(gz.size());
		raf.write(gz.toByteArray());
		raf.close();
		in = new NodeBlockInputStream(f);
		QuadStringScanIterator it = new QuadStringScanIterator(in);
		it.next();
		assertFalse(it.hasNext());
		in.close();
	}

	@Test
	public void copyHeaderKeepsOwnCounts() throws IOException {
		String a = new File(tmp.getRoot(), "a.nqx").getPath(), b = new File(tmp.getRoot(), "b.nqx").getPath();
		NodeBlockOutputStream out = new NodeBlockOutputStream(a);
		out.setOrder(Yars2.QUAD_INDEX_ORDER[1]);
		out.setReasoned(true);
		out.write(quad(1));
		out.write(quad(2));
		out.close();
		NodeBlockInputStream in = new NodeBlockInputStream(a);
		out = new NodeBlockOutputStream(b);
		// The header of file a, with its order and reasoned flag, is carried into file b before
		// b's own statement is written.
		out.copyHeader(in.getHeader());
		out.write(quad(3));
		out.close();
		in = new NodeBlockInputStream(b);
		assertArrayEquals(Yars2.QUAD_INDEX_ORDER[1], in.getOrder());
		assertEquals(Flag.TRUE, in.isReasoned());
		// The statement count is b's own single statement, while the total count of 2 comes from
		// a's copied header.
		assertEquals(1, in.getStatementCount());
		assertEquals(2, in.getTotalStatementCount());
		in.close();
	}
}
