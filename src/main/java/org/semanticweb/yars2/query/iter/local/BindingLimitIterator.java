package org.semanticweb.yars2.query.iter.local;

import java.io.IOException;
import java.util.HashMap;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.iter.QueryIterator;

/**
 * Numbers the values of a variable in order of first appearance and keeps the rows of the values
 * after the first offset, up to offset + limit (limit < 0: no bound).
 */
public class BindingLimitIterator extends QueryIterator {
	private QueryIterator _in;
	private int _col, _offset, _limit;
	private HashMap<Node, Integer> _seen = new HashMap<Node, Integer>();

	public BindingLimitIterator(QueryIterator in, Variable v, int offset, int limit) {
		_in = in;
		_col = JoinIterator.columns(in.getMask(), new Variable[] { v })[0];
		_offset = Math.max(offset, 0);
		_limit = limit;
		_next = advance();
	}

	protected Node[] advance() {
		while (_in.hasNext()) {
			Node[] row = _in.next();
			Integer i = _seen.get(row[_col]);
			if (i == null) {
				i = _seen.size();
				_seen.put(row[_col], i);
			}
			if (i >= _offset && (_limit < 0 || i < _offset + _limit))
				return row;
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
		_seen.clear();
		_next = advance();
	}
}
