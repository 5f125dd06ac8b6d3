package org.semanticweb.yars2.query.iter.local;

import java.util.ArrayList;
import java.util.Iterator;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.iter.QueryIterator;

/**
 * The hits of a keyword search, best first: rows [node] or [node, score].
 */
public class KeywordIterator extends QueryIterator {
	private Variable[] _mask;
	private Iterator<Node[]> _rows;

	public KeywordIterator(ArrayList<Node[]> rows, Variable[] mask) {
		_rows = rows.iterator();
		_mask = mask;
	}

	public Variable[] getMask() {
		return _mask;
	}

	public boolean hasNext() {
		return _rows.hasNext();
	}

	public Node[] next() {
		return _rows.next();
	}
}
