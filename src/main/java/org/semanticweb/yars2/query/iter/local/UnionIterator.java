/*
 * Concatenates two branches, draining the left before reading the right. Rows from both are
 * widened to one shared mask through column maps computed once in the constructor. reset splits
 * the merged join values back into each branch's own join values.
 */
package org.semanticweb.yars2.query.iter.local;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.iter.QueryIterator;

/**
 * The rows of the left side, then those of the right, both laid out on the left mask followed by
 * the right side's other variables; a branch's missing variables are unbound.
 */
public class UnionIterator extends QueryIterator {
	private QueryIterator _left, _right;
	private Variable[] _mask, _joinVars;
	/**
	 * _lcols and _rcols give the index in a branch row of each union column. _ljoin and _rjoin
	 * give the index in the merged join values of each branch join variable.
	 */
	private int[] _lcols, _rcols, _ljoin, _rjoin;

	public UnionIterator(QueryIterator left, QueryIterator right) {
		_left = left;
		_right = right;
		// Left [?x, ?y] and right [?y, ?z] give the mask [?x, ?y, ?z], _lcols [0, 1, -1] and
		// _rcols [-1, 0, 1].
		_mask = merge(left.getMask(), right.getMask());
		_joinVars = merge(left.getJoinVars(), right.getJoinVars());
		_lcols = JoinIterator.columns(left.getMask(), _mask);
		_rcols = JoinIterator.columns(right.getMask(), _mask);
		_ljoin = JoinIterator.columns(_joinVars, left.getJoinVars());
		_rjoin = JoinIterator.columns(_joinVars, right.getJoinVars());
	}

	private static Variable[] merge(Variable[] a, Variable[] b) {
		// Keeps the order of a and appends only those variables of b not already present.
		ArrayList<Variable> l = new ArrayList<Variable>(Arrays.asList(a));
		for (Variable v : b)
			if (!l.contains(v))
				l.add(v);
		return l.toArray(new Variable[l.size()]);
	}

	public Variable[] getMask() {
		return _mask;
	}

	public Variable[] getJoinVars() {
		return _joinVars;
	}

	public void reset(Node[] joinVals) throws IOException {
		_left.reset(JoinIterator.pick(joinVals, _ljoin));
		_right.reset(JoinIterator.pick(joinVals, _rjoin));
	}

	public boolean hasNext() {
		return _left.hasNext() || _right.hasNext();
	}

	public Node[] next() {
		if (_left.hasNext())
			return JoinIterator.pick(_left.next(), _lcols);
		return JoinIterator.pick(_right.next(), _rcols);
	}
}
