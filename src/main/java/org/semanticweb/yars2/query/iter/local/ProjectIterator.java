/*
 * Maps each input row onto the mask by variable name, building the output row in next() instead of
 * keeping one ahead; reset and the join variables pass straight through to the input.
 */
package org.semanticweb.yars2.query.iter.local;

import java.io.IOException;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.iter.QueryIterator;

/**
 * Picks the columns of the mask by name; a variable the input lacks is unbound.
 */
public class ProjectIterator extends QueryIterator {
	protected QueryIterator _in;
	private Variable[] _mask;
	private int[] _cols;

	public ProjectIterator(QueryIterator in, Variable[] mask) {
		_in = in;
		_mask = mask;
		// Gives each mask variable's input column, or -1: input [?a, ?b] with mask [?b, ?c] gives
		// [1, -1], so the row [A, B] becomes [B, Unbound].
		_cols = JoinIterator.columns(in.getMask(), mask);
	}

	public Variable[] getMask() {
		return _mask;
	}

	public Variable[] getJoinVars() {
		return _in.getJoinVars();
	}

	public void reset(Node[] joinVals) throws IOException {
		_in.reset(joinVals);
	}

	public boolean hasNext() {
		return _in.hasNext();
	}

	public Node[] next() {
		return JoinIterator.pick(_in.next(), _cols);
	}
}
