package org.semanticweb.yars2.query.iter;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;

/**
 * Iterator over result rows, each aligned with getMask(); an unbound value is an Unbound node. On
 * the right side of a join the iterator yields nothing until reset(joinVals) gives the values of
 * getJoinVars().
 */
public abstract class QueryIterator implements Iterator<Node[]> {
	/** the row next() gives, kept ahead by advance(); null at the end */
	protected Node[] _next;

	/**
	 * @return the row after _next, null at the end; subclasses that keep no row ahead override
	 * hasNext() and next() instead
	 */
	protected Node[] advance() {
		return null;
	}

	public abstract Variable[] getMask();

	public Variable[] getJoinVars() {
		return new Variable[0];
	}

	public void reset(Node[] joinVals) throws IOException {
	}

	public boolean hasNext() {
		return _next != null;
	}

	public Node[] next() {
		if (_next == null)
			throw new NoSuchElementException();
		Node[] r = _next;
		_next = advance();
		return r;
	}

	public void remove() {
		throw new UnsupportedOperationException("remove not supported");
	}
}
