/*
 * Joins two row streams into rows laid out as the left mask followed by the right columns the left
 * lacks. The constructor works out the column mappings and reads the first result. advance then
 * walks the left rows, resetting or rewinding the right side for each one and keeping right rows
 * that agree on shared variables. The optional flag lets LeftJoinIterator keep unmatched left
 * rows.
 */
package org.semanticweb.yars2.query.iter.local;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Unbound;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.iter.QueryIterator;

/**
 * Index nested-loop join: each left row resets the right side with its join values; rows agreeing
 * on every shared variable are joined, the right side adding its other columns. A right side
 * without join variables is read once and kept.
 */
public class EquiJoinIterator extends JoinIterator {
	private Variable[] _mask;
	private int[] _reorder;
	private int[] _sharedRight, _sharedLeft;
	private int[] _rightOnly;
	private ArrayList<Node[]> _buffer;
	private Node[] _left;
	private Iterator<Node[]> _right;
	private boolean _matched;
	private boolean _optional;

	public EquiJoinIterator(QueryIterator left, QueryIterator right) {
		this(left, right, false);
	}

	EquiJoinIterator(QueryIterator left, QueryIterator right, boolean optional) {
		_leftIt = left;
		_rightIt = right;
		_optional = optional;
		Variable[] lm = left.getMask(), rm = right.getMask();
		// For each join variable of the right side, _reorder holds its column in the left row; an
		// empty result means the right side is buffered instead of reset.
		_reorder = getReorder(lm, right.getJoinVars());
		int[] inLeft = getReorder(lm, rm);
		ArrayList<Integer> sr = new ArrayList<Integer>(), ro = new ArrayList<Integer>();
		ArrayList<Variable> mask = new ArrayList<Variable>();
		for (Variable v : lm)
			mask.add(v);
		// Right columns whose variable also appears on the left are checked for equality, and the
		// others are appended. For example, left [?x, ?y] and right [?y, ?z] give _sharedRight
		// [0], _sharedLeft [1], _rightOnly [1] and mask [?x, ?y, ?z].
		for (int i = 0; i < rm.length; i++) {
			if (inLeft[i] >= 0)
				sr.add(i);
			else {
				ro.add(i);
				mask.add(rm[i]);
			}
		}
		_mask = mask.toArray(new Variable[mask.size()]);
		_sharedRight = new int[sr.size()];
		_sharedLeft = new int[sr.size()];
		for (int i = 0; i < _sharedRight.length; i++) {
			_sharedRight[i] = sr.get(i);
			_sharedLeft[i] = inLeft[sr.get(i)];
		}
		_rightOnly = new int[ro.size()];
		for (int i = 0; i < _rightOnly.length; i++)
			_rightOnly[i] = ro.get(i);
		// With no join variables the right side is not reset, so its rows are read once here and
		// replayed for each left row.
		if (_reorder.length == 0) {
			_buffer = new ArrayList<Node[]>();
			while (right.hasNext())
				_buffer.add(right.next());
		}
		_next = advance();
	}

	protected Node[] advance() {
		while (true) {
			if (_left != null) {
				while (_right.hasNext()) {
					Node[] r = _right.next();
					if (agrees(r)) {
						_matched = true;
						return join(r);
					}
				}
				// In optional mode, a left row that matched nothing still yields one row with
				// Unbound right columns; setting _matched prevents a second one.
				if (_optional && !_matched) {
					_matched = true;
					return join(null);
				}
			}
			if (!_leftIt.hasNext())
				return null;
			_left = _leftIt.next();
			_matched = false;
			if (_buffer != null)
				_right = _buffer.iterator();
			else {
				Node[] vals = new Node[_reorder.length];
				for (int i = 0; i < vals.length; i++)
					vals[i] = _left[_reorder[i]];
				try {
					_rightIt.reset(vals);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				_right = _rightIt;
			}
		}
	}

	private boolean agrees(Node[] r) {
		for (int i = 0; i < _sharedRight.length; i++)
			if (!r[_sharedRight[i]].equals(_left[_sharedLeft[i]]))
				return false;
		return true;
	}

	private Node[] join(Node[] r) {
		Node[] row = new Node[_mask.length];
		System.arraycopy(_left, 0, row, 0, _left.length);
		for (int i = 0; i < _rightOnly.length; i++)
			row[_left.length + i] = r == null ? new Unbound() : r[_rightOnly[i]];
		return row;
	}

	public Variable[] getMask() {
		return _mask;
	}

	public Variable[] getJoinVars() {
		return _leftIt.getJoinVars();
	}

	public void reset(Node[] joinVals) throws IOException {
		_leftIt.reset(joinVals);
		_left = null;
		_next = advance();
	}
}
