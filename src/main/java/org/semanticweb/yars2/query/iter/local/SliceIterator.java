/*
 * Wraps an input without keeping a row ahead. The offset rows are skipped lazily, on the first
 * hasNext after construction or reset, and _count caps the rows handed out.
 */
package org.semanticweb.yars2.query.iter.local;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.iter.QueryIterator;

/**
 * Skips offset rows (none if offset <= 0) and gives at most limit rows (all if limit < 0).
 */
public class SliceIterator extends QueryIterator {
	private QueryIterator _in;
	private int _offset, _limit, _count;
	private boolean _skipped;

	public SliceIterator(QueryIterator in, int offset, int limit) {
		_in = in;
		_offset = offset;
		_limit = limit;
	}

	public Variable[] getMask() {
		return _in.getMask();
	}

	public Variable[] getJoinVars() {
		return _in.getJoinVars();
	}

	public void reset(Node[] joinVals) throws IOException {
		_in.reset(joinVals);
		_count = 0;
		_skipped = false;
	}

	public boolean hasNext() {
		if (!_skipped) {
			// Runs once per reset. With offset 2 and limit 3 over rows r1..r6, the output is r3,
			// r4, r5.
			for (int i = 0; i < _offset && _in.hasNext(); i++)
				_in.next();
			_skipped = true;
		}
		return (_limit < 0 || _count < _limit) && _in.hasNext();
	}

	public Node[] next() {
		// Going through hasNext makes sure the skip has happened and that the limit still allows a
		// row.
		if (!hasNext())
			throw new NoSuchElementException();
		_count++;
		return _in.next();
	}
}
