/*
 * Pairs an open block-file stream with its sparse index. Each getRangeIterator call creates a new
 * QuadStringRangeIterator over both, and getOrder reads the sort order from the stream's header.
 */
package org.semanticweb.yars2.index.disk;

import java.io.IOException;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.index.IndexPatternMatcher.Element;
import org.semanticweb.yars2.index.NodeArrayIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.lookup.SparseIndex;

/**
 * A sorted block file (.idx) with its sparse index (.spi).
 */
public class QuadStringIndex {
	private NodeBlockInputStream _in;
	private SparseIndex _sparse;

	public QuadStringIndex(NodeBlockInputStream in, SparseIndex sparse) {
		_in = in;
		_sparse = sparse;
	}

	public SparseIndex getSparseList() {
		return _sparse;
	}

	public NodeBlockInputStream getNodeBlockInputStream() {
		return _in;
	}

	public Element[] getOrder() {
		return _in.getOrder();
	}

	public NodeArrayIterator getRangeIterator(Node[] key, Node[] start, boolean sinc, Node[] end, boolean einc, Variable[] mask) throws IOException {
		// this is passed so the iterator can reach the stream and sparse index through the getters
		// above.
		return new QuadStringRangeIterator(this, key, start, sinc, end, einc, mask);
	}
}
