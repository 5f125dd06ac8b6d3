/*
 * Answers an ASK query with one row holding a single boolean literal, produced when that row is
 * taken.
 */
package org.semanticweb.yars2.query.iter.local;

import java.util.NoSuchElementException;

import org.semanticweb.yars.nx.BooleanLiteral;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.iter.QueryIterator;

/**
 * One row: true if the input has a row, false otherwise.
 */
public class AskIterator extends QueryIterator {
	private QueryIterator _in;
	private boolean _done;

	public AskIterator(QueryIterator in) {
		_in = in;
	}

	public Variable[] getMask() {
		return new Variable[0];
	}

	public boolean hasNext() {
		return !_done;
	}

	public Node[] next() {
		if (_done)
			throw new NoSuchElementException();
		_done = true;
		// Only hasNext is called on the input, so no input row is consumed; the flag set above
		// makes any later call throw.
		return new Node[] { _in.hasNext() ? BooleanLiteral.TRUE : BooleanLiteral.FALSE };
	}
}
