/*
 * Reads statements from an index iterator whose mask holds, for each statement position, the
 * variable there or null for a constant. It emits one row per kept statement, with each distinct
 * variable once. The constructor works out the column layout and reads the first row ahead; reset
 * passes the join values on and reads ahead again.
 */
package org.semanticweb.yars2.query.iter.local;

import java.io.IOException;
import java.util.ArrayList;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.index.NodeArrayIterator;
import org.semanticweb.yars2.query.iter.QueryIterator;

/**
 * Turns index statements into rows of the variables they bind, in index order; a variable
 * repeated in the pattern keeps only statements with equal values there.
 */
public class SelectIterator extends QueryIterator {
	private NodeArrayIterator _in;
	private Variable[] _mask;
	private int[] _pos;
	/**
	 * For a position holding a repeated variable, the position of that variable's first
	 * occurrence; otherwise -1.
	 */
	private int[] _same;

	public SelectIterator(NodeArrayIterator in) throws IOException {
		_in = in;
		Variable[] m = in.getMask();
		ArrayList<Variable> vars = new ArrayList<Variable>();
		ArrayList<Integer> pos = new ArrayList<Integer>();
		_same = new int[m.length];
		for (int j = 0; j < m.length; j++) {
			_same[j] = -1;
			if (m[j] == null)
				continue;
			// Example: the mask [?x, null, ?x] gives _mask [?x], _pos [0] and _same [-1, -1, 0].
			int i = vars.indexOf(m[j]);
			if (i >= 0)
				_same[j] = pos.get(i);
			else {
				vars.add(m[j]);
				pos.add(j);
			}
		}
		_mask = vars.toArray(new Variable[vars.size()]);
		_pos = new int[pos.size()];
		for (int i = 0; i < _pos.length; i++)
			_pos[i] = pos.get(i);
		_next = advance();
	}

	protected Node[] advance() {
		while (_in.hasNext()) {
			Node[] s = _in.next();
			boolean ok = true;
			for (int j = 0; j < _same.length && ok; j++)
				ok = _same[j] < 0 || s[j].equals(s[_same[j]]);
			if (!ok)
				continue;
			Node[] row = new Node[_pos.length];
			for (int i = 0; i < row.length; i++)
				row[i] = s[_pos[i]];
			return row;
		}
		return null;
	}

	public Variable[] getMask() {
		return _mask;
	}

	public Variable[] getJoinVars() {
		return _in.getJoinVars();
	}

	public void reset(Node[] joinVals) throws IOException {
		_in.reset(joinVals);
		_next = advance();
	}
}
