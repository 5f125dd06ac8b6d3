package org.semanticweb.yars2.query.iter.local;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Unbound;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.iter.QueryIterator;

/**
 * Base of the joins: for each left row, the right side is reset with the row's values of the
 * right side's join variables.
 */
public abstract class JoinIterator extends QueryIterator {
	protected QueryIterator _leftIt, _rightIt;
	protected Node[] _current;

	/**
	 * @return for each element of out its index in in
	 */
	protected int[] getReorder(Variable[] in, Variable[] out) {
		return columns(in, out);
	}

	static int[] columns(Variable[] in, Variable[] out) {
		int[] r = new int[out.length];
		for (int i = 0; i < out.length; i++) {
			r[i] = -1;
			for (int j = 0; in != null && j < in.length && r[i] < 0; j++)
				if (out[i].equals(in[j]))
					r[i] = j;
		}
		return r;
	}

	/**
	 * @return the values of row at cols, Unbound where a column is -1
	 */
	static Node[] pick(Node[] row, int[] cols) {
		Node[] r = new Node[cols.length];
		for (int i = 0; i < r.length; i++)
			r[i] = cols[i] < 0 ? new Unbound() : row[cols[i]];
		return r;
	}
}
