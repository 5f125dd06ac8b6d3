/*
 * Removes rows equal in content to an earlier row, keeping every row seen so far in a hash set of
 * list views.
 */
package org.semanticweb.yars2.query.iter.local;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.iter.QueryIterator;

/**
 * Drops rows equal in value to an earlier row.
 */
public class DistinctIterator extends QueryIterator {
	protected QueryIterator _in;
	private HashSet<List<Node>> _seen = new HashSet<List<Node>>();

	public DistinctIterator(QueryIterator in) {
		_in = in;
		_next = advance();
	}

	protected Node[] advance() {
		while (_in.hasNext()) {
			Node[] r = _in.next();
			// Arrays.asList gives element-wise equals and hashCode, so rows compare by content;
			// the set grows by one entry per distinct row.
			if (_seen.add(Arrays.asList(r)))
				return r;
		}
		return null;
	}

	public Variable[] getMask() {
		return _in.getMask();
	}

	public Variable[] getJoinVars() {
		return _in.getJoinVars();
	}

	public void reset(Node[] joinVals) throws IOException {
		_in.reset(joinVals);
		// Clearing the set on reset means duplicates are only dropped within one set of join
		// values.
		_seen.clear();
		_next = advance();
	}
}
