/*
 * Checks BinarySearch over a sparse index of block markers and over the flat node array of a
 * single block. A hit returns the position of the first equal entry. A miss returns the negated
 * insertion point, and an empty sparse index gives Integer.MIN_VALUE.
 */
package org.semanticweb.yars2.index.disk.lookup;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;

public class BinarySearchTest {
	private static Node[] n(String... uris) {
		Node[] ns = new Node[uris.length];
		for (int i=0; i<uris.length; i++)
			ns[i] = new Resource(uris[i]);
		return ns;
	}
	
	/**
	 * Each marker key is (subject, "1") and points to file position 100 * i.
	 */
	private static SparseIndex sparse(String... subjects) {
		KeyPosition[] kps = new KeyPosition[subjects.length];
		for (int i=0; i<subjects.length; i++)
			kps[i] = new KeyPosition(n(subjects[i], "1"), 100*i);
		return new SparseIndex(kps);
	}
	
	@Test
	public void sparseLookup() {
		SparseIndex s = sparse("b", "d", "d", "f");
		assertEquals(0, BinarySearch.binarySearch(n("b"), s));	// first block
		assertEquals(1, BinarySearch.binarySearch(n("d"), s));	// first of two equal markers
		// "c" would be inserted at index 1, which gives -1, the block that starts at "b". "a"
		// would be inserted at 0, and -0 is 0. "g" would be inserted after all four markers, which
		// gives -4.
		assertEquals(-1, BinarySearch.binarySearch(n("c"), s));	// inside block 0
		assertEquals(0, BinarySearch.binarySearch(n("a"), s));	// before all: block 0
		assertEquals(-4, BinarySearch.binarySearch(n("g"), s));	// after all: last block
		assertEquals(Integer.MIN_VALUE, BinarySearch.binarySearch(n("b"), sparse()));
	}
	
	@Test
	public void blockLookup() {
		// Four statements of length 2 laid out flat, so statement k starts at node offset 2k.
		Node[] block = n("a", "1", "b", "1", "b", "2", "d", "1");
		// A one-node key compares only the first node, so the first of the two "b" statements
		// matches, at offset 2.
		assertEquals(2, BinarySearch.binarySearch(n("b"), block, 2));
		assertEquals(4, BinarySearch.binarySearch(n("b", "2"), block, 2));
		// "c" belongs before "d" at offset 6, which gives -6. "e" belongs past the end at offset
		// 8, which gives -8.
		assertEquals(-6, BinarySearch.binarySearch(n("c"), block, 2));
		assertEquals(-8, BinarySearch.binarySearch(n("e"), block, 2));
	}
}
